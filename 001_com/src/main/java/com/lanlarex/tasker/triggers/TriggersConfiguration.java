package com.lanlarex.tasker.triggers;

import com.lanlarex.tasker.AssemblyInfo;
import com.lanlarex.tasker.Unloadable;
import com.lanlarex.tasker.web.messages.ErrorMessage;
import com.lanlarex.tasker.workspaces.WorkspaceFile;
import com.dallelor.janoslib.Version;
import com.dallelor.janoslib.logger.Logger;
import com.dallelor.xchange.MessagePumpEngine;
import com.dallelor.janoslib.system.AssemblyInfoBase;

import java.util.Json;

/**
 * Loads the trigger profiles of one workspace and owns its monitor. It registers as an unloadable
 * so that unloading the workspace stops the monitor.
 */
public class TriggersConfiguration implements Unloadable {

    public static final Logger LOG;

    static {
        AssemblyInfo.getInstance();
        LOG = Logger.getLogger(AssemblyInfoBase.getName() + "_triggers.log");
    }
    private final WorkspaceFile _workspaceConfigurationFile;
    private final TriggerMonitor _triggerMonitor;

    public TriggersConfiguration(WorkspaceFile workspaceConfigurationFile) {
        _workspaceConfigurationFile = workspaceConfigurationFile;
        _triggerMonitor = new TriggerMonitor(workspaceConfigurationFile);

        _workspaceConfigurationFile.addUnloadable(this);
    }

    public WorkspaceFile getWorkspaceConfigurationFile() {
        return _workspaceConfigurationFile;
    }

    public TriggerMonitor getTriggerMonitor() {
        return _triggerMonitor;
    }

    public void loadConfiguration(Json[] triggerListJsonArray) throws Throwable {
        // A null or empty array leaves the current triggers, profiles and monitor untouched.
        if (null != triggerListJsonArray && 0 != triggerListJsonArray.length) {
            try {
                // clear existing triggers and resets
                _triggerMonitor.clear();

                // check the version of the Triggers configuration and determine whether
                // it needs upgrading and if so, upgrade and store the modified Triggers JSON data 
                
                String workspaceConfigurationVersion = _workspaceConfigurationFile.getVersion();
                System.out.println("workspaceConfigurationVersion = " + workspaceConfigurationVersion);
                
                Version thisVersion = Version.parse(workspaceConfigurationVersion);
                System.out.println("thisVersion = " + thisVersion);
                
                Version requiredVersion = new Version(5, 2);
                System.out.println("requiredVersion = " + requiredVersion);
                
                System.out.println("requiredVersion.compareTo(thisVersion) = " + requiredVersion.compareTo(thisVersion));
                
                // Upgrades only when the file version is below 5.2, e.g. "5.1" is upgraded while
                // "5.2" or later loads as it is. The array is rewritten in place, and the same
                // array is both stored back to the file and loaded below.
                if (requiredVersion.compareTo(thisVersion) > 0) {

                    System.out.println("UPGRADE Triggers!");
                    // modify the triggers data structure, reformat the
                    // trigger and reset definitions and add "event type"
                    // and "GUID" for triggers and reset
                    
                    upgradeTriggers_5_2(triggerListJsonArray);
                    
                    // update the version of the workspace configuration file
                    
                    _workspaceConfigurationFile.setVersion("5.2");

                    // update the triggers data in the configuration file
                    _workspaceConfigurationFile.setUpdatedTriggers(triggerListJsonArray);
                }
                
                // clear existing triggerProfiles before loading trigger configuration
                TriggerProfilesCollection.clear();

                // create the triggerProfiles
                for (Json triggerProfileJson : triggerListJsonArray) {
                    // Profiles are built after any upgrade, so they always see the nested Trigger
                    // and Reset layout. Each one registers its trigger and reset with the monitor
                    // while it is being built, before the monitor starts.
                    TriggerProfile triggerProfile = new TriggerProfile(this, triggerProfileJson);
                    TriggerProfilesCollection.put(triggerProfile.getName(), triggerProfile);
                }

                // start the TRIGGER_MONITOR thread
                _triggerMonitor.start();

            } catch (Throwable ex) {
                // Failures are logged and posted, never thrown. The monitor was already cleared,
                // so a failure partway keeps only the profiles loaded so far, and the monitor is
                // started only if every profile loads.
                ex.printStackTrace();
                LOG.error("error loading triggers for " + _workspaceConfigurationFile.getName(), ex);
                ErrorMessage message = new ErrorMessage(ex);
                MessagePumpEngine.postMessage(message.build());
            }
        }
    }

    @Override
    public void unload() {
        _triggerMonitor.stop();
    }

