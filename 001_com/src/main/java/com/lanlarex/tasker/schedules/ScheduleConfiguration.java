package com.lanlarex.tasker.schedules;

import com.lanlarex.tasker.AssemblyInfo;
import com.lanlarex.tasker.tasks.TaskCollection;
import com.lanlarex.tasker.workspaces.WorkspaceFile;
import com.dallelor.janoslib.logger.Logger;

import java.util.Json;

/**
 * represents schedules configuration for a single workspace file
 */
public class ScheduleConfiguration {


    private static final Logger LOG;


    static {

        LOG = Logger.getLogger(new StringBuilder()
                .append(AssemblyInfo.getInstance().getName())
                .append("_schedules.log").toString());
    }

    private final WorkspaceFile _workspaceConfigurationFile;

    private final TaskCollection _taskCollection;


    /**
     * creates a new instance
     *
     * @param workspaceConfigurationFile the workspace configuration file that contains schedule settings
     */
    public ScheduleConfiguration(WorkspaceFile workspaceConfigurationFile) {
        _taskCollection = new TaskCollection();
        _workspaceConfigurationFile = workspaceConfigurationFile;
    }


    /**
     * initializes the schedule configuration from the file json
     *
     * @param scheduleListJsonArray a Json array containing all the workspace's schedule json
     * @throws Throwable if an error happens
     */
    public void loadConfiguration(Json[] scheduleListJsonArray) throws Throwable {

        // This workspace's schedules are cleared before the null or empty check. A reload with no
        // schedules therefore removes the old ones, unlike LoggerConfiguration.
        ScheduleCollection.clearForWorkspace(_workspaceConfigurationFile);

        if (null == scheduleListJsonArray || 0 == scheduleListJsonArray.length) {
            return;
        }

        for (Json scheduleJson : scheduleListJsonArray) {
            LOG.info("scheduleJson: " + scheduleJson);
        }

        for (Json scheduleJson : scheduleListJsonArray) {

            // Schedule reports its own load failures instead of throwing, so one bad entry does
            // not stop the rest.
            Schedule schedule = new Schedule(scheduleJson, _workspaceConfigurationFile);

            // Only enabled schedules join the collection the monitor scans. Disabled ones are
            // dropped here.
            if (schedule.isEnabled()) {
                ScheduleCollection.put(schedule);
            }
        }

    }


}
