/*
 * Parses one signal profile from the JSON keys Name, SelectedDevice, SelectedDeviceChannel and
 * SelectedDeviceVariable into public fields. Any failure while reading is logged and rethrown as
 * IllegalArgumentException, which SignalConfiguration catches to skip that profile.
 * getDeviceString renders the device reference as type[channel].field.
 */
package com.lanlarex.tasker.signals;

import com.dallelor.janoslib.logger.AppLog;

import java.util.Json;

public class SignalProfile {
	/**
	 * Built-in profiles seeded into SignalProfilesCollection.GLOBAL; both use channel -1 and the
	 * State field.
	 */
	public static final SignalProfile ANY_INPUT = new SignalProfile(new Json("{ \"Name\": \"Any Input\", \"SelectedDevice\": \"DIN\", \"SelectedDeviceChannel\": -1, \"SelectedDeviceVariable\":\"State\" }"));
	public static final SignalProfile ANY_OUTPUT = new SignalProfile(new Json("{ \"Name\": \"Any Output\", \"SelectedDevice\": \"ROUT\", \"SelectedDeviceChannel\": -1, \"SelectedDeviceVariable\":\"State\" }"));
	
	public static enum IO_TYPE { Input, Output };
	
	public String Name;
	public String DeviceType;
	/**
	 * Not read from the JSON, so every profile keeps Input.
	 */
	public IO_TYPE IoType = IO_TYPE.Input;
	public int Channel;
	public String FieldName;
	
	public SignalProfile(Json signalProfileJson) {
		try {			
			System.out.println("Signal Profile Json: " + signalProfileJson);
			
            Name = signalProfileJson.getString("Name");
            // A missing Name is rejected here; SelectedDevice and SelectedDeviceVariable are not
            // checked.
            if( null == Name ) {
                throw new Exception("Missing Name");
            }
            DeviceType = signalProfileJson.getString("SelectedDevice");
            System.out.println("DeviceType: " + DeviceType);
            
            // The channel key must be present; its absence is reported the same way as a missing
            // Name.
            if( !signalProfileJson.containsKey("SelectedDeviceChannel") ) {
                throw new Exception("Missing SelectedDeviceChannel");
            }
            else {
            	Channel = signalProfileJson.getInt("SelectedDeviceChannel");
            }
            
            FieldName = signalProfileJson.getString("SelectedDeviceVariable");
		}
		catch(Exception ex) {
			AppLog.error("error processing signal profile for " + Name + ": " + signalProfileJson, ex);
			// When Name was missing, this message shows null for it.
			throw new IllegalArgumentException("error processing signal profile for " + Name, ex);
		}
	}
	
	public String getDeviceString() {
		// For ANY_INPUT this gives "DIN[-1].State".
		return String.format("%s[%d].%s", DeviceType, Channel, FieldName);
	}
	
	public String toString() {
		return String.format("Signal Profile @%s, Name=%s, %s[%d].%s", Integer.toHexString(this.hashCode()), Name, DeviceType, Channel, FieldName);
	}
}
