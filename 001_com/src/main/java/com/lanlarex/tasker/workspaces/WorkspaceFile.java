/*
 * Represents one workspace JSON file: it parses the file, hands each section (devices, tasks,
 * signals, triggers, schedules, loggers) to its configuration object, and announces the result
 * through MessagePumpEngine. Each configuration object is built with a reference back to this
 * instance. Components can register Unloadable objects and ServerDevice instances here, so that
 * stop and the server methods can act on them later. load must run before the version accessors,
 * since the parsed JSON is null until then; reload is stop followed by load.
 */
package com.lanlarex.tasker.workspaces;

import com.lanlarex.tasker.AssemblyInfo;
import com.lanlarex.tasker.Unloadable;
import com.lanlarex.tasker.UnloadableCollection;
import com.lanlarex.tasker.devices.DeviceCollection;
import com.lanlarex.tasker.devices.DeviceConfiguration;
import com.lanlarex.tasker.devices.ServerDevice;
import com.lanlarex.tasker.loggers.LogProfilesCollection;
import com.lanlarex.tasker.loggers.LoggerConfiguration;
import com.lanlarex.tasker.schedules.ScheduleConfiguration;
import com.lanlarex.tasker.signals.SignalConfiguration;
import com.lanlarex.tasker.signals.SignalProfilesCollection;
import com.lanlarex.tasker.tasks.TaskCollection;
import com.lanlarex.tasker.tasks.TaskConfiguration;
import com.lanlarex.tasker.triggers.TriggersConfiguration;
import com.lanlarex.tasker.web.messages.ErrorMessage;
import com.lanlarex.tasker.web.messages.WorkspaceLoadedMessage;
import com.lanlarex.tasker.web.messages.WorkspaceStatusMessage;
import com.dallelor.janoslib.logger.Logger;
import com.dallelor.xchange.MessagePumpEngine;
import com.dallelor.janoslib.system.AssemblyInfoBase;
import com.dallelor.janoslib.utils.FileUtils;
import com.dallelor.janoslib.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Json;

public class WorkspaceFile
{
    /**
     * Shared workspace log, also used by WorkspaceDirectory; its file name is the assembly name
     * followed by _workspaces.log.
     */
    public static final Logger LOG;
    private File _configurationFile;
    private String _configurationFilePath;
    private final TaskConfiguration _taskConfiguration;
    private final DeviceConfiguration _deviceConfiguration;
    private final SignalConfiguration _signalConfiguration;
    private final TriggersConfiguration _triggerConfiguration;
    private final ScheduleConfiguration _scheduleConfiguration;
    private final LoggerConfiguration _loggerConfiguration;
    private final UnloadableCollection _unloadableCollection = new UnloadableCollection();
    private final ArrayList<ServerDevice> _serversList = new ArrayList<ServerDevice>();
    private Json _workspaceJsonConfig;
    private boolean _enabled = true;
    /**
     * Set by setUpdatedTriggers; when true at the end of a successful load, the JSON is written
     * back to disk and the flag reset.
     */
    private boolean _wasUpdated = false;
    private final WorkspaceStatusMessage _workspaceStatusMessage; 
    
    static
    {
        // make sure the assembly info is initialized before its name is used
        AssemblyInfo.getInstance();
        LOG = Logger.getLogger(AssemblyInfoBase.getName() + "_workspaces.log");
    }
    
    public WorkspaceFile(final File configurationFile)
    {
        _configurationFile = configurationFile;
        _configurationFilePath = configurationFile.getPath();
        
        // validate workspace name
        final String configurationFilePath = configurationFile.getPath();
        
        // A path with spaces is renamed on disk with every space in the full path replaced by an
        // underscore, e.g. /ws/my ws.json becomes /ws/my_ws.json; if renameTo fails, the original
        // path is kept.
        if (configurationFilePath.contains(" "))
        {
            LOG.warn("space(s) found in workspace name: " + configurationFilePath);
            final String newFullPath = StringUtils.replaceAll(configurationFilePath, " ", "_");
            final File newFile = new File(newFullPath);
            if (configurationFile.renameTo(newFile))
            {
                _configurationFile = newFile;
                _configurationFilePath = newFullPath;
            }
        }
            
        _taskConfiguration = new TaskConfiguration(this);
        _deviceConfiguration = new DeviceConfiguration(this);
        _signalConfiguration = new SignalConfiguration(this);
        _triggerConfiguration = new TriggersConfiguration(this);
        _scheduleConfiguration = new ScheduleConfiguration(this);
        _loggerConfiguration = new LoggerConfiguration(this);
        // Built last, so it carries the file name after any rename.
        _workspaceStatusMessage = new WorkspaceStatusMessage(getName());
    }
    
    public File getFile()
    {
        return _configurationFile;
    }
    
    public String getName()
    {
        return _configurationFile.getName();
    }
    
    public boolean isEnabled()
    {
        return _enabled;
    }
    
    public String getVersion()
    {
        // Only valid after load has parsed the file; before that the JSON field is null.
        return _workspaceJsonConfig.getString("Version");
    }
    
    public void setVersion(final String versionString)
    {
        _workspaceJsonConfig.put("Version", versionString);
    }
    
    /**
     * Replaces the TriggerList section in memory and marks the workspace to be written back at the
     * end of load.
     */
    public void setUpdatedTriggers(final Json[] triggerListJsonArray)
    {
        _workspaceJsonConfig.put("TriggerList", triggerListJsonArray);
        
        _wasUpdated = true;
    }
    
