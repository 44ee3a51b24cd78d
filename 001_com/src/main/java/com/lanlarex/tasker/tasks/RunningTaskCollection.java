/*
 * Static registry of in-flight task runs, keyed by the exact task Name, with a list per name
 * because one task may run on several threads at once. Task.execute registers its TaskRuntime
 * before running the base action and unregisters it in a finally block. killTask marks every
 * registered run of a name cancelled and interrupts its thread, which Task.execute then reports as
 * CANCELLED instead of failing. Every access holds the RunningTasks lock.
 */
package com.lanlarex.tasker.tasks;

import java.util.Hashtable;
import java.util.Vector;

public class RunningTaskCollection {
    private static final Hashtable<String, Vector<TaskRuntime>> RunningTasks = new Hashtable<String, Vector<TaskRuntime>>();

    public static void registerTask(TaskRuntime taskRuntime) {

        synchronized (RunningTasks) {
            String taskName = taskRuntime.getTask().Name;

            // The list is created on first registration and is never removed, so a name keeps an
            // empty list after its runs end.
            if( !RunningTasks.containsKey(taskName) ) {
                RunningTasks.put(taskName, new Vector<TaskRuntime>());
             }

            Vector<TaskRuntime> vector = RunningTasks.get(taskName);
            vector.addElement(taskRuntime);
        }
    }

    public static void unregisterTask(TaskRuntime taskRuntime) {

        synchronized (RunningTasks) {
            String taskName = taskRuntime.getTask().Name;

            Vector<TaskRuntime> vector = RunningTasks.get(taskName);
            // unregisterTask must follow registerTask for a task of the same name; otherwise
            // vector is null here.
            vector.removeElement(taskRuntime);
        }
    }


	public static void killTask(String taskName) {
		System.out.println( "  kill task: " + taskName );
        synchronized (RunningTasks) {
            // Names are not lowercased, so the argument must match Name exactly; an unknown name
            // does nothing.
            if( RunningTasks.containsKey(taskName)) {
                TaskConfiguration.LOG.info("Cancelling " + taskName);
                Vector<TaskRuntime> vector = RunningTasks.get(taskName);
                for( int i = 0; i < vector.size(); ++i) {
                    TaskRuntime taskRuntime = vector.elementAt(i);
                    Thread currentThread = taskRuntime.CurrentThread;
                    System.out.println( "  interrupt " + currentThread );
                    // Cancelled is set before the interrupt so that, when the interrupt surfaces
                    // as an exception in the running action, Task.execute already sees the flag.
                    taskRuntime.Cancelled = true;
                    currentThread.interrupt();
                }
            }
        }
	}
}
