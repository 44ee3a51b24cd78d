/*
 * Resets a trigger once a fixed delay has passed since it last fired, checked against the wall
 * clock on each poll. One constructor takes milliseconds directly; the JSON constructor reads
 * "DelayTime" in seconds.
 */
package com.lanlarex.tasker.triggers.resettypes;

import com.lanlarex.tasker.triggers.Reset;
import com.lanlarex.tasker.workspaces.WorkspaceFile;

import java.util.Json;

public class DelayedReset extends Reset {

    private final long _delayTimeMillis;

    public DelayedReset(int millis) {
        _delayTimeMillis = millis;
    }

    public DelayedReset(Json resetJson) {
        Json paramsJson = (Json) resetJson.get("Params");
        double delayTimeSeconds = paramsJson.getDouble("DelayTime");
        // Seconds become milliseconds with truncation toward zero: 1.5 gives 1500, and 0.0004
        // gives 0.
        _delayTimeMillis = (long)(delayTimeSeconds * 1000.0);
    }
    
    @Override
    public void setWorkspaceConfigurationFile(WorkspaceFile workspaceConfigurationFile) {
        super.setWorkspaceConfigurationFile(workspaceConfigurationFile);
    }

    @Override
    public void checkForReset() throws Throwable {
        // compare current time against last trigger time

        if (!_trigger.isTriggered()) {
            return;
        }

        // This is the deadline in epoch milliseconds. getLastTriggerTime must use the same units
        // as System.currentTimeMillis for the comparison below to hold.
        long resetTimeMillis = _trigger.getLastTriggerTime() + _delayTimeMillis;

        if (System.currentTimeMillis() >= resetTimeMillis) {
            resetTrigger();
        }
    }

}
