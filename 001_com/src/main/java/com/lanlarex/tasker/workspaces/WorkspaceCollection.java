/*
 * Holds the process-wide registry of loaded workspaces, keyed by each workspace file's path
 * string, which WorkspaceDirectory fills, looks up and prunes as files appear, change or are
 * removed. Readers get snapshots rather than the live map.
 */
package com.lanlarex.tasker.workspaces;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class WorkspaceCollection
{
	private static final Hashtable<String, WorkspaceFile> COLLECTION = new Hashtable<String, WorkspaceFile>();
    
    /**
     * Returns a shallow copy, so callers can iterate or change the result without touching the
     * registry; the WorkspaceFile objects themselves are shared with it.
     */
    public static Hashtable<String, WorkspaceFile> getWorkspaces()
    {
        return (Hashtable<String, WorkspaceFile>)COLLECTION.clone();
    }
    
    public static WorkspaceFile[] getWorkspacesArray()
    {
        Hashtable<String, WorkspaceFile> clonedHashtable = getWorkspaces();
        
        final ArrayList<WorkspaceFile> workspaceArrayList = new ArrayList<WorkspaceFile>();
        
        // The resulting array follows the copied Hashtable's enumeration order, which is not
        // defined.
        Enumeration<WorkspaceFile> workspaceEnumeration = clonedHashtable.elements();
        
        while (workspaceEnumeration.hasMoreElements())
        {
            workspaceArrayList.add(workspaceEnumeration.nextElement());
        }
        
        return workspaceArrayList.toArray(new WorkspaceFile[0]);
    }
	
	public static boolean containsKey(String path)
	{
		return COLLECTION.containsKey(path);
	}
	
	public static void clear()
	{
		synchronized(COLLECTION)
		{
			COLLECTION.clear();
		}
	}
	
	public static void put(WorkspaceFile workspaceFile)
	{
		synchronized(COLLECTION)
		{
			// A second workspace with the same path replaces the earlier entry rather than adding
			// a duplicate.
			COLLECTION.put(workspaceFile.getFile().getPath(), workspaceFile);	
		}
	}
	
	public static WorkspaceFile get(String path)
	{
		return COLLECTION.get(path);
	}

    static void remove(WorkspaceFile workspaceFile)
    {
        synchronized(COLLECTION)
        {
            COLLECTION.remove(workspaceFile.getFile().getPath());
        }
    }
}
