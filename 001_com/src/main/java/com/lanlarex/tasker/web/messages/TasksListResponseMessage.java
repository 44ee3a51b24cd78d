/*
 * Message of type tasks.list whose Names field holds the name of each task in the global
 * collection. Names follow the collection's array order and are captured when the object is
 * constructed.
 */
package com.lanlarex.tasker.web.messages;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskCollection;

import java.util.ArrayList;

public class TasksListResponseMessage extends TaskerApplicationMessage {


    public TasksListResponseMessage() {
        super("tasks.list");

        Task[] taskArray = TaskCollection.GLOBAL.getTasksArray();

        ArrayList<String> namesArrayList = new ArrayList<>();

        for (Task task : taskArray) {
            namesArrayList.add(task.Name);
        }

        String[] taskNames = namesArrayList.toArray(new String[namesArrayList.size()]);

        super.put("Names", taskNames);
    }


}
