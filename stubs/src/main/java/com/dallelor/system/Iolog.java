// Stand-in for the JNIOR device's (JANOS runtime) I/O log: JANOS appends an IoEvent for every change
// of the digital inputs or relay outputs; an Iolog reads the log as it was at its last refresh().
package com.dallelor.system;

import java.util.ArrayList;
import java.util.List;

public class Iolog {

    private static final int MAX_EVENTS = 1000;
    private static final List<IoEvent> INPUT_LOG = new ArrayList<>();
    private static final List<IoEvent> OUTPUT_LOG = new ArrayList<>();

    private IoEvent[] _inputs;   // oldest first
    private IoEvent[] _outputs;

    static synchronized void add(boolean output, IoEvent event) {
        List<IoEvent> log = output ? OUTPUT_LOG : INPUT_LOG;
        log.add(event);
        if (log.size() > MAX_EVENTS)
            log.remove(0);
    }

    public Iolog() {
        JANOS.getOutputStates(); // the device is up: its boot entries are in the log
        refresh();
    }

    public void refresh() {
        synchronized (Iolog.class) {
            _inputs = INPUT_LOG.toArray(new IoEvent[0]);
            _outputs = OUTPUT_LOG.toArray(new IoEvent[0]);
        }
    }

    /** The newest n input events, newest first. */
    public IoEvent[] getInputEvents(int n) {
        return newest(_inputs, n);
    }

    /** The newest n output events, newest first. */
    public IoEvent[] getOutputEvents(int n) {
        return newest(_outputs, n);
    }

    /** Times of the newest n transitions of input channel0: edge 0 = to low, 1 = to high, 2 = either. */
    public long[] getInputTransitions(int channel0, int edge, int n) {
        return transitions(_inputs, channel0, edge, n);
    }

    /** Times of the newest n transitions of relay output channel0, edges as for inputs. */
    public long[] getOutputTransitions(int channel0, int edge, int n) {
        return transitions(_outputs, channel0, edge, n);
    }

    private static long[] transitions(IoEvent[] log, int channel0, int edge, int n) {
        List<Long> times = new ArrayList<>();
        for (int i = log.length - 1; i >= 0 && times.size() < n; i--) {
            IoEvent e = log[i];
            int bit = 1 << channel0;
            if ((e.mask & bit) == 0)
                continue;
            int state = (e.states & bit) != 0 ? 1 : 0;
            if (edge == 2 || edge == state)
                times.add(e.timestamp);
        }
        long[] result = new long[times.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = times.get(i);
        return result;
    }

    private static IoEvent[] newest(IoEvent[] log, int n) {
        IoEvent[] result = new IoEvent[Math.max(0, Math.min(n, log.length))];
        for (int i = 0; i < result.length; i++)
            result[i] = log[log.length - 1 - i];
        return result;
    }
}
