/*
 * Does nothing at run time; its constructor may set the parent task's description from the
 * "Comment" parameter.
 */
package com.lanlarex.tasker.tasks.actions.other;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;

import java.util.Json;

public class CommentMethod extends Action {
	public CommentMethod(Task parentTask, Json paramsJson) {
		super(parentTask, paramsJson);

		String comment = _paramsJson.getString("Comment");
		// The prefix match ignores case. substring(17) drops exactly the 17-character prefix, so
		// "Task_Description: Nightly" becomes " Nightly", leading space kept.
		if( comment.toLowerCase().startsWith("task_description:") == true ) {
			_parentTask.setDescription(comment.substring(17));
		}
	}

	@Override
	public void execute(TaskRuntime taskRuntime) throws Throwable {
		// Noop
	}
}
