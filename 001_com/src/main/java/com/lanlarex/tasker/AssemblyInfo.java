/*
 * Supplies this application's identity and release record to the shared AssemblyInfoBase support.
 * A static initializer fills the base class's static NAME, VERSION, BUILD_TIME and RELEASE_NOTES
 * fields, and getInstance hands out one lazily built instance through the inherited INSTANCE
 * field. The values are in place once this class has been initialized, which happens at the latest
 * on the first getInstance call. Config, for example, builds its registry root from
 * getInstance().getName(). APP_ID is separate and can be read without any instance.
 */
package com.lanlarex.tasker;

import com.dallelor.janoslib.system.AssemblyInfoBase;
import com.dallelor.janoslib.system.ReleaseInfo;

/**
 * Exists only to load the static metadata and provide the single instance. Its constructor is
 * private, so getInstance is the only way for outside code to obtain one.
 */
public class AssemblyInfo extends AssemblyInfoBase {

	/**
	 * A static final int set from a literal is a compile-time constant, so reading
	 * AssemblyInfo.APP_ID is inlined by the compiler and does not run the static block, unlike
	 * calling getInstance.
	 */
	public final static int APP_ID = 2010;

	static {
		// These fields are not declared in this class; they are static fields inherited from
		// AssemblyInfoBase, which is why a static block can assign them. They are written once,
		// when the class initializes.
		NAME = "Tasker";
		// Kept as an opaque string literal; nothing in this class parses it.
		VERSION = "13.0./*//*/2945";
		// Stored exactly as written, label prefix included, rather than computed at run time.
		BUILD_TIME = "build-time:01/08/26 14:32 EST";

		// Entries are kept in the order listed, with version labels ascending from first to last.
		// Each entry is built from a version label, a second free-form string and zero or more
		// addNote calls. Because the end of each chain lands directly in a ReleaseInfo[] slot,
		// addNote returns a ReleaseInfo, and that is what lets notes chain. Some entries carry no
		// notes, and some pass TBD as the second argument, which this code accepts as an ordinary
		// string.
		RELEASE_NOTES = new ReleaseInfo[] {
			new ReleaseInfo("1.0", "12 jan 2018"),
			new ReleaseInfo("1.1", "04 may 2018"),
			new ReleaseInfo("1.2", "08 may 2018"),
			new ReleaseInfo("1.3", "15 may 2018").addNote("recompiled because of timer issue in main library"),
			new ReleaseInfo("1.4", "09 aug 2018").addNote("added cinema commmand to execute macro"),
			new ReleaseInfo("1.5", "29 aug 2018").addNote("adding the ability to log digital io by exception"),
			new ReleaseInfo("1.6", "28 nov 2018").addNote("new logging").addNote("the file retention regex was not working"),
			new ReleaseInfo("1.7", "11 feb 2019").addNote("io monitor update"),
			new ReleaseInfo("1.8", "21 mar 2019").addNote("move the application watchdog initialization after the successful initialization for the applicaiton"),
			new ReleaseInfo("1.9", "26 mar 2019").addNote("re-enable the external modules.  they were temporarily removed when implementing the digital io logging by exception"),
			new ReleaseInfo("1.10", "12 apr 2019").addNote("debugging environ sensor triggers"),
			new ReleaseInfo("1.11", "25 apr 2019").addNote("added cc and bcc to email profile command"),
			new ReleaseInfo("2.0", "06 jun 2019").addNote("added macros.  this will replace the scripting"),
			new ReleaseInfo("2.1", "30 jul 2019").addNote("was not allowing the use of more than one temp sensor"),
			new ReleaseInfo("3.0", "20 apr 2020").addNote("big changes to all areas").addNote("introducing devices and schedule").addNote("multiple workspaces"),
			new ReleaseInfo("3.1", "1 may 2020").addNote("implemented SNMP Trap").addNote("implemented while loop").addNote("implemented if else block").addNote("implemented SNMP Trap"),
			new ReleaseInfo("3.2", "18 jun 2020").addNote("adding 4-20ma modules").addNote("adding 10v modules").addNote("adding email send attachment option"),
			new ReleaseInfo("3.3", "29 jul 2020")
					.addNote("[+] adding duplicate instance check")
					.addNote("[+] variables that start with $$ shall be global")
					.addNote("[+] add TCP Recv")
					.addNote("[+] add TCP Close")
					.addNote("[+] new execute script action")
					.addNote("[+] uses new scripting engine")
					.addNote("[!] fixed issue where dst timezone was not being logged")
					.addNote("[+] adding action to prepend to file")
					.addNote("[+] adding retry logic to external identifier objects.  included creating external identifier parent class")
					.addNote("[+] adding action to copy file")
					.addNote("[+] adding action to move file")
					.addNote("[+] add ascii tcp and serial servers for tasker control")
					.addNote("[~] now preventing spaces in workspace names.  current workspace files with spaces will be renamed with an UNDERSCORE")
			,
			new ReleaseInfo("3.4", "TBD")
					.addNote("[+] removed te requirement for the schedule start day")
					.addNote("[+] fixed the schedule reloading so that the new schedule takes effect and does not require a reboot")
			,
			new ReleaseInfo("3.5", "TBD")
					.addNote("[+] Added a user.alert message")
			,
			new ReleaseInfo("3.6", "TBD")
					.addNote("[+] Added a tasks.get handler")
					.addNote("[+] Added a tasks.list message")
			,
			new ReleaseInfo("3.7", "02 oct 2020")
					.addNote("[+] Added tracking the parent workspace name so that all of the tasks can be removed from the collection that belong to a workspace that is updated or removed")
			,
			new ReleaseInfo("3.8", "07 oct 2020")
					.addNote("[!] fix error for only handling 8 output triggers")
					.addNote("[!] fix error where a temp probe couldnt be assigned to a variable")
					.addNote("[+] added http post functionality")
			,
			new ReleaseInfo("3.9", "18 nov 2020")
					.addNote("[!] fix error where parameters used to have to be named starting with $")
			,
			new ReleaseInfo("4.0", "10 dec 2020")
					.addNote("LOT OF CHANGES")
			,
			new ReleaseInfo("4.1", "10 dec 2020")
					.addNote("[+] Added SNMP Set")
					.addNote("[+] added tempc and tempf to environ sensor to make the code work with oldr configurations")
					.addNote("[+] added cancel task action")
			,
			new ReleaseInfo("5.0", "31 jan 2021")
					.addNote("[+] adding action to kill, cancel or abort a task")
					.addNote("[+] adding HTTP request action")
					.addNote("[+] adding MQTT publish action")
			,
			new ReleaseInfo("6.0", "22 feb 2021")
					.addNote("[*] reworking triggers")
					.addNote("[*] reworking triggers")
					.addNote("[*] adding single switch control panel trigger")
					.addNote("[*] adding multi-switch control panel trigger")
					.addNote("[*] adding delayed reset")
					.addNote("[+] added WebServerPort registry key")
					.addNote("[+] adding ExecuteTask web request handler /executetask?name=TASK_NAME")
					.addNote("[+] adding GetLoadedTasks web request handler /getloadedtasks")
					.addNote("[+] upgrading old trigger configuration")
			,
			new ReleaseInfo("6.1", "08 apr 2021")
					.addNote("[!] Fixed an issue where a blank DateFormat field in a Log Profile would cause the timestamp to not get logged")
					.addNote("[+] added the ability to trigger on either high or low signals for digital inputs or relay outputs")
					.addNote("[+] added a variable to task scope for the object that caused a task to execute.  the variable can be referenced as task.caller")
					.addNote("[+] adding get task devices web handler")
					.addNote("[!] fixed issue where devices werent found when loading tasks because tasks were being loaded before devices")
					.addNote("[+] log what is being sent from an ethernet devicet to tasker_devices.log")
					.addNote("[!] corrected issue with the log profile file retention method.  We were not correctly identifying the files matching the fileformat.")
					.addNote("[!] corrected issue where getDoubleParam was expecting a variable to start with $.  This is no longer a requirement.")
					.addNote("[+] implemented Clear Input Latch action")
					.addNote("[+] added the ability to trigger on ANY control panel switch")
					.addNote("[*] Updated the status message that it is sent any time a task is executed with the name of the colling object")
			,
			new ReleaseInfo("7.0", "30 apr 2021")
					.addNote("[+] added the abiilty to enable / disable workspaces")
					.addNote("[!] corrected an issue where a deleted workspace does not unload from tasker")
					.addNote("[+] added the ability to trigger on any input or any output")
			,
			new ReleaseInfo("7.1", "14 may 2021")
					.addNote("[+] adding devices")
					.addNote("[+] Added Write Registry action")
					.addNote("[+] Added Serial Send action")
					.addNote("[+] added fpled object to expression engine")
			,
			new ReleaseInfo("8.0", "08 jul 2021")
					.addNote("[+] added the ability to init variables via json task.execute handler")
			,
			new ReleaseInfo("8.1", "23 jul 2021")
					.addNote("[*] fixed dimmer channeling")
					.addNote("[+] added 10v fade for voltage and percentage")
			,
			new ReleaseInfo("8.2", "01 oct 2021")
					.addNote("Library cleanup")
			,
			new ReleaseInfo("9.0", "08 dec 2021")
					.addNote("[+] now allowing you to compare the value of a string against other primative types like numbers or booleans.  \"false\" == false")
					.addNote("[+] time zone offset from GMT now available in the date format.  date(\"HH:mm Z\") will equate to \"16:30 -0500\" for Eastern DST")
					.addNote("[+] checking the state of din and rout no loner need to be compared to 0 or 1.  A simple din[#].state or !din[#].state is sufficient")
					.addNote("[+] added date.now() to get the current millis")
					.addNote("[+] added din.lasteventtime() to get the millis of the last input event")
					.addNote("[+] added rout.lasteventtime() to get the millis of the last output event")
					.addNote("[+] added iolog.lasteventtime() to get the millis of the latedt input or output event")
					.addNote("[+] added task description to getTaskDevices")
			,
			new ReleaseInfo("10.0", "17 feb 2022")
					.addNote("[+] created a modbustag.update trigger")
			,
			new ReleaseInfo("10.1", "tbd")
					.addNote("[~] changes for janoslib updates")
					.addNote("[~] control panel thread should have")
					.addNote("[*] fixed where schedules in multiple workspaces were not working")
			,
			new ReleaseInfo("11.0", "09 feb 2023")
					.addNote("[+] adding toggle relay action")
			,
			new ReleaseInfo("11.1", "17 apr 2023")
					.addNote("[+] optimizing triggers")
			,
			new ReleaseInfo("12.0", "01 june 2023")
					.addNote("[+] adding OSC")
					.addNote("[+] added serial device")
					.addNote("[+] added device send and device recv")
					.addNote("[-] depricated serial send.  use device send instead.  will contrinue to work until the workspace is upgraded")
					.addNote("[-] depricated tcp send.  use device send instead")
					.addNote("[-] depricated tcp recv.  use device recv instead")
					.addNote("[+] added hexutils.bytestohex() in scripting")
					.addNote("[+] added string.frombytes() in scripting")
			,
			new ReleaseInfo("12.1", "05 jul 2023")
					.addNote("[!] fixed an issue with starting devices in multiple workspaces")
			,
			new ReleaseInfo("12.2", "10 jul 2023")
					.addNote("[!] fixed issue in TCP Close")
			,
			new ReleaseInfo("12.3", "13 sep 2023")
					.addNote("[!] fixed issue with using named signals in logical blocks")
					.addNote("[!] debugging logging issue")
			,
			new ReleaseInfo("12.4", "11 jan 2024")
					.addNote("[!] updating error logging for tcp server")
			,
			new ReleaseInfo("12.5", "07 feb 2024")
					.addNote("[+] adding variable name and type to device send command")
					.addNote("[+] adding termination characters to ethernet device")
			,
			new ReleaseInfo("12.6", "29 jul 2024")
					.addNote("[!] fix for issue when there are not any actions defined in an elseif block")
					.addNote("[!] fix where the attachment field was not evaluating any expressions")
			,
			new ReleaseInfo("12.7", "27 sep 2024")
					.addNote("[!] debugging Sams setup with 10 workspaces and 130+ tasks, ~8 triggers and multiple schedules.")
		};
	}

	/**
	 * Private, so no other class can create extra instances; getInstance is where the instance is
	 * created.
	 */
	private AssemblyInfo() {
		// Explicit call to the base class's no-argument constructor, which the compiler would
		// insert anyway.
		super();
	}

	/**
	 * Returns the shared instance, creating it on the first call. The return type is the base
	 * class, so callers see only base-class methods. Because this is a static method of this
	 * class, calling it guarantees the static block has run and the metadata fields are filled
	 * before the caller reads them.
	 */
	static public AssemblyInfoBase getInstance() {
		// INSTANCE is an inherited static field shared through AssemblyInfoBase. If something has
		// already set it, that object is returned and no AssemblyInfo is built.
		if(null == INSTANCE) {
			INSTANCE = new AssemblyInfo();
		}
		return INSTANCE;
	}

}
