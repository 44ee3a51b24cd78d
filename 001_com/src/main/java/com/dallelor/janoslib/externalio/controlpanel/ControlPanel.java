/*
 * Drives one or more external control panels found on the external device list by the low byte
 * 0xfa of their address, each addressed as 12 switch and LED channels. A lazily created single
 * instance scans for panels when it is built. Commands fill a shared 20-byte block at fixed
 * offsets and write it to one panel or to each panel in turn, always while holding _oneWireLock.
 * Channels and switches are numbered across panels in 12-bit slices of an int mask, so panel index
 * i uses bits i*12 to i*12+11. A daemon thread started by monitorSwitches polls the panels,
 * reports switch presses to registered listeners, acknowledges them, and re-sends the remembered
 * steady and flashing LED masks when the LEDs read back differ from the expected state.
 */
package com.dallelor.janoslib.externalio.controlpanel;

import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.system.ArrayUtils;
import com.dallelor.system.JANOS;

import java.io.IOException;
import java.util.ArrayList;

public class ControlPanel implements Runnable
{
    /**
     * Set only by getInstance, on its first call.
     */
    private static ControlPanel                     INSTANCE = null;
    
    /**
     * The first call builds the instance, and its constructor scans the device list, so that call
     * pays for panel enumeration; later calls return the same object without rescanning.
     */
    public static final ControlPanel getInstance()
    {
        if (null == INSTANCE)
        {
            INSTANCE = new ControlPanel();
        }
        return INSTANCE;
    }

    /**
     * Stays null until monitorSwitches starts a thread with at least one panel present; once set,
     * it stops monitorSwitches from starting a second thread.
     */
    private             Thread                      _thd = null;
    /**
     * Milliseconds to sleep between polling passes; run reads this field on every pass, so
     * monitorSwitches(rate) also changes the pace of a thread that is already running.
     */
    private             int                         _monitorRate = 250;

    /**
     * Called in list order from the monitor thread; addListener keeps equal entries from being
     * added twice.
     */
    private             ArrayList<ControlPanelListener> _listeners = new ArrayList<>();

    /**
     * Byte offsets into the block written to a panel; short fields are spaced two bytes apart,
     * e.g. LED select at 0-1 and LED state at 2-3, while flash rate and flash count are single
     * bytes at 4 and 5.
     */
    private static final byte                       LED_SELECT_MASK_POS = 0 + 0;
    private static final byte                       LED_STATE_POS = 2 + 0;
    private static final byte                       FLASH_RATE_POS = 4 + 0;
    private static final byte                       FLASH_COUNT_POS = 5 + 0;
    private static final byte                       SWITCH_ACK_POS = 6 + 0;
    private static final byte                       SWITCH_RESET_POS = 8 + 0;
    /**
     * Command byte and its one-byte parameter (brightness, volume or sound id); NO_COMMAND is 0,
     * so a zero-filled block has NO_COMMAND in this byte.
     */
    private static final byte                       COMMAND_POS = 10;
    private static final byte                       COMMAND_PARAMETER_POS = COMMAND_POS + 1;
    /**
     * Alarm tone fields, filled only by soundAlarm.
     */
    private static final byte                       TONE_FREQUENCY_POS = 12;
    private static final byte                       TONE_COUNT_POS = 13;
    private static final byte                       TONE_LENGTH_POS = 14;
    private static final byte                       PERIOD_POS = 16;
    private static final byte                       ALARM_DURATION_POS = 18;
    
