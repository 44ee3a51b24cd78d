/*
 * Collects the application's settings as static getters over registry keys under the app's
 * registry root. Each getter supplies its own default. Because every getter reads the registry on
 * each call, a changed key takes effect on its next use without a restart. init() calls each
 * getter once at startup, which logs any missing-setting warnings early. It also runs the Modbus,
 * timer and wind-report config inits, and writes the battery relay's initial-state key. For the
 * modem IP, username and password, a static flag limits the "not defined" warning to once per run.
 */
package com.dallelor.modbushttppost;

import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.janoslib.system.Application;
import com.dallelor.xchange.RegistryHelper;
import com.dallelor.janoslib.system.UnitConfig;
import com.dallelor.system.JANOS;

public class Config {
    /**
     * Resolved once, at class initialization. Each key is built as REG_ROOT followed directly by
     * the key name, with no separator added here.
     */
    public static final String REG_ROOT = Application.getRegistryRoot();
    private static boolean _modemNotDefinedReported = false;
    private static boolean _usernameNotDefinedReported = false;
    private static boolean _passwordNotDefinedReported = false;

    public static void init() {
        // Inputs are numbered from 1 to the unit's input count inclusive. The returned values are
        // thrown away; the loop runs only for the reads themselves.
        for(int inputNumber = 1; inputNumber <= UnitConfig.getInputCount(); inputNumber++) {
            getDebounceForInput(inputNumber);
        }

        getModemIP();
        getModemUsername();
        getModemPassword();
        getHeartbeatIntervalInMinutes();
        getHeartbeatData();
        getSaintURLs();
        getGpsEnabled();
        getGpsTolerance();
        getGpsURL();

        ModbusConfig.init();
        TimerConfig.init();
        WindReportConfig.init();

        getSuccessiveFailureToRestartRadio();

        getBatteryInput();
        int batteryOutput = getBatteryOutput();
        // A battery output of −1 means no battery relay, and the initial-state key is left alone.
        // Otherwise that relay's initialstate registry key is set to "0". The default output is 1.
        if(-1 != batteryOutput) {
            JANOS.setRegistryString("io/outputs/rout" + batteryOutput + "/initialstate", "0");
        }
        getBatteryOutputDelaySeconds();
    }

    public static String getModemIP() {
        String modemIP = RegistryHelper.getRegistryKey(REG_ROOT + "ModemIP", "0.0.0.0");
        // The flag is static and never reset, so this warning is logged at most once per run,
        // however often the IP is read.
        if (!_modemNotDefinedReported && "0.0.0.0".equals(modemIP)) {
            _modemNotDefinedReported = true;
            AppLog.warn(REG_ROOT + "ModemIP is not defined");
        }

        return modemIP;
    }

    public static String getModemUsername() {
        System.out.println("get modem username");
        String retVal = "none";
        retVal = RegistryHelper.getRegistryKey(REG_ROOT + "ModemUsername", retVal);
        if (!_usernameNotDefinedReported && "none".equalsIgnoreCase(retVal)) {
            _usernameNotDefinedReported = true;
            AppLog.warn(REG_ROOT + "ModemUsername is not defined");
        }

        // "none", matched case-insensitively, acts as the unset marker and is returned as "".
        // Callers therefore never see the marker itself.
        return "none".equalsIgnoreCase(retVal) ? "" : retVal;
    }

    public static String getModemPassword() {
        System.out.println("get modem password");
        String retVal = "none";
        retVal = RegistryHelper.getRegistryKey(REG_ROOT + "ModemPassword", retVal);
        if (!_passwordNotDefinedReported && "none".equalsIgnoreCase(retVal)) {
            _passwordNotDefinedReported = true;
            AppLog.warn(REG_ROOT + "ModemPassword is not defined");
        }

        return "none".equalsIgnoreCase(retVal) ? "" : retVal;
    }

    public static String getPublicIp() {
        return RegistryHelper.getRegistryKey(REG_ROOT + "PublicIp", JANOS.getRegistryString("ipconfig/gatewayip", "0.0.0.0"));
    }

    public static void setPublicIp(String publicIPAddress) {
        JANOS.setRegistryString(REG_ROOT + "PublicIp", publicIPAddress);
    }

    /**
     * The default of 720 minutes is 12 hours.
     */
    public static int getHeartbeatIntervalInMinutes() { return RegistryHelper.getRegistryKey(REG_ROOT + "HeartbeatIntervalInMinutes", 720); }
    public static String getHeartbeatData() { return RegistryHelper.getRegistryKey(REG_ROOT + "HeartbeatData", "none"); }

    public static String getSlaveId() {
        return RegistryHelper.getRegistryKey(REG_ROOT + "SlaveId", "--");
    }

    public static String[] getSaintURLs() {
        // Index 0 holds URL1 and index 1 holds URL2. A new array is built on every call, so
        // callers may change it without affecting the stored settings.
        String url[] = new String[2];
        url[0] = RegistryHelper.getRegistryKey(REG_ROOT + "URL1", "http://primary.telemetry.example/saint/jnior_mb_api.php");
        url[1] = RegistryHelper.getRegistryKey(REG_ROOT + "URL2", "http://backup.telemetry.example/saint/jnior_mb_api.php");
        return url;
    }

    public static boolean getGpsEnabled() { return RegistryHelper.getRegistryKey(REG_ROOT + "GpsEnabled", true); }
    public static double getGpsTolerance() { return RegistryHelper.getRegistryKey(REG_ROOT + "GpsTolerance", .005); }
    public static String[] getGpsURL() {
        String url[] = new String[2];
        url[0] = RegistryHelper.getRegistryKey(REG_ROOT + "GpsURL1", "http://primary.telemetry.example/saint/jnior_mb_loc_api.php");
        url[1] = RegistryHelper.getRegistryKey(REG_ROOT + "GpsURL2", "http://backup.telemetry.example/saint/jnior_mb_loc_api.php");
        return url;
    }

    public static int getDebounceForInput(int inputNumber) {
        // The registry holds seconds as a double, which is converted to milliseconds and
        // truncated. For example, 60.0 gives 60000, 0.25 gives 250, and 1.0005 gives 1000.
        return (int) (RegistryHelper.getRegistryKey(REG_ROOT + "Debounce/Input" + inputNumber, 60.0) * 1000);
    }

    static int getSuccessiveFailureToRestartRadio() {
        return RegistryHelper.getRegistryKey(REG_ROOT + "SuccessiveFailureToRestartRadio", 5);
    }

    static int getBatteryInput() {
        return RegistryHelper.getRegistryKey(REG_ROOT + "BatteryInput", 1);
    }

    static int getBatteryOutput() {
        return RegistryHelper.getRegistryKey(REG_ROOT + "BatteryOutput", 1);
    }

    static int getBatteryOutputDelaySeconds() {
        // The default delay of 60 seconds is what BatteryMonitor waits after the input drops
        // before switching the relay.
        return RegistryHelper.getRegistryKey(REG_ROOT + "BatteryOutputDelaySeconds", 60);
    }
}
