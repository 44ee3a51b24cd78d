/*
 * Keeps one process-wide table of trigger profiles keyed by name, locked on the table itself,
 * which TriggersConfiguration clears and refills on each load.
 */
package com.lanlarex.tasker.triggers;

import java.util.Hashtable;

public class TriggerProfilesCollection {

    private static final Hashtable<String, TriggerProfile> COLLECTION = new Hashtable<>();

    private TriggerProfilesCollection() {
    }

    static public void clear() {
        synchronized (COLLECTION) {
            COLLECTION.clear();
        }
    }

    static public Hashtable<String, TriggerProfile> getTriggerProfiles() {
        // Returns a shallow copy, so callers can iterate a snapshot while the shared table
        // changes.
        return (Hashtable<String, TriggerProfile>) COLLECTION.clone();
    }

    static public boolean containsTriggerProfileName(String triggerProfileName) {
        synchronized (COLLECTION) {
            System.out.println("Collection.size(): " + COLLECTION.size());
            System.out.println("Collection.containsKey(" + triggerProfileName + "): " + COLLECTION.containsKey(triggerProfileName));
            return COLLECTION.containsKey(triggerProfileName);
        }
    }

    static public void put(String triggerProfileName, TriggerProfile triggerProfile) {
        synchronized (COLLECTION) {
            // The key comes from the profile's own name, so a later profile with the same name
            // replaces the earlier one.
            COLLECTION.put(triggerProfile.getName(), triggerProfile);
        }
    }

    static public TriggerProfile get(String triggerProfileName) {
        synchronized (COLLECTION) {
            return COLLECTION.get(triggerProfileName);
        }
    }
}
