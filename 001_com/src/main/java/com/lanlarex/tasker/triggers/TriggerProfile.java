/*
 * Builds one trigger profile from its JSON. It reads the name and Params, creates the trigger
 * through TriggerFactory and the reset through ResetFactory or a default, then links the two. It
 * registers only the polled kinds with the workspace's TriggerMonitor. A failure while loading the
 * trigger marks the profile disabled and is logged, so one bad profile does not stop the others
 * from loading.
 */
package com.lanlarex.tasker.triggers;

import com.lanlarex.tasker.triggers.resettypes.ContinuousSignalReset;
import com.lanlarex.tasker.triggers.resettypes.DelayedReset;
import com.lanlarex.tasker.triggers.resettypes.NullReset;
import com.lanlarex.tasker.triggers.resettypes.ResetFactory;
import com.lanlarex.tasker.triggers.triggertypes.ContinuousSignalTrigger;
import com.lanlarex.tasker.triggers.triggertypes.ExpressionEvaluationTrigger;
import com.lanlarex.tasker.triggers.triggertypes.TriggerFactory;

import java.util.Json;

public class TriggerProfile {

    private String _name;
    private boolean _enabled = true;
    private Trigger _trigger;
    private Reset _reset;
    private String _taskName;

    public TriggerProfile(TriggersConfiguration triggersConfiguration, Json triggerProfileJson) {
        _name = triggerProfileJson.getString("Name");
        // Params must be present; without it the next line throws out of the constructor.
        Json paramsJson = (Json) triggerProfileJson.get("Params");

        // When Enabled is false, the constructor returns at once and leaves the trigger, reset and
        // task name null.
        if (null != paramsJson.get("Enabled")) {
            _enabled = (Boolean) paramsJson.get("Enabled");
            if (!_enabled) {
                return;
            }
        }
        
        // create trigger object
        _taskName = paramsJson.getString("TaskName");
        Json triggerJson = (Json) paramsJson.get("Trigger");
        try {
            _trigger = TriggerFactory.getTrigger(triggerJson);

            // A null from the factory disables the profile just as an exception does, and this
            // also skips the reset setup below.
            if (null != _trigger) {
                _trigger.setTriggerProfile(this);
                _trigger.setWorkspaceConfigurationFile(triggersConfiguration.getWorkspaceConfigurationFile());
                _trigger.setTaskName(_taskName);
                // add trigger to trigger monitor collection
                if (_trigger instanceof ContinuousSignalTrigger ||
                        _trigger instanceof ExpressionEvaluationTrigger) {
                    // Only these two trigger types are polled by the monitor; other types are
                    // linked to the profile but not added to its list.
                    triggersConfiguration.getTriggerMonitor().addTrigger(_trigger);
                }
            } else {
                _enabled = false;
            }
        } catch (Exception ex) {
            _enabled = false;
            ex.printStackTrace();
            TriggersConfiguration.LOG.error(new Exception(String.format("error loading trigger for %s", _name), ex));
        }

        // if enabled, create reset object
        if (_enabled) {
            Json resetJson = (Json)paramsJson.get("Reset");
            if (null != resetJson) {
                try {
                    // If the factory throws, the error is logged and the profile stays enabled
                    // with no reset.
                    _reset = ResetFactory.getReset(resetJson);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    TriggersConfiguration.LOG.error(new Exception(String.format("error loading trigger for %s", _name), ex));
                }
            } else if (null == _reset && (_trigger instanceof ContinuousSignalTrigger || _trigger instanceof ExpressionEvaluationTrigger)){ 
                // if there is the trigger is a ContinuousSignalTrigger and there is no reset, 
                // then default to a DelayedReset with time code of 10.000 seconds
                TriggersConfiguration.LOG.info("create default DelayedReset for " + _name);
                // This default applies only to the polled trigger types, and only when Params has
                // no Reset entry.
                _reset = new DelayedReset(10000);
            }
            if (null != _reset){
                try {
                    _reset.setWorkspaceConfigurationFile(triggersConfiguration.getWorkspaceConfigurationFile());
                    _trigger.setReset(_reset);
                    // The link goes both ways, so the reset can reach its trigger through
                    // resetTrigger.
                    _reset.setTrigger(_trigger);
                    // add reset to reset monitor collection
                    if (_reset instanceof ContinuousSignalReset || _reset instanceof DelayedReset || _reset instanceof NullReset) {
                        triggersConfiguration.getTriggerMonitor().addReset(_reset);
                    }
                } catch (Exception ex) {
                    // On failure, the profile's reset reference is cleared and the error is
                    // logged.
                    _reset = null;
                    ex.printStackTrace();
                    TriggersConfiguration.LOG.error(new Exception(String.format("error loading trigger for %s", _name), ex));
                }
            }
        }
    }

    public String getName() {
        return _name;
    }

    public Trigger getTrigger() {
        return _trigger;
    }

    public Reset getReset() {
        return _reset;
    }

    public TriggersConfiguration getTriggersConfiguration() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
