/*
 * Callbacks for switch activity detected by the control panel's polling thread.
 */
package com.dallelor.janoslib.externalio.controlpanel;

public interface ControlPanelListener
{
    public boolean switchesPressed (Object source, int mask);
    public boolean switchPressed (Object source, int switchId, int count);
}