    public WorkspaceStatusMessage getWorkspaceStatusMessage()
    {
        return _workspaceStatusMessage;
    }
    
    private boolean _onBoot = false;
    
    public void setOnBoot(final boolean onBoot)
    {
        _onBoot = onBoot;
    }
    
    public boolean wasLoadedOnBoot()
    {
        return _onBoot;
    }
    
    public boolean load()
    {
        final long start = System.currentTimeMillis();
        
        try
        {
            final String fileContents = FileUtils.readAllText(_configurationFilePath);
            _workspaceJsonConfig = new Json(fileContents);
            
            LOG.info(String.format("loading %s version %s", _configurationFilePath, getVersion()));
            
            // check to see if this workspace be enabled or not?
            if (getName().startsWith("#"))
            {
                // The disabled check comes after parsing, so a #-prefixed file is still read and
                // its version logged; it then loads no sections and returns false, which keeps
                // WorkspaceDirectory from registering it.
                _enabled = false;
                LOG.info(String.format("the %s workspace is disabled", _configurationFilePath));
                return false;
            }
            
            // Sections load in a fixed order, devices first and loggers last. A value that is not
            // a Json array fails the cast and ends in the catch block below, after any earlier
            // sections have already loaded.
            final Json[] deviceList = (Json[])_workspaceJsonConfig.get("DeviceList");
            _deviceConfiguration.loadConfiguration(deviceList);
            
            final Json[] taskList = (Json[])_workspaceJsonConfig.get("TaskList");
            _taskConfiguration.loadConfiguration(taskList);

            final Json[] signalList = (Json[])_workspaceJsonConfig.get("SignalList");
            _signalConfiguration.loadConfiguration(signalList);
            
            final Json[] triggerList = (Json[])_workspaceJsonConfig.get("TriggerList");
            _triggerConfiguration.loadConfiguration(triggerList);
            
            final Json[] scheduleList = (Json[])_workspaceJsonConfig.get("ScheduleList");
            _scheduleConfiguration.loadConfiguration(scheduleList);
            
            final Json[] loggerList = (Json[])_workspaceJsonConfig.get("LoggerList");
            _loggerConfiguration.loadConfiguration(loggerList);
            
            final long elapsed = System.currentTimeMillis() - start;
            // Milliseconds become seconds for the %.2f format, e.g. 1530 ms gives 1.53 seconds.
            final double elapsedSeconds = elapsed / 1000.0;
            LOG.info(String.format("loaded %s in %.2f seconds", _configurationFilePath, elapsedSeconds));
            
            final WorkspaceLoadedMessage message = new WorkspaceLoadedMessage(_configurationFile.getName(), elapsedSeconds);
            // Two messages go out: one naming the file with its load time, then this workspace's
            // status message.
            MessagePumpEngine.postMessage(message.build());
            MessagePumpEngine.postMessage(_workspaceStatusMessage.build());
            
            // if the workspace file has been updated, write the new workspace file to disk
            if (_wasUpdated)
            {
                // Writes the whole in-memory JSON, including any TriggerList set through
                // setUpdatedTriggers, over the file, then tells the web page to reload through an
                // ErrorMessage.
                FileUtils.writeAllBytes(_configurationFilePath, _workspaceJsonConfig.toString().getBytes());
                _wasUpdated = false;

                final ErrorMessage errorMessage = new ErrorMessage(String.format("A portion of the '%s' workspace was upgraded", getName()), "You MUST reload the webpage to see the changes!");
                MessagePumpEngine.postMessage(errorMessage.build());
            }
            
            return true;
        }
        catch (final Throwable ex)
        {
            // Any Throwable, whether from reading, parsing, a cast or a section load, is logged
            // and posted as an ErrorMessage, and load reports false.
            LOG.error("error loading " + _configurationFilePath, ex);
            final ErrorMessage message = new ErrorMessage(ex);
            MessagePumpEngine.postMessage(message.build());
            return false;
        }
    }
    
    public void reload()
    {
        // Unloads registered components before reading the file again; the result of load is not
        // passed back to the caller.
        stop();
        load();
    }
    
    public void stop()
    {
        for (final Unloadable unloadable : _unloadableCollection)
        {
            unloadable.unload();
        }
    }
    
    public TaskCollection getTasksCollection()
    {
        return _taskConfiguration.getTaskCollection();
    }
    
    public DeviceCollection getDevicesCollection()
    {
        return _deviceConfiguration.getDeviceCollection();
    }
    
    public SignalProfilesCollection getSignalProfilesCollection()
    {
        return _signalConfiguration.getSignalProfilesCollection();
    }
    
    public LogProfilesCollection getLoggerProfileCollection()
    {
        return _loggerConfiguration.getLogProfilesCollection();
    }
    
    /**
     * Registers an object whose unload is called by stop, and therefore by reload and by
     * WorkspaceDirectory when the file is removed.
     */
    public void addUnloadable(final Unloadable unloadable)
    {
        _unloadableCollection.add(unloadable);
    }
    
    public void startAllServers()
    {
        LOG.info("starting all servers for " + getName());
        
        for (final ServerDevice serverDevice : _serversList)
        {
            serverDevice.start();
        }
    }
    
    public void stopAllServers()
    {
        LOG.info("stoping all servers for " + getName());
        
        for (final ServerDevice serverDevice : _serversList)
        {
            serverDevice.stop();    
        }
        
        // Clearing the list means a later startAllServers starts nothing until servers are added
        // again through addServerDevice.
        _serversList.clear();
    }
    
    public void addServerDevice(final ServerDevice serverDevice)
    {
        _serversList.add(serverDevice);
    }
}
