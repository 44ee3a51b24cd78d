/*
 * Watches a workspaces directory and keeps WorkspaceCollection in step with the .json files in it.
 * The constructor registers this listener with FileSystemMonitor, then scans the directory once
 * with the on-boot flag set. Later directory events rescan for files not yet registered, file
 * change events reload the matching workspace, and removal events stop it and drop it from both
 * the registry and the monitor. Lookups go by the file's path string, the same key
 * WorkspaceCollection uses.
 */
package com.lanlarex.tasker.workspaces;

import com.lanlarex.tasker.FileModifiedEvent;
import com.lanlarex.tasker.FileModifiedListener;
import com.lanlarex.tasker.FileSystemMonitor;
import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.janoslib.text.QuickDateFormat;

import java.io.File;

public class WorkspaceDirectory implements FileModifiedListener
{
	private final File _workspacesDirectory;
	
	public WorkspaceDirectory(final File workspacesDirectory)
	{
		_workspacesDirectory = workspacesDirectory;
		monitorWorkspaceDirectory();
		loadNewWorkspaceFiles(true);
	}
	
	private void monitorWorkspaceDirectory()
	{
        AppLog.info("monitor workspace directory");
		FileSystemMonitor.addPath(_workspacesDirectory, this);
	}
	
	@Override
	public void directoryModified(FileModifiedEvent fileModifiedEvent)
	{
		File file = fileModifiedEvent.getFile();
		WorkspaceFile.LOG.info("directory " + file.getPath() + " has been modified at " + QuickDateFormat.getDefault().format(file.lastModified()));
		loadNewWorkspaceFiles(false);
	}

	@Override
	public void fileModified(FileModifiedEvent fileModifiedEvent)
	{
		final File file = new File(fileModifiedEvent.getFile().getPath());
		
        WorkspaceFile.LOG.info("file " + file.getPath() + " has been modified at " + QuickDateFormat.getDefault().format(file.lastModified()));
		final WorkspaceFile workspaceFile = WorkspaceCollection.get(file.getPath());
		
		if (null != workspaceFile)
		{
			workspaceFile.reload();
		}
	}

	@Override
	public void fileRemoved(FileModifiedEvent fileModifiedEvent)
	{
		final File file = new File(fileModifiedEvent.getFile().getPath());
        WorkspaceFile.LOG.info(file.getPath() + " has been removed");
		final WorkspaceFile workspaceFile = WorkspaceCollection.get(file.getPath());
		
		if (null != workspaceFile)
		{
			// Unloads the workspace's registered components and empties its task collection before
			// dropping it from the registry and ending the watch on its file.
			workspaceFile.stop();
			workspaceFile.getTasksCollection().clear();
			WorkspaceCollection.remove(workspaceFile);
			FileSystemMonitor.removePath(workspaceFile.getFile());
		}
	}
	
	private void loadNewWorkspaceFiles(boolean initialCheck)
	{
		// Locking on the directory object keeps two overlapping scans from both seeing a path as
		// absent and loading it twice.
		synchronized(_workspacesDirectory)
		{
			System.out.println("load workspace files");
			final String[] workspaceFileStrings = _workspacesDirectory.list();
			
			for(final String workspaceFilename : workspaceFileStrings)
			{
				final String fileExtension = ".json";
				
				if (!workspaceFilename.endsWith(fileExtension))
				{
				    continue;
				}
				
				if (workspaceFilename.startsWith("#"))
				{
					AppLog.printf("the %s workspace is disabled", workspaceFilename);
					continue;
				}
				
				final String fullPathName = new File(_workspacesDirectory, workspaceFilename).getPath();
				final File file = new File(fullPathName);
				
				// Only unknown paths are loaded here; edits to known files arrive through
				// fileModified instead. A file whose load fails is neither registered nor watched,
				// so the next directory event tries it again.
				if (!WorkspaceCollection.containsKey(fullPathName))
				{
					AppLog.printf("Loading new workspace: %s", fullPathName);
					final WorkspaceFile workspaceFile = new WorkspaceFile(file);
					workspaceFile.setOnBoot(initialCheck);
					
					if (workspaceFile.load())
					{
						WorkspaceCollection.put(workspaceFile);
						FileSystemMonitor.addPath(workspaceFile.getFile(), this);	
					}
				}
			}
		}
	}
}
