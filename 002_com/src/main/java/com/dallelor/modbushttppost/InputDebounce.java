/*
 * A one-shot timer, armed when a digital input changes, rechecks that input once its configured
 * debounce period has passed. It compares the live input bit with the state recorded when the
 * timer was created. If the input has changed since then, it posts an input event for that channel
 * alone on a new thread.
 */
package com.dallelor.modbushttppost;

import com.dallelor.janoslib.timers.OneShotTask;
import com.dallelor.system.IoEvent;
import com.dallelor.system.JANOS;

public class InputDebounce extends OneShotTask {

    private final int _channel;
    private final int _currentState;

    public InputDebounce(int channel, int currentState) {
        // The timer's delay is the debounce time configured for this 1-based channel.
        super("Input " + channel + " debounce timer", Config.getDebounceForInput(channel));

        _channel = channel;
        _currentState = currentState;
    }

    @Override
    public void run() {
        PostDigitalInputs.DIGITAL_INPUTS_LOG.debug(super.getName() + " expired");

        // Channels are 1-based, so channel 3 reads bit 2 of the input state word.
        int inputState = ((JANOS.getInputStates() >> (_channel - 1)) & 0x01);

        if (_currentState != inputState) {
            PostDigitalInputs.DIGITAL_INPUTS_LOG.debug(super.getName() + " now " + inputState + ".  report!");

            new Thread(new Runnable() {
                @Override
                public void run() {
                    IoEvent ioEvent = new IoEvent();
                    ioEvent.timestamp = System.currentTimeMillis();
                    // The mask flags only this channel. For example, channel 3 gives 1 << 2 = 4.
                    ioEvent.mask = (1 << (_channel - 1));
                    ioEvent.states = JANOS.getInputStates();

                    PostDigitalInputs postDigitalInputs = new PostDigitalInputs();
                    postDigitalInputs.buildData(ioEvent);
                }
            }).start();

        } else {
            PostDigitalInputs.DIGITAL_INPUTS_LOG.debug(super.getName() + " has not changed.");
        }
    }

}
