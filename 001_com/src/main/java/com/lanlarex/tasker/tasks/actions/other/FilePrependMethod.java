/*
 * Inserts text at the start of a file. The "Text" parameter is trimmed, and TextReplacer fills it
 * in from the task scope. Its escaped bytes are written ahead of the file's current bytes, and the
 * whole result replaces the file.
 */
package com.lanlarex.tasker.tasks.actions.other;

import com.lanlarex.tasker.TextReplacer;
import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.lanlarex.tasker.web.messages.ErrorMessage;
import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.janoslib.utils.FileUtils;
import com.dallelor.janoslib.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Json;

public class FilePrependMethod extends Action {
	private final String _filename;

	public FilePrependMethod(Task parentTask, Json paramsJson) {
		super(parentTask, paramsJson);

		_filename = _paramsJson.getString("Filename");
	}

	@Override
	public void execute(TaskRuntime taskRuntime) throws Throwable {
		final boolean _debug_ = taskRuntime.Scope.isDebug();
		try {
			String text = _paramsJson.getString("Text");
			text = text.trim();

			// With debug on, the text is printed both before and after substitution to show what
			// TextReplacer changed.
			if (_debug_) {
				System.out.println("text: " + text);
			}
			text = TextReplacer.replace(text, taskRuntime.Scope);
			if (_debug_) {
				System.out.println("text: " + text);
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The new text goes into the buffer first, so it ends up ahead of the old content.
			out.write(StringUtils.getEscapedBytes(text));

			File file = new File(_filename);
			// When the file does not exist, it is created holding only the new text.
			if( file.exists() ) {
				byte [] fileBytes = FileUtils.readAllBytes(_filename);
				out.write(fileBytes);
			}

			// The whole file is held in memory and rewritten in one call.
			FileUtils.writeAllBytes(_filename, out.toByteArray());
		} catch (Throwable ex) {
			AppLog.error(ex);

			new ErrorMessage(ex).postMessage();

			throw (IOException)new IOException("Error prepending to: " + _filename).initCause(ex);
		}
	}
}
