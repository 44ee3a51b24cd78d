/*
 * Watches one configured digital input and drives one configured relay from it. On an IO event, a
 * falling input records a deadline delay-seconds in the future. A rising input clears that
 * deadline and calls setOutputRelay with true at once. A separate thread started by start() checks
 * the deadline about once a second, and when it has passed calls setOutputRelay with false. The
 * volatile deadline field is the only state the event thread and the timer thread share, and 0
 * means nothing is pending. Without a call to start(), a falling input records a deadline that
 * nothing ever acts on.
 */
package com.dallelor.modbushttppost;

import com.dallelor.janoslib.internalio.IoEventListener;
import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.system.IoEvent;
import com.dallelor.system.JANOS;

import java.io.IOException;
import java.util.Date;

class BatteryMonitor implements IoEventListener, Runnable {
    private Thread _thread = null;
    /**
     * Epoch milliseconds at which the relay should be switched, or 0 when no switch is pending.
     */
    private volatile long _openBatteryOutputTime = 0;

    @Override
    public void processIoEvent(Object sender, IoEvent ioEvent) {
        int batteryInput = Config.getBatteryInput();
        System.out.println("batteryInput: " + batteryInput);
        // A battery input of −1 turns the monitor off; every event is then ignored.
        if (-1 != batteryInput) {
            // Input numbers are 1-based, while bits in the mask and states words are 0-based. For
            // example, input 3 maps to bit 2, the value 0b100. Events that did not change this
            // input are ignored.
            boolean batteryInputChanged = 1 == (ioEvent.mask >> (batteryInput - 1) & 0x01);
            System.out.println("batteryInputChanged: " + batteryInputChanged);
            if (batteryInputChanged) {
                int batteryInputState = (ioEvent.states >> (batteryInput - 1) & 0x01);
                System.out.println("batteryInputChanged: " + batteryInputChanged);
                if (0 == batteryInputState) {
                    // battery input went off, schedule the output to open after the delay
                    int batteryOutput = Config.getBatteryOutput();
                    int delayInSeconds = Config.getBatteryOutputDelaySeconds();
                    System.out.println("delayInSeconds: " + delayInSeconds);
                    // The delay is converted to milliseconds. For example, 60 seconds gives now +
                    // 60000. A later falling event replaces the deadline rather than keeping the
                    // earlier one.
                    _openBatteryOutputTime = System.currentTimeMillis() + (delayInSeconds * 1000);
                    System.out.println("_openBatteryOutputTime: " + new Date(_openBatteryOutputTime));

                    AppLog.info("Battery monitor has triggered and will open output " + batteryOutput + " at " + new Date(_openBatteryOutputTime));
                } else {
                    // battery input is back on, cancel the pending open and close the output
                    _openBatteryOutputTime = 0;
                    int batteryOutput = Config.getBatteryOutput();
                    AppLog.info("Battery monitor reset.  closing output " + batteryOutput);
                    try {
                        // Relay numbers are 1-based in configuration but 0-based in this call.
                        // Here the relay is set with true, the opposite of the false used when the
                        // timer fires.
                        JANOS.setOutputRelay(batteryOutput - 1, true);
                    } catch (IOException ex) {
                        AppLog.error("error opening battery output", ex);
                    }
                }
            }
        }
    }

    public void start() {
        if (null == _thread) {
            _thread = new Thread(this);
            _thread.setName("battery-monitor");
            _thread.start();
        }
    }

    @Override
    public void run() {

        while (true) {
            try {
                // The thread has no exit path; an interruption only shortens one sleep.
                Thread.sleep(1000);
            } catch (InterruptedException ex) {

            }

            long openBatteryOutputTime = _openBatteryOutputTime; // one read: the event thread may cancel it meanwhile
            if (0 != openBatteryOutputTime) {
                long timeRemaining = openBatteryOutputTime - System.currentTimeMillis();
                System.out.println("timeRemaining to open battery output: " + timeRemaining);
                // The deadline is compared strictly and checked only once per one-second sleep, so
                // the switch can happen up to about a second late.
                if (openBatteryOutputTime < System.currentTimeMillis()) {
                    // Clearing the deadline before switching makes each scheduled switch fire only
                    // once.
                    _openBatteryOutputTime = 0;
                    int batteryOutput = Config.getBatteryOutput();
                    AppLog.info("Battery monitor is opening output " + batteryOutput);

                    try {
                        JANOS.setOutputRelay(batteryOutput - 1, false);
                    } catch (IOException ex) {
                        AppLog.error("error opening battery output", ex);
                    }
                }
            }
        }
    }
}