    private static final byte                       BLOCK_SIZE = 20;
    
    
    /**
     * Reused for every write and guarded by _oneWireLock; each writer zeroes the bytes it does not
     * set, over a range it chooses, before writing.
     */
    private final byte []                           _writeBlock = new byte[BLOCK_SIZE];
    /**
     * Per-switch count of consecutive reads that saw the switch down, indexed 0 to 11 by local
     * switch and reset to 0 once reported; the same 12 counters serve every panel.
     */
    private             int []                      _switchPresses = new int[12];
    /**
     * Last LED word read from a panel; with several panels it holds the most recently polled one.
     */
    private             int                         _leds = 0;
    /**
     * Expected LED state that the monitor compares reads against; setLEDs and flashLEDs update its
     * bits for the channels they select.
     */
    private             int                         _ledsMask = 0;
    /**
     * When false the monitor skips the LED comparison; setLEDs and flashLEDs lower it only while
     * they write and update the masks.
     */
    private             boolean                     _checkLeds = true;
    /**
     * Channels last set steadily on, or flashing continuously at the slow, medium or fast rate;
     * these four masks are what the monitor re-sends when the LEDs read back differ.
     */
    private             int                         _onMask = 0;
    private             int                         _slowFlashMask = 0;
    private             int                         _medFlashMask = 0;
    private             int                         _fastFlashMask = 0;
    /**
     * Channels given a counted flash, which the panel ends on its own; the monitor drops each bit
     * once that LED reads back unlit.
     */
    private             int                         _ignoreMask = 0;
    /**
     * Number of entries in _panels; every command method throws a RuntimeException while it is 0.
     */
    private             int                         _panelCount = 0;
    private             long []                     _panels = null;
    /**
     * Serializes all device reads and writes and all use of _writeBlock between the monitor thread
     * and callers; Java monitors are reentrant, so run can call setLEDs, flashLEDs and
     * acknowledgeSwitches while already holding it.
     */
    private             final Object                _oneWireLock = new Object ();
    
    //LED states
    public static final byte                        LED_OFF = -1;
    /**
     * Used as a flash rate: LED_OFF turns the selected LEDs off and clears them from every
     * tracking mask, LED_ON lights them steadily and adds them to _onMask.
     */
    public static final byte                        LED_ON = 0;

    //Flash rates
    public static final byte                        FLASH_SLOW = 1;
    /**
     * Together with LED_OFF at -1 these bound the rates flashLEDs accepts, -1 through 3.
     */
    public static final byte                        FLASH_MEDIUM = 2;
    public static final byte                        FLASH_FAST = 3;
    
    //Flash Counts
    public static final byte                        FLASH_CONTINUOUS = 0;
    

    //Panel Commands
    public static final byte                        NO_COMMAND              = 0;
    /**
     * Written to the command byte; every panel-wide command zeroes the rest of the block around
     * it.
     */
    public static final byte                        RESET                   = 1;
    public static final byte                        SET_PANEL_BRIGHTNESS    = 2;
    public static final byte                        PLAY_SOUND              = 3;
    public static final byte                        SET_AUDIO_VOLUME        = 4;
    public static final byte                        SOUND_ALARM             = 5;
    public static final byte                        SILENCE_ALARM           = 6;
    

    
    /**
     * Returns the field itself, which each enumeratePanels call replaces with a new array.
     */
    public long [] getPanels()
    {
        return _panels;
    }
    
    public int getPanelCount()
    {
        return _panelCount;
    }

