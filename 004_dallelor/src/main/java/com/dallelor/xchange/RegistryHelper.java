/*
 * Static helpers over the JANOS registry: a key read whose default is written back when the stored
 * value is empty, typed overloads that parse it, a recursive folder move, and a reader for
 * comma-separated lists. run does nothing.
 */
package com.dallelor.xchange;

import com.dallelor.system.JANOS;

import java.util.StringTokenizer;
import java.util.Vector;

public class RegistryHelper implements Runnable
{
	private static final String EMPTY_STRING = "";

	public void run()
	{
	}

	/**
	 * An empty stored string counts as absent, so the default is saved with setSystemKey and
	 * returned; a key deliberately set to "" is therefore replaced.
	 */
	public static String getRegistryKey(String keyName, String defaultValue)
	{
		String value = JANOS.getRegistryString(keyName, EMPTY_STRING);
		if (value.equals(EMPTY_STRING))
		{
			value = defaultValue;
			JANOS.setSystemKey(keyName, value);
		}
		
		return value;
	}

	/**
	 * The stored text is trimmed and parsed, so a non-numeric stored value throws
	 * NumberFormatException.
	 */
	public static int getRegistryKey(String keyName, int defaultValue)
	{
		return Integer.parseInt(getRegistryKey(keyName, String.valueOf(defaultValue)).trim());
	}

	public static boolean getRegistryKey(String keyName, boolean defaultValue)
	{
		// Any text other than "true", compared case-insensitively, gives false.
		return Boolean.parseBoolean(getRegistryKey(keyName, String.valueOf(defaultValue)).trim());
	}

	public static double getRegistryKey(String keyName, double defaultValue)
	{
		return Double.parseDouble(getRegistryKey(keyName, String.valueOf(defaultValue)).trim());
	}
	
	/**
	 * Depth first: each child folder is moved before its own value is copied to the new key and
	 * then set to null at the old one.
	 */
	public static void moveFolder(String fromFolder, String toFolder)
	{
		String[] names = JANOS.getRegistryList(fromFolder);
		for (int i = 0; i < names.length; i++)
		{
			String fromKey = fromFolder + "/" + names[i];
			String toKey = toFolder + "/" + names[i];
			moveFolder(fromKey, toKey);

			String value = JANOS.getRegistryString(fromKey, null);
			if (value != null)
			{
				JANOS.setRegistryString(toKey, value);
				JANOS.setRegistryString(fromKey, null);
			}
		}
	}
	
	/**
	 * Splits the stored text on commas and trims each token, so "a, b ,c" gives [a, b, c] and
	 * "a,,b" gives [a, b]. When nothing is stored, a non-empty default is saved, and the result
	 * comes from getRegistryKey.
	 */
	public static String[] getRegistryKeys(String keyName, String defaultValue)
	{
		String[] value = null;
		
		String keyValue = JANOS.getRegistryString(keyName, EMPTY_STRING);	
		System.out.println(keyName + " = " + keyValue);
		
		Vector tokens = new Vector();

		StringTokenizer tokenizer = new StringTokenizer(keyValue, ",");

		while (tokenizer.hasMoreTokens())
		{
		    String token = tokenizer.nextToken().trim();
		    System.out.println("Token: " + token);
		    tokens.addElement(token);
		}

		System.out.println("ToArray()");
		value = new String[tokens.size()];
		System.out.println("ToArray() size is " + value.length);
		for (int i=0; i<tokens.size(); i++)
		{
		    value[i] = (String)tokens.elementAt(i);
		}
		
		if(value == null || value.length == 0)
		{
			if(defaultValue != null && !defaultValue.equals(""))
			{
				JANOS.setSystemKey(keyName, defaultValue);
			}
			value = JANOS.getRegistryKey(keyName);
		}
		
		return value;
	}
}
