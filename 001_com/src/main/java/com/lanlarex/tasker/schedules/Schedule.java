package com.lanlarex.tasker.schedules;

import com.lanlarex.tasker.AssemblyInfo;
import com.lanlarex.tasker.Unloadable;
import com.lanlarex.tasker.schedules.rules.OnBootRule;
import com.lanlarex.tasker.schedules.rules.ScheduleRuleBase;
import com.lanlarex.tasker.schedules.rules.ScheduleRuleFactory;
import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskCollection;
import com.lanlarex.tasker.web.messages.ErrorMessage;
import com.lanlarex.tasker.workspaces.WorkspaceFile;
import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.janoslib.logger.Logger;
import com.dallelor.xchange.MessagePumpEngine;
import com.dallelor.janoslib.threading.ThreadPool;

import java.util.ArrayList;
import java.util.Json;

/**
 * represents a single scheduled operation
 */
public class Schedule implements Unloadable, Runnable {

    /**
     * Same log file name that ScheduleConfiguration and ScheduleMonitor build.
     */
    public static final Logger LOG = Logger.getLogger(new StringBuilder()
            .append(AssemblyInfo.getInstance().getName())
            .append("_schedules.log").toString());


    /**
     * the user defined name
     */
    public String Name;
    /**
     * the GUID
     */
    public String GUID;
    /**
     * the task name
     */
    public String TaskName;


    private final Json _json;
    private final WorkspaceFile _parentWorkspaceFile;
    private Json _paramsJson;

    private ArrayList<ScheduleRuleBase> _scheduleRules = new ArrayList<>();

    private boolean _isUnloaded = false;


    /**
     * loads the schedule
     *
     * @param json                 the schedule configuration
     * @param parentWorkspaceFile the parent workspace file
     */
    public Schedule(Json json, WorkspaceFile parentWorkspaceFile) {

        _json = json;
        _parentWorkspaceFile = parentWorkspaceFile;

        try {

            LOG.info("loading Schedule from " + json);

            Name = json.getString("Name");
            GUID = json.getString("GUID");

            _paramsJson = (Json) _json.get("Params");

            boolean enabled = _paramsJson.getBoolean("Enabled");
            // A disabled schedule returns before TaskName and rules load and never registers as
            // unloadable. isEnabled() then reports false, so it is not added to
            // ScheduleCollection.
            if (!enabled) {
                LOG.info(String.format("%s (%s) is not enabled", Name, GUID));
                return;
            }
            TaskName = _paramsJson.getString("TaskName");
            LOG.info(String.format("schedule %s (%s) will execute %s", Name, GUID, TaskName));

            loadRules();

            // Registering last means only a schedule that loaded its rules is unloaded with its
            // workspace file.
            parentWorkspaceFile.addUnloadable(this);

        } catch (Throwable ex) {
            // Failures are logged and posted rather than thrown, so the caller still gets an
            // instance. Name may be null here if reading it failed.
            Throwable throwable = new Exception("unable to load " + Name).initCause(ex);
            LOG.error(throwable);
            ErrorMessage message = new ErrorMessage(throwable);
            MessagePumpEngine.postMessage(message.build());
        }
    }

    @Override
    public void unload() {
        // The flag is set before removal, so the monitor skips this schedule even while it still
        // holds the list.
        _isUnloaded = true;
        ScheduleCollection.remove(this);
    }

    /**
     * returns true if this scheduler is enabled
     *
     * @return true if enabled, false otherwise
     */
    public boolean isEnabled() {
        // _paramsJson is null when the constructor failed before reading Params.
        return null != _paramsJson && _paramsJson.getBoolean("Enabled");
    }


    @Override
    public void run() {
        try {

            // A task name not found in TaskCollection.GLOBAL is skipped without an error.
            Task task = TaskCollection.GLOBAL.getByTaskName(TaskName);
            if (null != task) {
                task.execute(String.format("Schedule: %s", Name));
            }

        } catch (Throwable ex) {
            // Runs on a pool thread, so errors are logged and posted instead of thrown.
            AppLog.error(ex);
            ErrorMessage message = new ErrorMessage(ex);
            MessagePumpEngine.postMessage(message.build());
        }
    }



    /*
     * loads all rules
     */

    private void loadRules() {

        // Rules is optional. With no rules, the monitor never fires this schedule.
        Json[] rulesJsonArray = (Json[]) _paramsJson.get("Rules");

        if (null != rulesJsonArray) {
            for (Json ruleJson : rulesJsonArray) {

                System.out.println("ruleJson: " + ruleJson);

                // A null rule is still added to the list, and ScheduleMonitor skips null entries.
                ScheduleRuleBase scheduleBase = ScheduleRuleFactory.getRule(this, ruleJson);

                System.out.println("scheduleBase = " + scheduleBase);

                if (scheduleBase instanceof OnBootRule) {
                    if (_parentWorkspaceFile.wasLoadedOnBoot()) {
                        // if an OnBootRule, execute immediately, unless the workspace file was not loaded on boot
                        execute();
                        // Skipping the add keeps the OnBootRule out of _scheduleRules, so the
                        // monitor never fires it again.
                        continue;
                    }
                }

                _scheduleRules.add(scheduleBase);
            }
        }
    }

    /**
     * returns the schedule rules array
     *
     * @return the schedule rules array
     */
    public ArrayList<ScheduleRuleBase> getScheduleRules() {
        // Returns the live list, not a copy. The monitor iterates it directly.
        return _scheduleRules;
    }

    /**
     * executes this schedule
     */
    public void execute() {

        String description = String.format("%s execute %s", Name, TaskName);

        LOG.info(description);

        // run() happens on a pool thread, so this returns without waiting for the task.
        ThreadPool.execute(this);
    }

    /**
     * returns true if this schedule was unloaded
     *
     * @return true if unloaded, false otherwise
     */
    boolean isUnloaded() {
        return _isUnloaded;
    }

    /**
     * returns the workspace file
     *
     * @return the workspace file
     */
    WorkspaceFile getWorkspaceFile() {
        return _parentWorkspaceFile;
    }
}
