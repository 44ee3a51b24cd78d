package com.lanlarex.tasker.schedules;

import com.lanlarex.tasker.workspaces.WorkspaceFile;

import java.util.ArrayList;

/**
 * a collection of schedules
 */
public class ScheduleCollection {


    /**
     * One static list holds the schedules of every workspace file.
     */
    private static final ArrayList<Schedule> Collection;

    static {
        Collection = new ArrayList<>();
    }

    private static boolean findScheduleByName(String name) {
        for (Schedule schedule : Collection) {
            // Names are compared ignoring case.
            if (schedule.Name.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * removes all schedules for this workspace file
     *
     * @param workspaceConfigurationFile the workspace file
     */
    static void clearForWorkspace(WorkspaceFile workspaceConfigurationFile) {
        synchronized (Collection) {
            Schedule.LOG.info("clearing schedule collection for " + workspaceConfigurationFile.getName());
            // iterate over a copy since matching schedules are removed from the collection
            for (Schedule schedule : new ArrayList<>(Collection)) {
                // This is an identity comparison. Only schedules built with this exact
                // WorkspaceFile instance are removed.
                if (schedule.getWorkspaceFile() == workspaceConfigurationFile) {
                    // remove() takes the same lock again, which Java's reentrant monitors allow.
                    remove(schedule);
                }
            }
        }
    }


    private ScheduleCollection() {
    }


    /**
     * clears the schedule collection
     */
    public static void clear() {
        synchronized (Collection) {
            Schedule.LOG.info("clearing schedule collection");
            // This clears the schedules of every workspace. The Schedule objects are not marked
            // unloaded.
            Collection.clear();
        }
    }

    /**
     * returns the schedule collection
     *
     * @return the schedule collection
     */
    public static ArrayList<Schedule> getSchedules() {
        synchronized (Collection) {
            // Returns the live list, not a copy. The lock covers only the return itself.
            return Collection;
        }
    }


    /**
     * adds the schedule to the collection
     *
     * @param schedule the schedule to add
     */
    public static void put(Schedule schedule) {
        synchronized (Collection) {
            Schedule.LOG.info(String.format("adding %s (%s) to collection", schedule.Name, schedule.GUID));
            // Duplicates are not checked, so adding the same schedule twice keeps two entries.
            Collection.add(schedule);
            System.out.println(String.format("schedule count: %d", Collection.size()));
        }
    }


    /**
     * removes schedule from the collection
     *
     * @param schedule the schedule to remove
     */
    public static void remove(Schedule schedule) {
        synchronized (Collection) {
            Schedule.LOG.info("remove " + schedule.getWorkspaceFile().getName() + ":" + schedule.Name);
            // ArrayList.remove(Object) removes only the first element equal to the argument.
            Collection.remove(schedule);
        }
    }

}
