/*
 * Holds the signal profiles of one workspace file, loaded from a JSON array into its own
 * SignalProfilesCollection, which also mirrors each profile into the shared GLOBAL collection. The
 * static block seeds GLOBAL with the built-in any-input and any-output profiles before any
 * instance exists, and GLOBAL ignores clear calls made on itself.
 */
package com.lanlarex.tasker.signals;

import com.lanlarex.tasker.AssemblyInfo;
import com.lanlarex.tasker.workspaces.WorkspaceFile;
import com.dallelor.janoslib.logger.Logger;

import java.util.Json;

public class SignalConfiguration {
    private static final Logger LOG = Logger.getLogger(AssemblyInfo.getInstance().getName() + "_signals.log");
    static {
        SignalProfilesCollection.GLOBAL.put(SignalProfile.ANY_INPUT);
        SignalProfilesCollection.GLOBAL.put(SignalProfile.ANY_OUTPUT);
    }

	private final WorkspaceFile _workspaceConfigurationFile;
	private final SignalProfilesCollection _signalProfileCollection;

	public SignalConfiguration(WorkspaceFile workspaceConfigurationFile) {
        _signalProfileCollection = new SignalProfilesCollection();
		_workspaceConfigurationFile = workspaceConfigurationFile;
	}

	public SignalProfilesCollection getSignalProfilesCollection() {
		return _signalProfileCollection;
	}

	public void loadConfiguration(Json[] signalListJsonArray) throws Throwable {

        // A null or empty array returns before clearing, so the profiles loaded earlier stay in
        // place.
        if( null == signalListJsonArray || 0 == signalListJsonArray.length ) { return; }

        // Clearing first also drops this workspace's names from GLOBAL, so profiles removed from
        // the JSON stop resolving; each valid profile is then put back into both maps.
        _signalProfileCollection.clear();

        for ( Json signalJson : signalListJsonArray ) {
            try {
                SignalProfile signalProfile = new SignalProfile(signalJson);
                _signalProfileCollection.put(signalProfile);
            } catch (IllegalArgumentException ex) {
                // a profile that fails to load is left out, the others still load
                LOG.error("signal profile left out: " + signalJson, ex);
            }
        }
    }
}
