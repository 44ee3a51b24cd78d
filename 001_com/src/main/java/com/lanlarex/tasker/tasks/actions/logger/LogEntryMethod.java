/*
 * Appends one text entry to a file on each run. The FileName parameter is kept from construction
 * and the Text parameter is read on every run; both are expanded against the task scope, and the
 * text is written with a trailing newline.
 */
package com.lanlarex.tasker.tasks.actions.logger;

import com.lanlarex.tasker.TextReplacer;
import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.dallelor.janoslib.utils.FileUtils;
import com.dallelor.janoslib.utils.StringUtils;

import java.util.Json;

public class LogEntryMethod extends Action
{
    private final String _filename;

    public LogEntryMethod(Task parentTask, Json paramJson)
    {
        super(parentTask, paramJson);
        // Only the raw pattern is kept here. It is expanded on each run, so one action can write
        // to different files as scope values change.
        _filename = _paramsJson.getString("FileName");
    }

    @Override
    public void execute(TaskRuntime taskRuntime) throws Throwable
    {
        boolean _debug_ = taskRuntime.Scope.isDebug();

        try
        {
            String filename = TextReplacer.replace(_filename,
                                                   taskRuntime.Scope,
                                                   "");

            if (_debug_) System.out.println("filename: " + filename);

            String text = _paramsJson.getString("Text");

            // Trimming before the check below makes the entry end in exactly one "\n" before
            // expansion: "  done\n\n" becomes "done\n".
            text = text.trim();

            if (_debug_) System.out.println("text: " + text);

            // add a "\n" to the end if none was supplied
            if(!text.endsWith("\n")) {
                text += "\n";
            }

            text = TextReplacer.replace(text, taskRuntime.Scope);

            if (_debug_) System.out.println("text: " + text);

            byte[] dataBytes = StringUtils.getEscapedBytes(text);

            FileUtils.appendAllBytes(filename, dataBytes);
        }
        catch(Exception ex) {
            // Any exception from expansion or writing is rethrown with a fixed message and the
            // original as its cause.
            throw new Exception("Error executing Log Entry").initCause(ex);
        }

    }
}
