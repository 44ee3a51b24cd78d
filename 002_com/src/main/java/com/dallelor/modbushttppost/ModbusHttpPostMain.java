/*
 * Starts the device application, then runs a watchdog loop that reboots or exits once the deadline
 * for a successful post has passed. main sets up the GPS service and the internal-input monitor
 * with its battery listener before calling init. init loads the config, starts the command web
 * server, waits for the network and records the cellular public IP when one is reported. It then
 * attaches posting work to the daily, heartbeat and configured repeating timer tasks, starts GPS
 * and queues an initial GPS post. It finally registers a debounced digital-input listener. Posting
 * runs for GPS, digital inputs, or Modbus map regions looked up by lowercase name.
 */
package com.dallelor.modbushttppost;

import com.dallelor.janoslib.net.http.server.WebHandlerServer;
import com.dallelor.janoslib.internalio.IoEventListener;
import com.dallelor.janoslib.internalio.IoLogMonitor;
import com.dallelor.janoslib.internalio.IoType;
import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.janoslib.logger.FileLog;
import com.dallelor.janoslib.logger.LogOptions;
import com.dallelor.janoslib.logger.Logger;
import com.dallelor.janoslib.system.Application;
import com.dallelor.janoslib.system.DuplicateInstance;
import com.dallelor.janoslib.system.MinimumVersion;
import com.dallelor.janoslib.system.UnitConfig;
import com.dallelor.janoslib.timers.RepeatingTask;
import com.dallelor.janoslib.utils.StringUtils;
import com.dallelor.multitech.GpsService;
import com.dallelor.system.ConsoleProcess;
import com.dallelor.system.IoEvent;
import com.dallelor.system.JANOS;
import com.dallelor.system.Network;

import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Json;

public class ModbusHttpPostMain {

    private static final Logger TIMERS_LOG = FileLog.getLog(new LogOptions(Application.getAppName() + "_timers.log"));

    /**
     * Set in main before init runs, because handleInputEvents adds its listener to this monitor.
     */
    public static IoLogMonitor IO_LOG_MONITOR;

    /* Logs the 'GPS not enabled' warning only once until GPS is found enabled again.
     */
    private boolean _logGpsDisabled = true;

    /**
     * Application.init comes first, and a second running instance makes the process exit before
     * anything else starts.
     */
    public static void main(String[] args) throws InterruptedException {
        Application.init(new AssemblyInfo());
        DuplicateInstance.exitOnDuplicateInstance();
        Application.enableApplicationWatchdog(0);

        GpsService.getInstance();

        IO_LOG_MONITOR = new IoLogMonitor(IoType.InternalInput);

        BatteryMonitor batteryMonitor = new BatteryMonitor();

        IO_LOG_MONITOR.addIoEventListener(batteryMonitor);

        batteryMonitor.start();
        IO_LOG_MONITOR.start();

        ModbusHttpPostMain main = new ModbusHttpPostMain();
        main.init();

        // Never returns. It checks the successful-post deadline once a minute.
        while (true) {
            Thread.sleep(1 * 60 * 1000);

            // The deadline is an absolute time in milliseconds compared with the current clock.
            // Passing it means no post has succeeded recently enough.
            if (System.currentTimeMillis() > PostGateway.getSuccessfulPostTimeout()) {
                // From platform version 1.6.3 onward, the device is force-rebooted through the
                // console. Older versions log a fatal message and exit with code -5.
                if (MinimumVersion.atLeast("1.6.3")) {
                    AppLog.info("Using the console to reboot");

                    // Waits 5 seconds after logging before issuing the reboot command.
                    Thread.sleep(5000);

                    ConsoleProcess consoleProcess = new ConsoleProcess("reboot -f");
                    consoleProcess.waitPrompt();

                } else {
                    AppLog.fatal("It has been too long since the last successful post.  We must reboot.");
                    Application.exit(-5);
                }
            }
        }
    }

