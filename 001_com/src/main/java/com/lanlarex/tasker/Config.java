/*
 * Fixes the on-flash directories for tasker data and reads its settings from registry keys under
 * APPDATA_ROOT, each lookup passing a fallback value. init creates any missing directories first,
 * then calls each getter once. init discards the values those getters return, so later callers
 * read the registry again.
 */
package com.lanlarex.tasker;

import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.xchange.RegistryHelper;

import java.io.File;

public class Config {

	/**
	 * Evaluated during class initialization through AssemblyInfo.getInstance(), so AssemblyInfo's
	 * static block runs first. Keys then take the form APPDATA_ROOT followed by a name such as
	 * /WebServerPort.
	 */
	static private final String APPDATA_ROOT = "AppData/" + AssemblyInfo.getInstance().getName();

	public static final File TASKER_DIRECTORY = new File("/flash/tasker/");
	public static final File TASKER_LOGGING_DIRECTORY = new File("/flash/tasker/logging/");
	public static final File TASKER_WORKSPACE_DIRECTORY = new File("/flash/tasker/workspaces/");

	static void init() {
		initializeDirectoryStructure();

		getAsciiCommandServerPort();
		getAsciiCommandSerialPort();
		getAsciiCommandSerialPortSettings();
		getWebServerPort();
	}

	private static void initializeDirectoryStructure() {
		// create the root tasker directory
		if(!TASKER_DIRECTORY.exists()) {
			AppLog.info("create " + TASKER_DIRECTORY.getPath());
			// File.mkdir creates only the last path level, so the root must be created before the
			// logging and workspaces subdirectories below it.
			TASKER_DIRECTORY.mkdir();
		}

		// create the tasker logging directory
		if(!TASKER_LOGGING_DIRECTORY.exists()) {
			AppLog.info("create " + TASKER_LOGGING_DIRECTORY.getPath());
			TASKER_LOGGING_DIRECTORY.mkdir();
		}

		// create the tasker workspaces directory
		if(!TASKER_WORKSPACE_DIRECTORY.exists()) {
			AppLog.info("create " + TASKER_WORKSPACE_DIRECTORY.getPath());
			TASKER_WORKSPACE_DIRECTORY.mkdir();
		}
	}

	public static int getAsciiCommandServerPort() {
		return RegistryHelper.getRegistryKey(String.format("%s/AsciiCommandServerPort", APPDATA_ROOT), 9210);
	}

	static String getAsciiCommandSerialPort() {
		return RegistryHelper.getRegistryKey(String.format("%s/AsciiCommandSerialPort", APPDATA_ROOT), "none");
	}

	static String[] getAsciiCommandSerialPortSettings() {
		return RegistryHelper.getRegistryKeys(String.format("%s/AsciiCommandSerialPortSettings", APPDATA_ROOT), "9600,8,1,0");
	}

	static int getWebServerPort() {
		return RegistryHelper.getRegistryKey(String.format("%s/WebServerPort", APPDATA_ROOT), -1);
	}
}
