/*
 * Copies one file to another path. Both paths are read from the parameters at each execute rather
 * than in the constructor.
 */
package com.lanlarex.tasker.tasks.actions.other;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.lanlarex.tasker.web.messages.ErrorMessage;
import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.janoslib.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Json;

public class FileCopyMethod extends Action {
	public FileCopyMethod(Task parentTask, Json paramsJson) {
		super(parentTask, paramsJson);
	}

	@Override
	public void execute(TaskRuntime taskRuntime) throws Throwable {
		// Both names start empty so the error message can still be formatted if reading a
		// parameter throws.
		String srcFileName = "";
		String dstFileName = "";
		try {
			srcFileName = _paramsJson.getString("SourceFilename");
			dstFileName = _paramsJson.getString("DestinationFilename");

			File srcFile = new File(srcFileName);
			File destFile = new File(dstFileName);
			// Any existing destination is deleted before the copy. The result of delete is not
			// checked, so a failed delete only shows up if copyfile then fails.
			if( destFile.exists() ) {
				destFile.delete();
			}
			FileUtils.copyfile(srcFile, 0, destFile, 0);
		} catch (Throwable ex) {
			AppLog.error(ex);

			new ErrorMessage(ex).postMessage();

			throw (IOException)new IOException(String.format("Error copying %s to %s", srcFileName, dstFileName)).initCause(ex);
		}
	}
}
