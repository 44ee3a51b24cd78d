// Stand-in for the JNIOR device (JANOS runtime): registry, system log, digital I/O and 1-wire bus.
// Settings (system properties): jnior.registry = path of a "key = value" registry file (read at start
// and again when the property changes, written back on every change; memory only when unset);
// jnior.externals = comma list of the 1-wire module type codes present (e.g. FD,FE,F9,28,7E,FA).
package com.dallelor.system;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JANOS {

    private static final int SERIAL_NUMBER = 612345678;
    // the device's boot is this JVM's start
    private static final long START_TIME = ProcessHandle.current().info().startInstant()
            .map(i -> i.toEpochMilli()).orElse(System.currentTimeMillis());
    private static final int INPUTS = 8, OUTPUTS = 8;
    private static final Pattern INVERSION_KEY = Pattern.compile("io/inputs/din(\\d+)/inversion");

    // ---- registry: lower-case key -> {original key, value}, in insertion order
    private static final Map<String, String[]> REGISTRY = new LinkedHashMap<>();
    private static String registryPath;
    private static String externalsSetting;
    private static boolean started;

    // ---- I/O state
    private static int physicalInputs, inputStates, outputStates, latchedInputs;
    private static final long[] COUNTERS = new long[INPUTS];
    private static final long[] METER_TOTAL = new long[INPUTS + OUTPUTS];
    private static final long[] ON_SINCE = new long[INPUTS + OUTPUTS];
    private static final Timer PULSE_TIMER = new Timer("jnior-pulse", true);

    // ---- 1-wire: address -> block
    private static final Map<Long, byte[]> DEVICES = new LinkedHashMap<>();
    private static final Map<Long, byte[]> WRITTEN = new LinkedHashMap<>();

    static {
        loadSettings();
        inputStates = physicalInputs ^ inversionMask();
        // boot entries in the I/O log: the states at start, no channel changed
        Iolog.add(false, event(0, inputStates));
        Iolog.add(true, event(0, outputStates));
        started = true;
    }

    // ======================= registry =======================

    /** Re-reads the registry file and the 1-wire list when their system properties change. */
    private static synchronized void loadSettings() {
        String path = System.getProperty("jnior.registry");
        if (!Objects.equals(path, registryPath)) {
            registryPath = path;
            REGISTRY.clear();
            if (path != null && Files.exists(Paths.get(path))) {
                try {
                    for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
                        int eq = line.indexOf('=');
                        if (eq > 0 && !line.trim().startsWith("#"))
                            put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                    }
                } catch (IOException ex) {
                    syslog("registry: cannot read " + path + ": " + ex);
                }
            }
            externalsSetting = null;
            if (started)
                updateInputs();
        }
        String externals = System.getProperty("jnior.externals");
        if (externals != null && !externals.equals(externalsSetting)) {
            externalsSetting = externals;
            loadExternals(externals);
        }
    }

    private static void put(String key, String value) {
        if (value == null || value.isEmpty())
            REGISTRY.remove(key.toLowerCase());
        else
            REGISTRY.put(key.toLowerCase(), new String[] {key, value});
    }

    private static void save() {
        if (registryPath == null)
            return;
        StringBuilder sb = new StringBuilder();
        for (String[] kv : REGISTRY.values())
            sb.append(kv[0]).append(" = ").append(kv[1]).append('\n');
        try {
            Files.write(Paths.get(registryPath), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            syslog("registry: cannot write " + registryPath + ": " + ex);
        }
    }

    public static synchronized String getRegistryString(String key, String defaultValue) {
        loadSettings();
        String[] kv = REGISTRY.get(key.toLowerCase());
        return kv == null ? defaultValue : kv[1];
    }

    /** Sets a key (an empty or null value removes it), writes the registry file back. */
    public static synchronized boolean setRegistryString(String key, String value) {
        loadSettings();
        put(key, value);
        save();
        if (INVERSION_KEY.matcher(key.toLowerCase()).matches())
            updateInputs();
        return true;
    }

    public static boolean setSystemKey(String key, String value) {
        return setRegistryString(key, value);
    }

    /** The key's value split on commas and trimmed; null when the key is absent. */
    public static String[] getRegistryKey(String key) {
        String value = getRegistryString(key, null);
        if (value == null)
            return null;
        String[] parts = value.split(",", -1);
        for (int i = 0; i < parts.length; i++)
            parts[i] = parts[i].trim();
        return parts;
    }

    /** Names of the direct children (keys and folders) of a folder; the last part may hold * and ? wildcards. */
    public static synchronized String[] getRegistryList(String folder) {
        loadSettings();
        String f = folder.toLowerCase();
        while (f.endsWith("/"))
            f = f.substring(0, f.length() - 1);
        Pattern pattern = null;
        int slash = f.lastIndexOf('/');
        if (f.indexOf('*') >= 0 || f.indexOf('?') >= 0) {
            pattern = Pattern.compile(f.substring(slash + 1).replace(".", "\\.").replace("*", ".*").replace("?", "."));
            f = slash < 0 ? "" : f.substring(0, slash);
        }
        String prefix = f.isEmpty() ? "" : f + "/";
        List<String> names = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (Map.Entry<String, String[]> e : REGISTRY.entrySet()) {
            if (!e.getKey().startsWith(prefix))
                continue;
            String rest = e.getValue()[0].substring(prefix.length());
            int end = rest.indexOf('/');
            String name = end < 0 ? rest : rest.substring(0, end);
            if (name.isEmpty() || seen.contains(name.toLowerCase()))
                continue;
            if (pattern != null && !pattern.matcher(name.toLowerCase()).matches())
                continue;
            seen.add(name.toLowerCase());
            names.add(name);
        }
        return names.toArray(new String[0]);
    }

    // ======================= system =======================

    public static void syslog(String message) {
        // This stub only prints to standard error, whereas a real JNIOR appends the message to its
        // system log.
        System.err.println("[syslog] " + message);
    }

    public static void syslog(String message, int level, int source) {
        System.err.println("[syslog " + level + "] " + message);
    }

    /** Appends a line to the named log file. */
    public static void logfile(String fileName, String message) {
        try {
            Files.write(Paths.get(fileName), (message + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ex) {
            syslog("logfile " + fileName + ": " + ex);
        }
    }

    public static long uptimeMillis() {
        return System.currentTimeMillis() - START_TIME;
    }

    /**
     * This stub always returns the same number, whereas a real JNIOR reports its own serial
     * number.
     */
    public static int getSerialNumber() {
        return SERIAL_NUMBER;
    }

    /** CRC-16/MODBUS (reflected polynomial 0xA001). */
    public static int CRC16(byte[] data, int offset, int length, int init) {
        int crc = init & 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xFF;
            for (int b = 0; b < 8; b++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return crc;
    }

    // ======================= digital I/O =======================

    /** TEST HOOK: sets the physical (wired) state of digital input channel0 (0-based). */
    public static synchronized void setPhysicalInput(int channel0, boolean on) {
        physicalInputs = on ? physicalInputs | (1 << channel0) : physicalInputs & ~(1 << channel0);
        updateInputs();
    }

    private static int inversionMask() {
        int mask = 0;
        for (int i = 0; i < INPUTS; i++)
            if (Boolean.parseBoolean(getRegistryString("io/inputs/din" + (i + 1) + "/inversion", "false").trim()))
                mask |= 1 << i;
        return mask;
    }

    private static synchronized void updateInputs() {
        int states = physicalInputs ^ inversionMask();
        int changed = states ^ inputStates;
        if (changed == 0)
            return;
        long now = System.currentTimeMillis();
        for (int i = 0; i < INPUTS; i++) {
            if ((changed & (1 << i)) == 0)
                continue;
            boolean on = (states & (1 << i)) != 0;
            meter(i, on, now);
            if (on) {
                COUNTERS[i]++;
                latchedInputs |= 1 << i;
            }
        }
        inputStates = states;
        Iolog.add(false, event(changed, states));
    }

    private static void meter(int index, boolean on, long now) {
        if (on)
            ON_SINCE[index] = now;
        else
            METER_TOTAL[index] += now - ON_SINCE[index];
    }

    private static IoEvent event(int mask, int states) {
        IoEvent e = new IoEvent();
        e.timestamp = System.currentTimeMillis();
        e.mask = mask;
        e.states = states;
        return e;
    }

    /** Bit 0 = input 1. */
    public static synchronized int getInputStates() {
        loadSettings();
        return inputStates;
    }

    /** Bit 0 = relay output 1. */
    public static synchronized int getOutputStates() {
        return outputStates;
    }

    public static synchronized void setOutputStates(int states, int mask) throws IOException {
        mask &= (1 << OUTPUTS) - 1;
        int next = (outputStates & ~mask) | (states & mask);
        int changed = next ^ outputStates;
        if (changed == 0)
            return;
        long now = System.currentTimeMillis();
        for (int i = 0; i < OUTPUTS; i++)
            if ((changed & (1 << i)) != 0)
                meter(INPUTS + i, (next & (1 << i)) != 0, now);
        outputStates = next;
        Iolog.add(true, event(changed, next));
    }

    public static void setOutputRelay(int channel0, boolean on) throws IOException {
        if (channel0 < 0 || channel0 >= OUTPUTS)
            throw new IOException("no relay output " + (channel0 + 1));
        setOutputStates(on ? 1 << channel0 : 0, 1 << channel0);
    }

    /** Sets the masked outputs now and puts them back as they were after the given milliseconds. */
    public static synchronized void setOutputPulsed(int states, int mask, int millis) throws IOException {
        final int before = outputStates;
        final int m = mask;
        setOutputStates(states, mask);
        PULSE_TIMER.schedule(new TimerTask() {
            public void run() {
                try {
                    setOutputStates(before, m);
                } catch (IOException ex) {
                    syslog("pulse: " + ex);
                }
            }
        }, Math.max(0, millis));
    }

    public static synchronized long getInputCounter(int channel0) {
        return COUNTERS[channel0];
    }

    public static synchronized void setInputCounter(int channel0, long value) {
        COUNTERS[channel0] = value;
    }

    /** Milliseconds the channel has been on: inputs 0..7, relay outputs from 8. */
    public static synchronized long getUsageMeter(int index) {
        boolean on = index < INPUTS ? (inputStates & (1 << index)) != 0 : (outputStates & (1 << (index - INPUTS))) != 0;
        return METER_TOTAL[index] + (on ? System.currentTimeMillis() - ON_SINCE[index] : 0);
    }

    public static synchronized void resetUsageMeter(int index) {
        METER_TOTAL[index] = 0;
        ON_SINCE[index] = System.currentTimeMillis();
    }

    public static synchronized void resetLatchedInput(int channel0) {
        latchedInputs &= ~(1 << channel0);
    }

    // ======================= 1-wire bus =======================

    // Each module named in jnior.externals gets the address ((position << 8) | type code). Its block
    // starts as 16 zero bytes (4 for a control panel FA: switches and LEDs, 2 bytes each). The
    // registry keys externals/$present and externals/deviceorder/type<code>_<n> list them, as on the device.
    private static void loadExternals(String setting) {
        DEVICES.clear();
        for (String key : getRegistryList("externals/deviceorder"))
            put("externals/deviceorder/" + key, null);
        StringBuilder present = new StringBuilder();
        Map<String, Integer> perType = new LinkedHashMap<>();
        int position = 0;
        for (String code : setting.split(",")) {
            code = code.trim().toUpperCase();
            if (code.isEmpty())
                continue;
            long address = ((long) ++position << 8) | Integer.parseInt(code, 16);
            DEVICES.put(address, new byte["FA".equals(code) ? 4 : 16]);
            String addressString = String.format("%016X", address);
            present.append(present.length() > 0 ? "," : "").append(addressString);
            int n = perType.merge(code, 1, Integer::sum);
            put("externals/deviceorder/type" + code + "_" + n, addressString);
        }
        put("externals/$present", present.toString());
    }

    public static synchronized long[] getExternalDeviceList() throws IOException {
        loadSettings();
        long[] list = new long[DEVICES.size()];
        int i = 0;
        for (long address : DEVICES.keySet())
            list[i++] = address;
        return list;
    }

    /** A control panel (FA) alarms while it holds a switch press not yet acknowledged; other modules never alarm. */
    public static synchronized long[] getAlarmingDeviceList() {
        return DEVICES.entrySet().stream()
                .filter(e -> (e.getKey() & 0xFF) == 0xFA && e.getValue().length == 4 && ArrayUtils.getShort(e.getValue(), 0) != 0)
                .mapToLong(Map.Entry::getKey).toArray();
    }

    /** TEST HOOK: the last block written to the device at address (for a control panel, its command block). */
    public static synchronized byte[] getLastWrittenBlock(long address) {
        byte[] block = WRITTEN.get(address);
        return block == null ? null : block.clone();
    }

    public static synchronized byte[] readDeviceBlock(long address) throws IOException {
        loadSettings();
        byte[] block = DEVICES.get(address);
        if (block == null)
            throw new IOException("1-wire device not found: " + String.format("%016X", address));
        return block.clone();
    }

    /** Keeps the written block; a control panel (FA) command block acknowledges switches and sets LEDs. */
    public static synchronized void writeDeviceBlock(long address, byte[] data) throws IOException {
        loadSettings();
        byte[] block = DEVICES.get(address);
        if (block == null)
            throw new IOException("1-wire device not found: " + String.format("%016X", address));
        WRITTEN.put(address, data.clone());
        if ((address & 0xFF) == 0xFA && data.length >= 8 && block.length == 4) {
            int switches = ArrayUtils.getShort(block, 0) & ~ArrayUtils.getShort(data, 6);
            int select = ArrayUtils.getShort(data, 0);
            int leds = (ArrayUtils.getShort(block, 2) & ~select) | (ArrayUtils.getShort(data, 2) & select);
            ArrayUtils.setShort(block, 0, (short) switches);
            ArrayUtils.setShort(block, 2, (short) leds);
        } else {
            DEVICES.put(address, data.clone());
        }
    }
}