    /**
     * Makes two passes over the device list: the first counts addresses whose low byte is 0xfa so
     * _panels can be sized exactly, the second copies them in list order. For example, low bytes
     * 0xfa, 0x28, 0xfa give a two-entry array holding the first and third addresses. Returns this
     * so calls can be chained.
     */
    public ControlPanel enumeratePanels ()
    {
        try
        {
            // Reset before the device list call, so if that call throws the count stays 0 and
            // _panels keeps its previous array.
            _panelCount = 0;
            JANOS.uptimeMillis();
            long [] addresses = JANOS.getExternalDeviceList();
            for (int i = 0; i < addresses.length; ++i)
            {
                if ((addresses[i] & 0xff) == 0xfa)
                {
                    ++_panelCount;
                }
            }
            _panels = new long[_panelCount];
            // Reused as the fill index; it ends equal to the first-pass count.
            _panelCount = 0;
            for (int i = 0; i < addresses.length; ++i)
            {
                if ((addresses[i] & 0xff) == 0xfa)
                {
                    _panels[_panelCount++] = addresses[i];
                }
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        return this;
    }
    
    /**
     * Scanning here means the instance knows its panels before any command is sent.
     */
    private ControlPanel ()
    {
        enumeratePanels();
    }
    
    /**
     * Formats the address with Long.toHexString; an index at or past the count, or a zero address,
     * throws NullPointerException, while a negative index passes the check and fails on the array
     * access.
     */
    public String getHexAddress (int index)
    {
        if (index < _panelCount && _panels[index] != 0)
        {
            return Long.toHexString(_panels[index]);
        }
        else
        {
            throw new NullPointerException ("Panel does not exist at " + index);
        }
    }
    
    /**
     * ArrayList.contains compares with equals, so a listener equal to one already stored is not
     * added again.
     */
    public void addListener (ControlPanelListener listener)
    {
        System.out.println("ControlPanel.addListener(): " + listener);
        if (!_listeners.contains(listener))
        {
            _listeners.add(listener);
            System.out.println(String.format("%d control panel listeners", _listeners.size()));
        }
    }
    
    /**
     * Removes the first entry equal to listener and does nothing if none matches; the current
     * entries are printed first.
     */
    public void removeListener (ControlPanelListener listener)
    {
        System.out.println("ControlPanel.removeListener(): " + listener);
        for (Object o : _listeners)
        {
            System.out.println("o = " + o);
        }
        _listeners.remove(listener);
        System.out.println(String.format("%d control panel listeners", _listeners.size()));
    }
    
    /**
     * The rate is stored before the start attempt, so it takes effect even when the thread is
     * already running.
     */
    public void monitorSwitches (int rate)
    {
        _monitorRate = rate;
        monitorSwitches ();
    }
    
    /**
     * Starts at most one thread, and only when at least one panel was found; being a daemon, it
     * does not keep the JVM alive on its own.
     */
    public void monitorSwitches ()
    {
        if (0 < _panelCount && _thd == null)
        {
            _thd = new Thread (this, getClass ().getName () + ":" + _monitorRate);
            _thd.setDaemon (true);
            _thd.start ();
        }
    }

    /**
     * 0 until the monitor thread completes its first 4-byte read.
     */
    public int getLeds ()
    {
        return _leds;
    }
    
    /**
     * Loops until an exception escapes the per-panel handling. A pass polls every panel when 10 s
     * have passed since the last poll or when JANOS reports alarming devices, then sleeps
     * _monitorRate ms. A read is used only if it returns exactly 4 bytes: the switch word first,
     * then the LED word.
     */
    @Override
    public void run ()
    {
        try
        {
            int                     mask;
            int                     pendingTallyMask = 0;
            byte []                 readBlock = null;
            // The first timed poll comes 10 s after the thread starts.
            long                    nextPoll = JANOS.uptimeMillis() + 10000;
            boolean                 pollPanel;

            while (true)
            {
                pollPanel = false;

                if (JANOS.uptimeMillis() > nextPoll)
                {
                    pollPanel = true;
                }
                
                else
                {
                    long [] alarmingDevices = null;
                    
                    // Held so the alarming-device query does not interleave with block reads and
                    // writes.
                    synchronized (_oneWireLock)
                    {
                        alarmingDevices = JANOS.getAlarmingDeviceList ();
                    }

                    if (alarmingDevices != null && alarmingDevices.length != 0)
                    {
                        pollPanel = true;
                    }
                }
            
                if (pollPanel)
                {
                    System.out.println(String.format("%d, poll panels", System.currentTimeMillis()));
                    // Rescheduled on alarm-triggered polls as well as timed ones.
                    nextPoll = JANOS.uptimeMillis() + 10000;
                    
                    for (int index = 0; index < _panelCount; ++index)
                    {
                        try
                        {
                            synchronized (_oneWireLock)
                            {
                                readBlock = JANOS.readDeviceBlock(_panels[index]);

                                if (readBlock != null && readBlock.length == 4)
                                {
                                    int switches = ArrayUtils.getShort (readBlock, 0);
                                    _leds = ArrayUtils.getShort(readBlock, 2);

                                    // On a mismatch every remembered mask is re-sent. For example,
                                    // with _onMask and _ledsMask both 0x1 and a read of 0x0,
                                    // setLEDs(0x1, 0x1) relights channel 1.
                                    if (_checkLeds)
                                    {
                                        if (_leds != _ledsMask)
                                        {
                                            int differingMask = _leds ^ _ledsMask;

                                            //LEDs the panel toggles on its own (counted flashes) are expected to differ
                                            if (differingMask == _ignoreMask)
                                            {
                                                //Nothing interesting to do
                                            }

                                            if (_onMask != 0)
                                            {
                                                // Re-sending leaves the four masks as they were:
                                                // setLEDs writes the same bits back into _onMask,
                                                // and flashLEDs with count 0 re-adds its channels to
                                                // the mask of that rate.
                                                setLEDs(_onMask, _onMask);
                                            }
                                            if (_slowFlashMask != 0)
                                            {
                                                flashLEDs(_slowFlashMask, FLASH_SLOW, FLASH_CONTINUOUS);
                                            }
                                            if (_medFlashMask != 0)
                                            {
                                                flashLEDs(_medFlashMask, FLASH_MEDIUM, FLASH_CONTINUOUS);
                                            }
                                            if (_fastFlashMask != 0)
                                            {
                                                flashLEDs(_fastFlashMask, FLASH_FAST, FLASH_CONTINUOUS);
                                            }
                                        }
                                    }

                                    //Drop ignored LEDs that are no longer lit from the ignore mask
                                    boolean changeInIgnore = _ignoreMask != 0 & (_ignoreMask ^ _leds) != 0;

                                    // For example, _ignoreMask 0x6 with _leds 0x4 leaves 0x4,
                                    // dropping channel 2, whose counted flash has ended.
                                    if (changeInIgnore)
                                    {
                                        _ignoreMask &= _leds;
                                    }

                                    // Shifted right once per switch, so bit 0 always holds switch
                                    // i.
                                    int channelMask = switches;
                                    // Runs while any switch is down or a switch already counted
                                    // still waits to be reported.
                                    if (switches != 0 || pendingTallyMask != 0)
                                    {
                                        mask = 1;

                                        for (int i = 0; i < 12; ++i)
                                        {
                                            if ((channelMask & 1) == 1)
                                            {
                                                // A switch is reported on the first read that sees
                                                // it released, with the number of reads it was seen
                                                // down. For example, local switch 3 (i = 2) on panel
                                                // index 1, down on three reads and then up, gives
                                                // switchPressed(this, 15, 3).
                                                ++_switchPresses[i];
                                                pendingTallyMask |= 1 << i;
                                            }
                                            else if (_switchPresses[i] > 0)
                                            {
                                                int listenerCount = _listeners.size();

                                                for (int n = 0; n < listenerCount; ++n)
                                                {
                                                    ControlPanelListener fpl = _listeners.get(n);

                                                    fpl.switchPressed(this, i + 1 + index * 12, _switchPresses[i]);
                                                }

                                                //Clear out this pressed tally, with or without listeners
                                                pendingTallyMask &= ~(mask);
                                                _switchPresses[i] = 0;
                                            }
                                            channelMask >>= 1;
                                            // Keeps the single bit i in step with channelMask, for
                                            // clearing that switch from pendingTallyMask.
                                            mask <<= 1;
                                        }
                                    }
                                    // Listeners receive the raw down-mask moved into its global
                                    // position, e.g. 0x5 on panel index 1 becomes 0x5000; the
                                    // panel is then acknowledged with its local mask. Listener
                                    // return values are not used.
                                    if (switches != 0)
                                    {
                                        int listeners = _listeners.size();

                                        for (int i = 0; i < listeners; ++i)
                                        {
                                            ControlPanelListener fpl = _listeners.get(i);
                                            fpl.switchesPressed(this, switches << (index * 12));
                                        }
                                        acknowledgeSwitches(index, switches);
                                    }

                                    // Because of the decrement, the for loop's increment lands on
                                    // the same panel again with no sleep, so polling stays on it
                                    // until every switch is up and every tally reported.
                                    if (switches != 0 || pendingTallyMask != 0)
                                    {
                                        //Read this panel again while switches are active
                                        --index;
                                    }
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            // A failure on one panel is logged and the loop continues with the
                            // next panel.
                            AppLog.error("Error reading User Control Panel", ex);
                        }
                    }
                }
                try
                {
                    // An interrupt is logged and the loop carries on.
                    Thread.sleep (_monitorRate);
                }
                catch (InterruptedException ex)
                {
                    AppLog.error(null, ex);
                }
            }
        }
        catch (Exception ex)
        {
            // Reached only by exceptions outside the per-panel handling; monitoring then ends.
            AppLog.error("Error reading User Control Panel", ex);
        }
        
        AppLog.info("Done monitoring control panel");
    }
    
    
    /**
     * index is the 0-based panel position and channelMask that panel's local 12-bit switch mask;
     * the block is zeroed apart from SWITCH_ACK_POS. An index outside _panels fails on the array
     * access. Errors are logged and rethrown.
     */
    public void acknowledgeSwitches (int index, int channelMask) throws IOException, Exception
    {
        if (_panelCount == 0)
        {
            throw new RuntimeException ("There are no Control Panels Connected");
        }
        
        try
        {
            synchronized (_oneWireLock)
            {                
                ArrayUtils.arrayFill(_writeBlock, 0, BLOCK_SIZE, (byte) 0);
                ArrayUtils.setShort(_writeBlock, SWITCH_ACK_POS, (short) channelMask);
                JANOS.writeDeviceBlock(_panels[index], _writeBlock);
            }
        }
        catch (Exception ex)
        {
            AppLog.error("Error acknowledging switches", ex);
            throw ex;
        }
    }

    
    /**
     * Each panel is written under its own hold of the lock, so the monitor can run between panels;
     * an exception stops the loop, leaving later panels unsent, and is logged and rethrown.
     */
    public void resetPanels () throws IOException, Exception
    {
        if (_panelCount == 0)
        {
            throw new RuntimeException ("There are no Control Panels Connected");
        }
        
        try
        {
            for (int index = 0; index < _panelCount; ++index)
            {
                synchronized (_oneWireLock)
                {    
                    ArrayUtils.arrayFill(_writeBlock, 0, BLOCK_SIZE, (byte) 0);
                    _writeBlock[COMMAND_POS] = RESET;
                    JANOS.writeDeviceBlock(_panels[index], _writeBlock);
                }
            }
        }
        catch (Exception ex)
        {
            AppLog.error("Error resetting panels", ex);
            throw ex;
        }
    }
    
    
    /**
     * Same per-panel sequence as resetPanels, with brightness in the parameter byte.
     */
    public void setLedBrightness (byte brightness) throws IOException, Exception
    {
        if (_panelCount == 0)
        {
            throw new RuntimeException ("There are no Control Panels Connected");
        }
        
        try
        {
            for (int index = 0; index < _panelCount; ++index)
            {
                synchronized (_oneWireLock)
                {    
                    ArrayUtils.arrayFill(_writeBlock, 0, BLOCK_SIZE, (byte) 0);
                    _writeBlock[COMMAND_POS] = SET_PANEL_BRIGHTNESS;
                    _writeBlock[COMMAND_PARAMETER_POS] = brightness;
                    JANOS.writeDeviceBlock(_panels[index], _writeBlock);
                }
            }
        }
        catch (Exception ex)
        {
            AppLog.error("Error setting LED brightness", ex);
            throw ex;
        }
    }
    
    
    /**
     * Same per-panel sequence as resetPanels, with volume in the parameter byte.
     */
    public void setVolume (byte volume) throws IOException, Exception
    {
        if (_panelCount == 0)
        {
            throw new RuntimeException ("There are no Control Panels Connected");
        }
        
        try
        {
            for (int index = 0; index < _panelCount; ++index)
            {
                synchronized (_oneWireLock)
                {    
                    ArrayUtils.arrayFill(_writeBlock, 0, BLOCK_SIZE, (byte) 0);
                    _writeBlock[COMMAND_POS] = SET_AUDIO_VOLUME;
                    _writeBlock[COMMAND_PARAMETER_POS] = volume;
                    JANOS.writeDeviceBlock(_panels[index], _writeBlock);
                }
            }
        }
        catch (Exception ex)
        {
            AppLog.error("Error setting volume", ex);
            throw ex;
        }
    }
    
    
    /**
     * Channels are 1-based across panels: channel 14 becomes bit 13 (0x2000), which setLEDs maps
     * to local bit 1 of panel index 1. An out-of-range channel raises IllegalArgumentException,
     * which is logged and rethrown like other errors.
     */
    public void setLED (int channel, boolean state) throws IOException, Exception
    {
        if (_panelCount == 0)
        {
            throw new RuntimeException ("There are no Control Panels Connected");
        }
        
        try
        {
            if (channel < 1 || channel > _panelCount * 12)
            {
                throw new IllegalArgumentException("Invalid Channel");
            }

            setLEDs(1 << (channel - 1), state ? 1 << (channel - 1) : 0);
        }
        catch (Exception ex)
        {
            AppLog.error("Error commanding the control panel LED", ex);
            throw ex;
        }
    }

    /**
     * Splits both global masks into 12-bit slices and writes only to panels whose slice selects a
     * channel; state bits outside channelMask have no effect. For example, channelMask 0x3 with
     * stateMask 0x1 lights channel 1, turns channel 2 off, sets bit 0 and clears bit 1 in both
     * _ledsMask and _onMask. The flash masks are not touched.
     */
    public void setLEDs (int channelMask, int stateMask) throws IOException, Exception
    {
        if (_panelCount == 0)
        {
            throw new RuntimeException ("There are no Control Panels Connected");
        }
        
        try
        {
            for (int index = 0; index < _panelCount; ++index)
            {
                // For example, panel index 1 takes global bits 12 to 23.
                int panelChannelMask = (channelMask >> (index * 12)) & 0xfff;

                if (panelChannelMask != 0)
                {
                    int panelStateMask = (stateMask >> (index * 12)) & 0xfff;

                    synchronized (_oneWireLock)
                    {                    
                        ArrayUtils.setShort(_writeBlock, LED_SELECT_MASK_POS, (short) panelChannelMask);
                        ArrayUtils.setShort(_writeBlock, LED_STATE_POS, (short) panelStateMask);
                        // Zeroing from the flash rate onward leaves rate 0 (LED_ON), count 0
                        // (FLASH_CONTINUOUS) and the command byte at NO_COMMAND.
                        ArrayUtils.arrayFill(_writeBlock, FLASH_RATE_POS, BLOCK_SIZE, (byte) 0);
                        _checkLeds = false;
                        JANOS.writeDeviceBlock(_panels[index], _writeBlock);
                        // The masks are updated only after the write returns, so a failed write
                        // leaves them as they were.
                        _ledsMask &= ~panelChannelMask;
                        _ledsMask |= panelStateMask & panelChannelMask;
                        _onMask &= ~panelChannelMask;
                        _onMask |= panelStateMask & panelChannelMask;
                        _checkLeds = true;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            AppLog.error("Error commanding the Control Panel LEDs", ex);
            throw ex;
        }
    }
    
    /**
     * Maps a 1-based channel to its global bit as setLED does and passes rate and count through
     * unchanged.
     */
    public void flashLED (int channel, int flashRate, int flashCount) throws IOException, Exception
    {
        if (_panelCount == 0)
        {
            throw new RuntimeException ("There are no Control Panels Connected");
        }
        
        try
        {
            if (channel < 1 || channel > _panelCount * 12)
            {
                throw new IllegalArgumentException("Invalid Channel");
            }

            flashLEDs(1 << (channel - 1), flashRate, flashCount);
        }
        catch (Exception ex)
        {
            AppLog.error("Error flashing the Control Panel LED", ex);
            throw ex;
        }
    }
    
    /**
     * Uses the same slicing as setLEDs; the rate is checked only for panels whose slice is
     * non-zero, so an out-of-range rate with no selected channels throws nothing.
     */
    public void flashLEDs (int channelMask, int flashRate, int flashCount) throws IOException, Exception
    {
        if (_panelCount == 0)
        {
            throw new RuntimeException ("There are no Control Panels Connected");
        }
        
        try
        {
            for (int index = 0; index < _panelCount; ++index)
            {
                int panelChannelMask = (channelMask >> (index * 12)) & 0xfff;

                if (panelChannelMask != 0)
                {
                    if (flashRate < LED_OFF || flashRate > FLASH_FAST)
                    {
                        throw new IllegalArgumentException("Invalid Flash Rate");
                    }


                    synchronized (_oneWireLock)
                    {                    
                        ArrayUtils.setShort(_writeBlock, LED_SELECT_MASK_POS, (short) panelChannelMask);
                        //A rate of LED_OFF turns the selected LEDs off
                        if (flashRate == LED_OFF)
                        {
                            ArrayUtils.setShort(_writeBlock, LED_STATE_POS, (short) 0);
                        }
                        //If the rate does not equal -1 then we assume it turning on
                        else
                        {
                            ArrayUtils.setShort(_writeBlock, LED_STATE_POS, (short) panelChannelMask);
                        }
                        _writeBlock[FLASH_RATE_POS] = (byte) flashRate;
                        _writeBlock[FLASH_COUNT_POS] = (byte) flashCount;
                        // Zeroes everything after the flash count, including the command byte.
                        ArrayUtils.arrayFill(_writeBlock, FLASH_COUNT_POS + 1, BLOCK_SIZE, (byte) 0);
                        _checkLeds = false;
                        JANOS.writeDeviceBlock(_panels[index], _writeBlock);
                        // Three outcomes: a rate of 0 or more with count 0 marks the channels lit
                        // and adds them to that rate's mask; a rate of 0 or more with a count adds
                        // them only to _ignoreMask; LED_OFF clears them from every mask. For
                        // example, flashLEDs(0x5, FLASH_SLOW, 0) on one panel sets 0x5 in
                        // _ledsMask and _slowFlashMask, while a count of 3 sets it only in
                        // _ignoreMask.
                        boolean flashOn = flashRate >= 0 & flashCount == 0;
                        boolean flashCountedOff = flashRate >= 0 & flashCount != 0;

                        //If we set it to be on or flashing continuously
                        if (flashOn)
                        {
                            _ledsMask |= panelChannelMask;

                            // The range check already limits flashRate to 0 through 3 here, so
                            // every value has a case.
                            switch (flashRate)
                            {
                                //Constantly lit, not really FLASH THAT
                                case LED_ON:
                                {
                                    _onMask |= panelChannelMask;
                                }
                                break;

                                case FLASH_SLOW:
                                {
                                    _slowFlashMask |= panelChannelMask;
                                }
                                break;

                                case FLASH_MEDIUM:
                                {
                                    _medFlashMask |= panelChannelMask;
                                }
                                break;

                                case FLASH_FAST:
                                {
                                    _fastFlashMask |= panelChannelMask;
                                }
                                break;
                            }

                        }

                        //If light were told to flash a certain amount of times
                        //the panel turns it off on its own, so ignore that change
                        else if (flashCountedOff)
                        {
                            _ignoreMask |= panelChannelMask;
                        }
                        else
                        {
                            _ledsMask &= ~panelChannelMask;
                            _onMask &= ~panelChannelMask;
                            _slowFlashMask &= ~panelChannelMask;
                            _medFlashMask &= ~panelChannelMask;
                            _fastFlashMask &= ~panelChannelMask;
                        }
                        _checkLeds = true;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            AppLog.error("Error flashing the Control Panel LEDs", ex);
            throw ex;
        }
    }
    
    
    /**
     * Sound, alarm and silence commands go only to the first panel, _panels[0].
     */
    public void playSound (byte soundId) throws IOException, Exception
    {
        if (_panelCount == 0)
        {
            throw new RuntimeException ("There are no Control Panels Connected");
        }
        
        try
        {
            synchronized (_oneWireLock)
            {                  
                ArrayUtils.arrayFill(_writeBlock, 0, COMMAND_POS,(byte) 0);
                _writeBlock[COMMAND_POS] = PLAY_SOUND;
                _writeBlock[COMMAND_PARAMETER_POS] = soundId;
                JANOS.writeDeviceBlock(_panels[0], _writeBlock);
            }
        }
        catch (Exception ex)
        {
            AppLog.error("Error playing control panel sound", ex);
            throw ex;
        }
    }
    
    /**
     * The three short fields go at offsets 14, 16 and 18, and volume takes the command parameter
     * byte.
     */
    public void soundAlarm (byte toneFrequency, byte toneCount, short toneLength, short period, short duration, byte volume) throws IOException, Exception
    {
        if (_panelCount == 0)
        {
            throw new RuntimeException ("There are no Control Panels Connected");
        }
        
        try
        {
            synchronized (_oneWireLock)
            {    
                ArrayUtils.arrayFill(_writeBlock, 0, BLOCK_SIZE, (byte) 0);
                _writeBlock[COMMAND_POS] = SOUND_ALARM;
                _writeBlock[COMMAND_PARAMETER_POS] = volume;
                _writeBlock[TONE_FREQUENCY_POS] = toneFrequency;
                _writeBlock[TONE_COUNT_POS] = toneCount;
                ArrayUtils.setShort (_writeBlock, TONE_LENGTH_POS, toneLength);
                ArrayUtils.setShort (_writeBlock, PERIOD_POS, period);
                ArrayUtils.setShort (_writeBlock, ALARM_DURATION_POS, duration);
                JANOS.writeDeviceBlock(_panels[0], _writeBlock);
            }
        }
        catch (Exception ex)
        {
            AppLog.error("Error playing control panel sound", ex);
            throw ex;
        }    
    }
    
    /**
     * Writes a block zeroed apart from the SILENCE_ALARM command byte.
     */
    public void silenceAlarm () throws IOException, Exception
    {
        if (_panelCount == 0)
        {
            throw new RuntimeException ("There are no Control Panels Connected");
        }
        
        try
        {
            synchronized (_oneWireLock)
            {                  
                ArrayUtils.arrayFill(_writeBlock, 0, BLOCK_SIZE, (byte) 0);
                _writeBlock[COMMAND_POS] = SILENCE_ALARM;
                JANOS.writeDeviceBlock(_panels[0], _writeBlock);
            }
        }
        catch (Exception ex)
        {
            AppLog.error("Error playing control panel sound", ex);
            throw ex;
        }
    }
}
