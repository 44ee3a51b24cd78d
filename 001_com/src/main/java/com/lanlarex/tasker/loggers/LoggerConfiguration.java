package com.lanlarex.tasker.loggers;

import com.lanlarex.tasker.AssemblyInfo;
import com.lanlarex.tasker.workspaces.WorkspaceFile;
import com.dallelor.janoslib.logger.Logger;

import java.util.Json;

/**
 * represents loggers configuration for a single workspace file
 */
public class LoggerConfiguration {


    private static final Logger LOG;


    static {

        LOG = Logger.getLogger(AssemblyInfo.getInstance().getName() + "_loggers.log");
    }


    private final WorkspaceFile _workspaceConfigurationFile;

    private final LogProfilesCollection _logProfilesCollection = new LogProfilesCollection();


    /**
     * creates a new instance
     *
     * @param workspaceConfigurationFile the workspace configuration file that contains loggers settings
     */
    public LoggerConfiguration(WorkspaceFile workspaceConfigurationFile) {
        _workspaceConfigurationFile = workspaceConfigurationFile;
    }

    /**
     * returns the logs profile collection
     *
     * @return the log profile collection
     */
    public LogProfilesCollection getLogProfilesCollection() {
        return _logProfilesCollection;
    }


    /**
     * initializes the logger configuration from the file json
     *
     * @param loggerListJsonArray a Json array containing all the workspace's file's loggers
     * @throws Throwable if an error happens
     */
    public void loadConfiguration(Json[] loggerListJsonArray) throws Throwable {

        // A null or empty array returns before clear(), so previously loaded profiles stay in
        // place.
        if (null == loggerListJsonArray || 0 == loggerListJsonArray.length) {
            return;
        }

        for (Json loggerJson : loggerListJsonArray) {
            LOG.info("loggerJson: " + loggerJson);
        }

        // Otherwise the collection is cleared first, so profiles absent from the new list are
        // dropped.
        _logProfilesCollection.clear();

        for (Json loggerJson : loggerListJsonArray) {

            // An exception from the constructor propagates out of this method and leaves only the
            // profiles loaded so far.
            LogProfile logProfile = new LogProfile(loggerJson);

            // With duplicate names, the later entry wins.
            _logProfilesCollection.put(logProfile.Name, logProfile);
        }

    }

}
