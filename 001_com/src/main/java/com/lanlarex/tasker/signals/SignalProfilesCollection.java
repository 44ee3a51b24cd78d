/*
 * Maps profile names, lowercased so lookups ignore case, to SignalProfile objects. Every instance
 * other than GLOBAL copies each put into GLOBAL and removes its names from GLOBAL on clear, and
 * getByName checks the instance's own map before GLOBAL. Because GLOBAL keys by name alone, the
 * last workspace to put a name wins there, and clearing one workspace removes that name from
 * GLOBAL even if another workspace supplied the current entry.
 */
package com.lanlarex.tasker.signals;

import java.util.Enumeration;
import java.util.Hashtable;

public class SignalProfilesCollection {
    public static final SignalProfilesCollection GLOBAL = new SignalProfilesCollection();
    private final Hashtable<String, SignalProfile> _collection = new Hashtable<String, SignalProfile>();

    public void clear() {

        // Clearing GLOBAL directly is ignored, so its entries change only through other instances.
        if( this == SignalProfilesCollection.GLOBAL ) { return; }

        Enumeration<String> e = _collection.keys();

        while (e.hasMoreElements()) {
            String signalProfileName = e.nextElement();
            _collection.remove(signalProfileName);
            GLOBAL._collection.remove(signalProfileName);
        }
    }

    public void put(SignalProfile signalProfile) {
    	
    	// Example: "Any Input" and "ANY INPUT" share the key "any input", so the later put
    	// replaces the earlier one.
    	String lowerCaseSignalProfileName = signalProfile.Name.toLowerCase();
    	
        synchronized (_collection) {
            _collection.put(lowerCaseSignalProfileName, signalProfile);

            if( this != SignalProfilesCollection.GLOBAL ) {
                GLOBAL._collection.put(lowerCaseSignalProfileName, signalProfile);
            }
        }

    }

    public Hashtable<String, SignalProfile> getSignalProfiles() {
        // Shallow copy: callers can iterate it freely, but the SignalProfile objects are shared.
        return (Hashtable<String, SignalProfile>) _collection.clone();
    }

    public boolean containsSignalProfileName(String signalProfileName) {
        synchronized (_collection) {
            return _collection.containsKey(signalProfileName.toLowerCase());
        }
    }
    
    public SignalProfile getByName(String signalProfileName) {
    	
    	synchronized(_collection) {
    		System.out.println( "is " + signalProfileName + " in _collection[" + _collection.size() + "]");
	    	if( _collection.containsKey(signalProfileName.toLowerCase()) ) {
	    		return _collection.get(signalProfileName.toLowerCase());
	    	}
    	}
    	
    	// The fallback to GLOBAL lets a workspace resolve the built-in profiles and those of other
    	// workspaces; null is returned only if neither map has the name.
    	synchronized (SignalProfilesCollection.GLOBAL) {
    		System.out.println( "is " + signalProfileName + " in GLOBAL[" + GLOBAL._collection.size() + "]");
    		if( SignalProfilesCollection.GLOBAL.containsSignalProfileName(signalProfileName) ) {
    			return SignalProfilesCollection.GLOBAL._collection.get(signalProfileName.toLowerCase());
    		}
    	}
    	
    	return null;
    }
}
