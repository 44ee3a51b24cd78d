/*
 * Deletes the file named by the "Filename" parameter if it exists; a missing file is not an error.
 */
package com.lanlarex.tasker.tasks.actions.other;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.lanlarex.tasker.web.messages.ErrorMessage;
import com.dallelor.janoslib.logger.AppLog;

import java.io.File;
import java.io.IOException;
import java.util.Json;

public class FileDeleteMethod extends Action {
	private final String _filename;

	public FileDeleteMethod(Task parentTask, Json paramsJson) {
		super(parentTask, paramsJson);
		
		_filename = _paramsJson.getString("Filename");
	}

	@Override
	public void execute(TaskRuntime taskRuntime) throws Throwable {
		try {
			File file = new File(_filename);
			if( file.exists() ) {
				// The boolean result is ignored, so a file that cannot be deleted raises no
				// exception and no ErrorMessage.
				file.delete();
			}
		} catch (Throwable ex) {
			AppLog.error(ex);

			new ErrorMessage(ex).postMessage();

			throw (IOException)new IOException("Error deleting file: " + _filename).initCause(ex);
		}
	}
}
