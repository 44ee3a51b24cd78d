package com.dallelor.janoslib.utils;

import com.dallelor.system.JANOS;

import java.io.IOException;

public class ExternalUtils {
	
	public static final String EXT_DEVICE_ORDER_STRING = "externals/deviceorder";
	public static final String PRESENT_DEVICES_REGISTRY_STRING = "externals/$present";
	
	public static String getDeviceAddressFor(String typeString, int number) throws IOException {
		// Creates the registry key we are going to look at
		// The type string is stored with a "type" at the start
		// so we manually add it into the string if it isn't already there
		if (!typeString.startsWith("type")) {
			typeString = String.format("type%s", typeString);
		}
		// We're also going to make sure the number is in the list
		int typeCount = getDeviceCountForType(typeString);
		// Device numbers start at 1, so a number equal to the count is valid. Zero or negative
		// numbers are not rejected here and go on to the registry lookup.
		if (number > typeCount) {
			throw new IOException(String.format("%s_%d is out of bounds", typeString, number));
		}
		String regString = String.format("%s/%s_%d", EXT_DEVICE_ORDER_STRING, typeString, number);
		// The null default lets a missing key be told apart and reported.
		String addressString = JANOS.getRegistryString(regString, null);
		if (null == addressString) {
			throw new IOException(String.format("%s_%d does not exist", typeString, number));
		}
		return addressString;
	}
	
	/**
	 * Returns the highest device number among this type's keys, not how many keys exist, so gaps
	 * still count, and 0 when none match. A key such as "type28_3" gives 3 through substring(7); a
	 * non-numeric suffix throws NumberFormatException.
	 */
	public static int getDeviceCountForType(String typeString) {
		int count = 0;
		// The type string is stored with a "type" at the start
		if (!typeString.startsWith("type")) {
			typeString = String.format("type%s", typeString);
		}
		// Get our list of deviceid registry keys
		// Using the star (*) with the registry here only checks for partial matches from the beginning of the string,
		// so we are getting a list of all external devices that match our type string
		String[] deviceRegistryKeys = JANOS.getRegistryList(String.format("%s/%s*", EXT_DEVICE_ORDER_STRING, typeString));
		// Go through the list and get the device numbers for the different types
		for (String deviceRegistryKey : deviceRegistryKeys) {
			// We know the way this string ends, so we just start at 7 and grab the rest of the string
			int number = Integer.parseInt(deviceRegistryKey.substring(7));
			if (number > count) {
				count = number;
			}
		}
		return count;
	}
	
	public static int getIndexForAddress(String addressString) {
		// Both sides are lowercased so the match ignores case, since getAddressAsString produces
		// uppercase.
		addressString = addressString.toLowerCase();
		// get the type number string from the string by taking the last two digits
		String typeString = addressString.substring(addressString.length() - 2);
		// The type string is stored with a "type" at the start
		if (!typeString.startsWith("type")) {
			// Two characters never start with "type", so the prefix is always added here.
			typeString = String.format("type%s", typeString);
		}
		String[] deviceRegistryKeys = JANOS.getRegistryList(EXT_DEVICE_ORDER_STRING);
		for (String deviceRegistryKey : deviceRegistryKeys) {
			String deviceRegistryKeyAddressString = JANOS.getRegistryString(String.format("%s/%s", EXT_DEVICE_ORDER_STRING, deviceRegistryKey), typeString);
			deviceRegistryKeyAddressString = deviceRegistryKeyAddressString.toLowerCase();
			if (deviceRegistryKeyAddressString.equals(addressString)) {
				// We know the way this string ends, so we just start at 7 and grab the rest of the string
				int number = Integer.parseInt(deviceRegistryKey.substring(7));
				// Device numbers start at 1, so the returned index is zero-based; "type28_3" gives
				// 2.
				return number - 1;
			}
		}
		// -1 means no registry entry matched the address.
		return -1;
	}
	
	public static int getTypeForAddressString(String addressString) {
		addressString = addressString.toLowerCase();
		// Check the ending of the hex id to work out the type
		if (addressString.endsWith("28")) {
			// The last two hex digits give the type in decimal, e.g. "28" is 40 and "7e" is 126.
			return 40;
		}
		else if (addressString.endsWith("7e")) {
			return 126;
		}
		else if (addressString.endsWith("fa")) {
			return 250;
		}
		else if (addressString.endsWith("fb")) {
			return 251;
		}
		else if (addressString.endsWith("fd")) {
			return 253;
		}
		else if (addressString.endsWith("fe")) {
			return 254;
		}
		return -1;
	}
	
	public static boolean isPresent(String addressString) {
		// Check to make sure the address isn't blank
		if (!"".equals(addressString)) {
			String presentDevices = JANOS.getRegistryString(PRESENT_DEVICES_REGISTRY_STRING, "");
			// This is a case-sensitive substring test; the address is not lowercased here.
			return presentDevices.contains(addressString);
		}
		// If the address was an empty string, we just return false
		return false;
	}

	public static String getAddressAsString(long deviceAddress) {
	    // Pads to 16 hex digits, e.g. 0x28 gives "0000000000000028"; negative values already give
	    // 16.
	    String addressString = ("0000000000000000" + Long.toHexString(deviceAddress));
	    addressString = addressString.substring(addressString.length() - 16);
	    return addressString.toUpperCase();
	}
	
    /**
     * Accepts upper or lower case hex with no prefix or sign; an empty string returns 0.
     */
    public static long parseHexAddressAsLong(String s) {
        int len = s.length();
		long res = 0;
        for (int n = 0 ; n < len ; n++) {
			int ch = s.charAt(n);
			if (ch < '0')
				throw new NumberFormatException("bogus digit");
			if (ch <= '9')
				ch -= '0';
			else {
				if (ch < 'A')
					throw new NumberFormatException("bogus digit");
				if (ch <= 'F')
					ch -= 'A' - 10;
				else {
					if (ch < 'a')
						throw new NumberFormatException("bogus digit");
					if (ch <= 'f')
						ch -= 'a' - 10;
					else
						throw new NumberFormatException("bogus digit");
			    }
			}
			// Checked before the shift, which would drop a non-zero top digit. Leading zeros
			// beyond 16 digits are still allowed.
			if((res & 0xf000000000000000L) != 0)
				throw new NumberFormatException("overflow");
			res <<= 4;
			res |= ch;
		}
		return res;
    }

}
