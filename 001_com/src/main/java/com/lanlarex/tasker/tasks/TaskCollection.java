/*
 * Keeps the tasks of one workspace configuration in a map keyed by lowercased name, and mirrors
 * every put and removal into the shared GLOBAL collection. GLOBAL ignores put, clear and removals
 * called on itself, so it changes only through other instances. Since it keys by name alone, tasks
 * with the same name in two workspaces overwrite each other there. Lookups by name throw for
 * unknown names rather than returning null.
 */
package com.lanlarex.tasker.tasks;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class TaskCollection {
    public static final TaskCollection GLOBAL = new TaskCollection();

    private final Hashtable<String, Task> _collection = new Hashtable<String,Task>();

    public Hashtable<String, Task> getTasks() {
        // Shallow copy for iteration without the lock; the Task objects are shared.
        return (Hashtable<String, Task>)_collection.clone();
    }
    
    /**
     * Order follows the hashtable's enumeration, not insertion.
     */
    public Task[] getTasksArray() {
    	Hashtable<String, Task> clonedHashtable = getTasks();
    	ArrayList<Task> taskArrayList = new ArrayList<Task>();
    	Enumeration<Task> taskEnumeration = clonedHashtable.elements();
    	while(taskEnumeration.hasMoreElements()) {
    		taskArrayList.add(taskEnumeration.nextElement());
    	}
    	return taskArrayList.toArray(new Task[0]);
    }

    public void clear() {

        if( this == TaskCollection.GLOBAL ) { return; }

        synchronized (_collection) {
            Enumeration<String> e = _collection.keys();

            while( e.hasMoreElements() ) {
            	String taskName = e.nextElement();
                // Each removal calls the task's cleanup and drops the name from GLOBAL too.
                removeTaskByName(taskName);
            }
        }
    }

    private void removeTaskByName(String taskName) {

        if( this == TaskCollection.GLOBAL ) { return; }

        Task task = getByTaskName(taskName);
        if( null != task ) {
            task.cleanup();
        }

        _collection.remove(taskName);
        // Removes whichever task GLOBAL holds under that name, even one put by another workspace.
        GLOBAL._collection.remove(taskName);
    }

    public void put(Task task) {

        if( this == TaskCollection.GLOBAL ) { return; }

        synchronized (_collection) {
        	// Example: "Lights" and "LIGHTS" both become "lights", so the later task replaces the
        	// earlier one in both maps.
        	_collection.put(task.Name.toLowerCase(), task);
        	GLOBAL._collection.put(task.Name.toLowerCase(), task);
        }
    }

    public boolean containsTaskName(String taskName) {

        synchronized (_collection) {
            taskName = taskName.toLowerCase();
            return (_collection.containsKey(taskName));
        }
    }
    
    public Task getByTaskName(String taskName) {
        synchronized (_collection) {
            taskName = taskName.toLowerCase();

            if( !_collection.containsKey(taskName) ) {
                // Callers that may pass an unknown name should check containsTaskName first.
                throw new RuntimeException(String.format("%s task is not found", taskName));
            }

            return _collection.get(taskName);
        }
    }

    /**
     * Compares getParentWorkspaceName with equals, so case matters here, unlike for task names.
     */
    public void removeTasksForWorkspace(String workspaceName) {

        if( this == TaskCollection.GLOBAL ) { return; }

        Enumeration<String> e;

        // The lock is reentrant, so removeTaskByName can take it again through getByTaskName.
        synchronized (_collection) {
            e = _collection.keys();

            while( e.hasMoreElements() ) {

            	String taskName = e.nextElement();
                Task task = _collection.get(taskName);

                if( workspaceName.equals( task.getParentWorkspaceName() ) ) {
                	removeTaskByName(taskName);
                }
            }
        }
    }
}
