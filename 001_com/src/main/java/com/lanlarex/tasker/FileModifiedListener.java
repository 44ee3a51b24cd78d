/*
 * Callback contract with separate methods for a modified file, a modified directory and a removed
 * file.
 */
package com.lanlarex.tasker;

public interface FileModifiedListener {
	public void fileModified(FileModifiedEvent fileModifiedEvent);
	public void directoryModified(FileModifiedEvent fileModifiedEvent);
	public void fileRemoved(FileModifiedEvent fileModifiedEvent);
}
