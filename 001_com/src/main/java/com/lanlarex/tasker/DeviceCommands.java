/*
 * Loads name=value lines from a text file into the global scope as variables prefixed with $$,
 * then prints the global scope. Lines that are empty or have no '=' are skipped, and a read
 * failure is logged rather than thrown.
 */
package com.lanlarex.tasker;

import com.lanlarex.tasker.tasks.Scope;
import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.janoslib.utils.FileUtils;
import com.dallelor.janoslib.utils.StringUtils;

import java.io.IOException;

public class DeviceCommands {

	public static void load(String filepath) {
		try {
			String fileContents = FileUtils.readAllText(filepath);
			String[] fileLines = StringUtils.split(fileContents, "\n");

System.out.println(filepath);

			for(String line : fileLines) {
				if(!"".equals(line) && -1 != line.indexOf('=')) {
System.out.println("    " + line);
					// For example, the line " speed = 10 " becomes variable $$speed with the
					// string value "10"; values are stored as strings, not converted.
					String[] result = getVariableAndValueFromLine(line);
					Scope.getGlobal().setVariable("$$" + result[0], result[1]);
				}
			}

			Scope.getGlobal().print();

		} catch(IOException ex) {
			AppLog.error("error loading device commands for " + filepath, ex);
		}
	}

	private static String[] getVariableAndValueFromLine(String line) {
		String[] result = StringUtils.split(line, "=");

		result[0] = StringUtils.trim(result[0], ' ');
		result[1] = StringUtils.trim(result[1], ' ');

		return result;
	}

}
