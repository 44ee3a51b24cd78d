package com.lanlarex.tasker.loggers;

import java.util.Hashtable;

/**
 * representing a collection of log profiles
 */
public class LogProfilesCollection {


    /**
     * Hashtable methods lock the table itself, so the synchronized blocks below and the clone call
     * share one monitor.
     */
    private final Hashtable<String, LogProfile> Collection;

    /**
     * creates a new instance
     */
    public LogProfilesCollection() {
        Collection = new Hashtable<String, LogProfile>();
    }

    /**
     * clears the profiles
     */
    public void clear() {
        synchronized (Collection) {
            Collection.clear();
        }
    }

    /**
     * returns a clone of the internal log profiles collection
     *
     * @return the log profiles collection
     */
    public Hashtable<String, LogProfile> getLogProfiles() {
        // This is a shallow copy. Callers can add or remove entries without touching this
        // collection, but the LogProfile objects are shared.
        return (Hashtable<String, LogProfile>) Collection.clone();
    }

    /**
     * checks if there is a profile with this name
     *
     * @param logProfileName the name of the profile to look for
     * @return true if found, false otherwise
     */
    public boolean containsLogProfileName(String logProfileName) {
        synchronized (Collection) {
            System.out.println("Collection.size(): " + Collection.size());
            System.out.println("Collection.containsKey(" + logProfileName + "): " + Collection.containsKey(logProfileName));
            return Collection.containsKey(logProfileName);
        }
    }

    /**
     * adds a log profile
     *
     * @param logProfileName the name of the profile
     * @param logProfile the profile
     */
    public void put(String logProfileName, LogProfile logProfile) {
        synchronized (Collection) {
            // The key is logProfile.Name, not the logProfileName argument. A later profile with
            // the same name replaces the earlier one.
            Collection.put(logProfile.Name, logProfile);
        }
    }

    /**
     * returns the profile with this name or null if not found
     *
     * @param logProfileName the name of the profile
     * @return the profile or null if not found
     */
    public LogProfile getByName(String logProfileName) {
        synchronized (Collection) {
            // Returns null for an unknown name.
            return Collection.get(logProfileName);
        }
    }
}
