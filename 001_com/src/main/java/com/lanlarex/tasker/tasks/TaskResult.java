/*
 * Outcome of one Task.execute call; a disabled task also yields SUCCESS.
 */
package com.lanlarex.tasker.tasks;

public enum TaskResult {
	SUCCESS,
    CANCELLED,
	FAILED
}
