package com.dallelor.modbushttppost;

import com.lanlarex.janoslib.protocols.modbus.ModbusCollection;
import com.lanlarex.janoslib.protocols.modbus.connections.ModbusConnection;
import com.lanlarex.janoslib.protocols.modbus.connections.SerialModbusConnection;
import com.lanlarex.janoslib.protocols.modbus.protocols.ModbusAsciiProtocol;
import com.lanlarex.janoslib.protocols.modbus.protocols.ModbusProtocol;
import com.lanlarex.janoslib.protocols.modbus.protocols.ModbusRTUProtocol;
import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.janoslib.system.Application;
import com.dallelor.xchange.RegistryHelper;
import com.dallelor.system.JANOS;

import java.util.Hashtable;

public class ModbusConfig {

    public static final String MODBUS_REG_ROOT = Application.getRegistryRoot() + "Modbus/";
    /**
     * Ranges live under Config.REG_ROOT, not under the Modbus/ key used for the serial settings.
     */
    public static final String MODBUS_RANGES = Config.REG_ROOT + "ModbusRanges/";

    /**
     * Keys are lower-cased range names, so every lookup must lower-case the name as well.
     */
    public static Hashtable<String, ModbusMapRange> ModbusMapRanges = new Hashtable<String, ModbusMapRange>();

    public static void init() {
        isModbusEnabled();
        loadModbusDevice();
        getModbusRanges();
        getDigitalInputConfig();
    }

    public static boolean isModbusEnabled() {
        return RegistryHelper.getRegistryKey(ModbusConfig.MODBUS_REG_ROOT + "Enabled", true);
    }

    private static void loadModbusDevice() {

        try {
            String modbusPort = getModbusPort();

            ModbusConnection modbusConnection = null;

            // Only "aux" and "rs232" (in any case) build a connection. Any other port leaves it
            // null, and no "Device" protocol is registered.
            if ("aux".equalsIgnoreCase(modbusPort) || "rs232".equalsIgnoreCase(modbusPort)) {
                String portName = modbusPort;
                int baudRate = getBaudRate();
                int dataBits = getDataBits();
                int parity = getParity();
                int stopBits = getStopBits();
                boolean is485 = is485();

                System.out.printf("%s %d %d %d %d %b\r\n", portName, baudRate, dataBits, parity, stopBits, is485);

                // The constructor takes stop bits before parity, which is the reverse of the order
                // they are read above.
                modbusConnection = new SerialModbusConnection(portName, baudRate, dataBits, stopBits, parity);
                ((SerialModbusConnection) modbusConnection).setRS485(is485());
                ((SerialModbusConnection) modbusConnection).enableReceiveTimeout(1000 * 10);

            }

            System.out.println("modbusConnection: " + modbusConnection);

            if (null != modbusConnection) {
                String protocolType = getProtocolType();
                int slaveId = getSlaveId();

                ModbusProtocol protocol = null;

                // Protocol names are matched without regard to case. An unknown type leaves
                // protocol null, and nothing is registered.
                if ("ModbusRTU".equalsIgnoreCase(protocolType)) {
                    protocol = new ModbusRTUProtocol(modbusConnection, slaveId);
                } else if ("ModbusAScii".equalsIgnoreCase(protocolType)) {
                    protocol = new ModbusAsciiProtocol(modbusConnection, slaveId);
                }

                System.out.println("protocol: " + protocol);

                if (null != protocol) {
                    ModbusCollection.add("Device", protocol);
                }
            }

        } catch (Exception ex) {
            AppLog.error("Error loading modbus configuration", ex);
        }
    }

    private static String getModbusPort() {
        return RegistryHelper.getRegistryKey(ModbusConfig.MODBUS_REG_ROOT + "Port", "aux");
    }

    private static int getBaudRate() {
        return RegistryHelper.getRegistryKey(ModbusConfig.MODBUS_REG_ROOT + "BaudRate", 9600);
    }

    private static int getDataBits() {
        return RegistryHelper.getRegistryKey(ModbusConfig.MODBUS_REG_ROOT + "DataBits", 8);
    }

    private static int getParity() {
        return RegistryHelper.getRegistryKey(ModbusConfig.MODBUS_REG_ROOT + "Parity", 0);
    }

    private static int getStopBits() {
        return RegistryHelper.getRegistryKey(ModbusConfig.MODBUS_REG_ROOT + "StopBits", 1);
    }

    private static boolean is485() {
        return RegistryHelper.getRegistryKey(ModbusConfig.MODBUS_REG_ROOT + "Is485", true);
    }

    private static String getProtocolType() {
        return RegistryHelper.getRegistryKey(ModbusConfig.MODBUS_REG_ROOT + "ProtocolType", "ModbusRTU");
    }

    public static int getSlaveId() {
        return RegistryHelper.getRegistryKey(ModbusConfig.MODBUS_REG_ROOT + "SlaveId", 1);
    }

    private static void getModbusRanges() {
        if (null == JANOS.getRegistryString(ModbusConfig.MODBUS_RANGES + "Sample", null)) {
            System.out.println("No Modbus Map Regions defined");
        }

        // Sample is rewritten on every init. After the first run the null check above never fires,
        // and Sample shows up in the list below like any other entry.
        JANOS.setRegistryString(ModbusConfig.MODBUS_RANGES + "Sample", "qty of data values, data type, starting address, value index to start at, [+/- tolerance]");

        String[] modbusMapRegionsConfig = JANOS.getRegistryList(ModbusConfig.MODBUS_RANGES);

        for (String modbusMapRangesName : modbusMapRegionsConfig) {
            try {
                System.out.println(modbusMapRangesName);
                String keyName = ModbusConfig.MODBUS_RANGES + modbusMapRangesName;

                // DigitalInputs has its own format, read by getDigitalInputConfig, so it is not
                // parsed as a range.
                if (!"DigitalInputs".equalsIgnoreCase(modbusMapRangesName)) {
                    // A null result is skipped. An exception is logged for that entry only, and
                    // the loop goes on with the rest.
                    ModbusMapRange modbusMapRange = ModbusMapRange.createFromRegistryKey(modbusMapRangesName, keyName);

                    if (null != modbusMapRange) {
                        AppLog.info("Add Modbus Range: " + modbusMapRange + " for " + modbusMapRangesName);
                        ModbusConfig.ModbusMapRanges.put(modbusMapRangesName.toLowerCase(), modbusMapRange);
                        System.out.println("modbusMapRange: " + modbusMapRange);
                    }
                }

            } catch (Exception ex) {
                AppLog.error("Error reading modbus map region key: " + modbusMapRangesName, ex);
            }
        }
    }

    public static String getDigitalInputConfig() {
        // Defaults to "00000000, 0" when the key is absent.
        return RegistryHelper.getRegistryKey(ModbusConfig.MODBUS_RANGES + "DigitalInputs", "00000000, 0");
    }

}
