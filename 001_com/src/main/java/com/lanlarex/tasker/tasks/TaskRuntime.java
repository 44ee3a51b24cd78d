/*
 * Per-run state created by Task.execute: the start time, the Scope, the thread that built it, and
 * the Cancelled flag that RunningTaskCollection.killTask sets before interrupting that thread.
 */
package com.lanlarex.tasker.tasks;

public class TaskRuntime {

	public final long TaskStartTime;
	public boolean Cancelled;
	public final Thread CurrentThread;
    public final Scope Scope;
	private final Task _task;


	public TaskRuntime(Task task) {
		this(task, new Scope());
	}

	public TaskRuntime(Task task, Scope scope) {
		TaskStartTime = System.currentTimeMillis();
        // Captures the constructing thread, so the runtime must be built on the thread that runs
        // the task for killTask to interrupt the right one.
        CurrentThread = Thread.currentThread();
		
		_task = task;
		Scope = scope;
	}

	public Task getTask()  {
		return _task;
	}
}