    /**
     * Rewrites each profile in place: Params.Trigger and Params.Reset become objects that hold the
     * old JSON under "Params" along with a new "GUID" and a "Type". A "SelectedDevice" of "DIN" or
     * "ROUT" gives "DiscreteSignalTrigger" or "DiscreteSignalReset", and any other value gives the
     * continuous type. Each profile must have Params, Trigger and Reset, each with a Signal,
     * otherwise the exception aborts the whole load.
     */
    private void upgradeTriggers_5_2(Json[] triggerListJsonArray) {
        for (int i = 0; i < triggerListJsonArray.length; i++) {
            Json triggerProfileJson = triggerListJsonArray[i];
            LOG.info("old triggerProfileJson: " + triggerProfileJson);

            Json paramsJson = (Json)triggerProfileJson.get("Params");
            System.out.println("paramsJson = " + paramsJson);
            
            Json triggerJson = (Json)paramsJson.get("Trigger");
            System.out.println("triggerJson = " + triggerJson);
            paramsJson.remove("Trigger");
            
            Json newTriggerJsonObject = new Json();
            newTriggerJsonObject.put("Params", triggerJson);
            System.out.println("newTriggerJsonObject = " + newTriggerJsonObject);
            
            newTriggerJsonObject.put("GUID", createGuid());
            System.out.println("newTriggerJsonObject = " + newTriggerJsonObject);
            
            // determine the trigger type
            Json signalJson = (Json)triggerJson.get("Signal");
            String selectedDeviceString = signalJson.getString("SelectedDevice");
            
            // if the trigger is triggered by a change of state in either the Digital Input or Relay Output modules
            // we call it a "DiscreteSignalTrigger" else we call it a "ContinuousSignalTrigger"
            if ("DIN".equals(selectedDeviceString) || "ROUT".equals(selectedDeviceString)){
                newTriggerJsonObject.put("Type", "DiscreteSignalTrigger");
            } else {
                newTriggerJsonObject.put("Type", "ContinuousSignalTrigger");
            }
            System.out.println("newTriggerJsonObject = " + newTriggerJsonObject);
            
            // put the new triggerJsonObject into the paramsJson "Trigger" object
            paramsJson.put("Trigger", newTriggerJsonObject);
            System.out.println("paramsJson = " + paramsJson);
            
            // get the 'Reset' object
            Json resetJson = (Json)paramsJson.get("Reset");
            System.out.println("resetJson = " + resetJson);
            
            // remove the previous 'Reset' json object
            paramsJson.remove("Reset");
            
            // create a new reset json object and put the previous reset json in the new object
            Json newResetJsonObject = new Json();
            newResetJsonObject.put("Params", resetJson);
            System.out.println("newResetJsonObject = " + newResetJsonObject);
            
            newResetJsonObject.put("GUID", createGuid());
            System.out.println("newResetJsonObject = " + newResetJsonObject);  
            
            // determine the reset type
            signalJson = (Json)resetJson.get("Signal");
            selectedDeviceString = signalJson.getString("SelectedDevice");
            
            // if the reset is triggered by a change of state in either the Digital Input or Relay Output modules
            // we call it a "DiscreteSignalReset" else we call it a "ContinuousSignalReset"
            if ("DIN".equals(selectedDeviceString) || "ROUT".equals(selectedDeviceString)){
                newResetJsonObject.put("Type", "DiscreteSignalReset");
            } else {
                newResetJsonObject.put("Type", "ContinuousSignalReset");
            }
            System.out.println("newResetJsonObject = " + newResetJsonObject);
            
            // put the new resetJsonObject into the paramsJson "Reset" object
            paramsJson.put("Reset", newResetJsonObject);        
            System.out.println("paramsJson = " + paramsJson);
            
            // put the new paramsJson object back into the triggerProfileJson
            triggerProfileJson.put("Params", paramsJson);
            
            LOG.info("new triggerProfileJson: " + triggerProfileJson);
        }
    }

    /**
     * Builds a random 8-4-4-4-12 hex id from seven four-digit groups. It comes from Math.random,
     * so uniqueness is not guaranteed.
     */
    private String createGuid() {

        // format: "xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx"
        return String.format("%s%s-%s-%s-%s-%s%s", s4(), s4(), s4(), s4(), s4(), s4(), s4());
    }

    private String s4() {
        // r4 lies in 0..65535, and "%04X" pads it to four digits, e.g. 10 gives "000A" and then
        // "000a".
        int r4 = (int) Math.floor((Math.random() * 0x10000 /* 65536 */));
        return String.format("%04X", r4).toLowerCase();
    }
}
