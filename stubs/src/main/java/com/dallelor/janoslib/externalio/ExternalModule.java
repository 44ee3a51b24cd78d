// Stand-in for the maker's JANOS library: a 1-wire expansion module found on the device's bus
// (JANOS.getExternalDeviceList; an address ends in the module's type code). Its channel values live in
// the module's device block (JANOS.readDeviceBlock / writeDeviceBlock), one 8-byte big-endian double per
// channel: the inputs first, then the outputs. set/fade change an output when commit() writes the block;
// a fade steps the value to its target over the given milliseconds, as the module does.
package com.dallelor.janoslib.externalio;

import com.dallelor.system.JANOS;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public abstract class ExternalModule {
    private static final int FADE_STEP_MILLIS = 50;

    public final long Address;
    public final String AddressString;
    public long LastReadTime;

    private final int _inputs;
    private final double[] _values;
    private final double[] _pending;
    private final int[] _fadeMillis;

    protected ExternalModule(long address, int inputs, int outputs) {
        Address = address;
        AddressString = String.format("%016X", address);
        _inputs = inputs;
        _values = new double[inputs + outputs];
        _pending = new double[inputs + outputs];
        _fadeMillis = new int[inputs + outputs];
        Arrays.fill(_pending, Double.NaN);
    }

    /** The address of the index-th (0-based) module of this type code on the bus, 0 when there is none. */
    protected static long findAddress(int typeCode, int index) throws IOException {
        int n = 0;
        for (long address : JANOS.getExternalDeviceList()) {
            if ((address & 0xFF) == typeCode && n++ == index) {
                return address;
            }
        }
        return 0;
    }

    /** The stand-in's blocks answer at once. */
    public long getMinReadInterval() {
        return 0;
    }

    public void read() throws IOException {
        byte[] block = JANOS.readDeviceBlock(Address);
        for (int i = 0; i < _values.length; i++) {
            _values[i] = block.length >= 8 * (i + 1) ? ByteBuffer.wrap(block, 8 * i, 8).getDouble() : 0;
        }
        LastReadTime = System.currentTimeMillis();
    }

    /** A field named <name>in_<k> or <name>out_<k> (or <name>_<k> for a module with outputs only). */
    public Object get(String field) throws IOException {
        String name = field.toLowerCase();
        int k = Integer.parseInt(name.substring(name.lastIndexOf('_') + 1));
        boolean input = name.endsWith("in_" + k);
        int index = input ? k - 1 : _inputs + k - 1;
        if (k < 1 || (input ? k > _inputs : index >= _values.length)) {
            throw new IOException("no field " + field + " on module " + AddressString);
        }
        return toField(name, _values[index]);
    }

    /** The value of a channel as the named field gives it (the module's unit unless overridden). */
    protected double toField(String name, double value) {
        return value;
    }

    /** Output channel0 (0-based) goes to value at the next commit, over fadeMillis. */
    protected void setOutput(int channel0, double value, int fadeMillis) {
        _pending[_inputs + channel0] = value;
        _fadeMillis[_inputs + channel0] = fadeMillis;
    }

    public void commit() throws IOException {
        read();
        final double[] start = _values.clone();
        final double[] target = _values.clone();
        final int[] fade = new int[_values.length];
        int longest = 0;
        for (int i = 0; i < _values.length; i++) {
            if (!Double.isNaN(_pending[i])) {
                target[i] = _pending[i];
                fade[i] = _fadeMillis[i];
                longest = Math.max(longest, fade[i]);
            }
        }
        Arrays.fill(_pending, Double.NaN);
        writeStep(start, target, fade, 0);
        if (0 < longest) {
            final long begin = System.currentTimeMillis();
            final int duration = longest;
            Thread fader = new Thread(() -> {
                long elapsed;
                do {
                    try {
                        Thread.sleep(FADE_STEP_MILLIS);
                    } catch (InterruptedException ex) {
                        return;
                    }
                    elapsed = System.currentTimeMillis() - begin;
                    try {
                        writeStep(start, target, fade, elapsed);
                    } catch (IOException ex) {
                        JANOS.syslog("fade on " + AddressString + ": " + ex);
                        return;
                    }
                } while (elapsed < duration);
            }, "fade " + AddressString);
            fader.setDaemon(true);
            fader.start();
        }
    }

    /** Writes the block as it stands elapsed milliseconds into the fades: the other channels keep their values. */
    private void writeStep(double[] start, double[] target, int[] fade, long elapsed) throws IOException {
        synchronized (ExternalModule.class) {
            byte[] old = JANOS.readDeviceBlock(Address);
            ByteBuffer block = ByteBuffer.allocate(Math.max(old.length, 8 * _values.length));
            block.put(old);
            for (int i = 0; i < _values.length; i++) {
                if (start[i] != target[i] || 0 != fade[i]) {
                    double share = 0 == fade[i] ? 1 : Math.min(1, elapsed / (double) fade[i]);
                    block.putDouble(8 * i, start[i] + (target[i] - start[i]) * share);
                }
            }
            JANOS.writeDeviceBlock(Address, block.array());
        }
    }
}