    public void init() throws InterruptedException {
        // Config must be loaded first, because every later step reads settings from it.
        Config.init();

        // A web server start failure is only printed, and startup continues.
        try {
            initWebServer();

        } catch (Exception ex) {
            ex.printStackTrace();

        }

        AppLog.info("Waiting for network");

        // Polls once per second with no time limit until the network is up.
        while (!Network.isActive()) {
            Thread.sleep(1000);
        }

        // Any failure while querying the cellular link is logged and does not stop initialization.
        try {

            MultitechQuery.waitForCellularLink();

            if (MultitechQuery.checkCellularLinkStatus()) {
                Json pppInfoJson = MultitechQuery.getPPPInfo();

                if (null != pppInfoJson) {
                    String publicIPAddress = (String)pppInfoJson.get("ip");

                    AppLog.info("publicIPAddress: " + publicIPAddress);

                    // The public IP is stored only when it is present and is not the literal "not
                    // acquired".
                    if (null != publicIPAddress && !"not acquired".equalsIgnoreCase(publicIPAddress)) {
                        Config.setPublicIp(publicIPAddress);
                    }
                }

            }

        } catch (Exception ex) {
            AppLog.error("Error querying the multitech", ex);
        }

        // The daily task always forces a GPS report.
        TimerConfig.getDailyTask().addRunnable(new Runnable() {
            @Override
            public void run() {
                postGpsInfo(true);
            }
        });

        // The heartbeat task is optional. Its data setting is either "none" or a comma list such
        // as "gps,all", which postData handles with a forced report.
        if (null != TimerConfig.getHeartbeatTask())
        TimerConfig.getHeartbeatTask().addRunnable(new Runnable() {
            @Override
            public void run() {
                TIMERS_LOG.info("Executing heartbeat timer");

                String dataNamesString = Config.getHeartbeatData();
                if (!"none".equalsIgnoreCase(dataNamesString)) {
                    TIMERS_LOG.info("heartbeat, dump: " + dataNamesString);
                    String[] dataNamesArray = StringUtils.split(dataNamesString, ",");
                    postData(dataNamesArray, true);
                }
            }
        });

        // Each configured repeating task reads a registry key with the task's name, giving a list
        // of region names to post when the task fires.
        for (int i = 0; i < TimerConfig.TimerTasks.size(); i++) {
            final RepeatingTask rt = (RepeatingTask)TimerConfig.TimerTasks.elementAt(i);
            rt.addRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        String name = rt.getName();
                        TIMERS_LOG.info("Executing timer: " + name);

                        String[] modbusMapRegionNames = JANOS.getRegistryKey(name);
                        if (null != modbusMapRegionNames) {
                            for (String modbusMapRegionName : modbusMapRegionNames) {
                                modbusMapRegionName = modbusMapRegionName.trim();
                                System.out.println(modbusMapRegionName);

                                // A trailing "!" forces the report. For example, "tank!" posts
                                // region "tank" with forceReport true.
                                boolean forceReport = modbusMapRegionName.endsWith("!");
                                if (forceReport) {
                                    modbusMapRegionName = modbusMapRegionName.substring(0, modbusMapRegionName.length() - 1);
                                }

                                // "gps" and "DigitalInputs" are special names, matched
                                // case-insensitively. Any other name is treated as a Modbus map
                                // region.
                                if ("gps".equalsIgnoreCase(modbusMapRegionName)) {
                                    postGpsInfo(forceReport);

                                } else if ("DigitalInputs".equalsIgnoreCase(modbusMapRegionName)) {
                                    IoEvent ioEvent = new IoEvent();
                                    // 4095 sets bits 0 through 11, so the post covers inputs 1 to
                                    // 12 with their current states.
                                    ioEvent.mask = 4095;
                                    ioEvent.states = JANOS.getInputStates();

                                    PostDigitalInputs postDigitalInputs = new PostDigitalInputs();
                                    postDigitalInputs.buildData(ioEvent);
                                    
                                } else {
                                    System.out.println(modbusMapRegionName + ".forceReport: " + forceReport);
                                    postModbusInfoFor(modbusMapRegionName, forceReport);
                                }
                            }
                        } else {
                            System.out.println("null modbusMapRegionNames");
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        // The GPS service starts only after every timer runnable is attached.
        GpsService.start();

        // Initial GPS Query
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000 * 5);
                    AppLog.info("Perform initial GPS Query");
                    postGpsInfo(true);

                } catch (InterruptedException ex) {
                    System.err.println(ex.toString());
                }
            }
        }).start();

        // The input listener is registered last, after timers and GPS are set up.
        handleInputEvents();

    }

    /**
     * Debounce deadline per input, in milliseconds, where index i is input i+1. The initial value
     * of 0 lets the first transition on each input through.
     */
    private final long[] _debounceExpiration = new long[UnitConfig.getInputCount()];

    private void handleInputEvents() {
        class InputEventHandler implements IoEventListener {

            @Override
            public void processIoEvent(Object sender, final IoEvent ioEvent) {
                System.out.println("ioEvent.timestamp: " + ioEvent.timestamp);
                System.out.println("ioEvent.flags: " + ioEvent.flags);
                System.out.println("ioEvent.mask: " + ioEvent.mask);
                System.out.println("ioEvent.states: " + ioEvent.states);

                boolean report = false;

                for (int i = 0; i < UnitConfig.getInputCount(); i++) {
                    // Each bit set in the event mask is a transitioned input. For example, mask 5
                    // covers inputs 1 and 3.
                    if (1 == ((ioEvent.mask >> i) & 0x01)) {
                        PostDigitalInputs.DIGITAL_INPUTS_LOG.debug("input " + (i + 1) + " transitioned");

                        int currentState = ((ioEvent.states >> i) & 0x01);
                        PostDigitalInputs.DIGITAL_INPUTS_LOG.debug("input " + (i + 1) + " transitioned to " + currentState);

                        // Outside the debounce window, a new window opens and an InputDebounce is
                        // scheduled to recheck the input when it ends. Transitions inside the
                        // window are only logged, and that recheck posts the final state if it
                        // differs.
                        if (_debounceExpiration[i] <= System.currentTimeMillis()) {
                            PostDigitalInputs.DIGITAL_INPUTS_LOG.debug("input " + (i + 1) + " debounce no longer in progress");
                            _debounceExpiration[i] = System.currentTimeMillis() + Config.getDebounceForInput(i + 1);
                            TimerConfig.getTimer().addTimerTask(new InputDebounce(i + 1, currentState));

                            report = true;
                        } else {
                            PostDigitalInputs.DIGITAL_INPUTS_LOG.debug("input " + (i + 1) + " debounce still in progress until " + new Date(_debounceExpiration[i]));
                        }
                    }
                }

                // At most one post is made per event, however many inputs passed debounce. It runs
                // on a new thread so the listener does not wait on it.
                if (report) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            PostDigitalInputs postDigitalInputs = new PostDigitalInputs();
                            postDigitalInputs.buildData(ioEvent);
                        }
                    }).start();
                }
            }
        }
        ;

        IO_LOG_MONITOR.addIoEventListener(new InputEventHandler());
    }

    private void initWebServer() {
        WebHandlerServer webHandlerServer = new WebHandlerServer();
        webHandlerServer.addWebHandler("/cmd", new CommandWebHandler());
        // Serves the command handler at /cmd on port 8080.
        webHandlerServer.start(8080);
    }

    /**
     * When GPS is disabled, only a latched warning is logged. The latch resets the next time GPS
     * is found enabled, so the warning is logged again after the next disable.
     */
    private void postGpsInfo(boolean forceReport) {
        if (forceReport) {
            AppLog.info("Forcing GPS report");
        }

        boolean gpsEnabled = Config.getGpsEnabled();

        if (!gpsEnabled) {
            if (_logGpsDisabled) {
                AppLog.warn("GPS not enabled");
                _logGpsDisabled = false;
            }
        } else {
            _logGpsDisabled = true;

            // The GPS post builder is given a writer over standard output.
            PrintWriter pw = new PrintWriter(System.out);

            PostGPSInfo postGpsInfo = new PostGPSInfo(pw);
            postGpsInfo.buildData(forceReport);
        }
    }

    /**
     * Posts every region in the Modbus map table, in the table's enumeration order.
     */
    private void postAllModbusInfo(boolean forceReport) {
        for (Enumeration en = ModbusConfig.ModbusMapRanges.keys(); en.hasMoreElements();) {
            String modbusRegionName = (String)en.nextElement();
            postModbusInfoFor(modbusRegionName, forceReport);
        }
    }

    private void postModbusInfoFor(String modbusMapRegionName, boolean forceReport) {
        System.out.println("getModbusMapRange for " + modbusMapRegionName.toLowerCase());
        // Lookup uses the lowercased name, so the table keys must be lowercase. An unknown name
        // posts nothing.
        ModbusMapRange modbusMapRange = ModbusConfig.ModbusMapRanges.get(modbusMapRegionName.toLowerCase());
        System.out.println("modbusMapRange: " + modbusMapRange);

        if (null != modbusMapRange) {
            // Locking the range keeps concurrent timers from building posts for the same region at
            // the same time.
            synchronized (modbusMapRange) {
                System.out.println(modbusMapRange.toString());

                if (forceReport) {
                    // On a forced report, the range's saved values are cleared before the post is
                    // built.
                    modbusMapRange.clearSavedValues();
                }

                PrintWriter pw = new PrintWriter(System.out);

                PostModbusInfo postModbusInfo = new PostModbusInfo(pw, modbusMapRange);
                postModbusInfo.buildData();

                if (forceReport) {
                    AppLog.info("Forcing report for " + modbusMapRange);
                }
            }
        }
    }

    /**
     * A null list does nothing. "gps" and "all" are matched case-insensitively, and any other name
     * goes straight to the region lookup.
     */
    private void postData(String[] dataNames, boolean forceReport) {
        if (null != dataNames) {
            for (String dataName : dataNames) {
                if ("gps".equalsIgnoreCase(dataName)) {
                    postGpsInfo(forceReport);

                } else if ("all".equalsIgnoreCase(dataName)) {
                    postAllModbusInfo(forceReport);

                } else {
                    postModbusInfoFor(dataName, forceReport);
                }
            }
        }

    }
}
