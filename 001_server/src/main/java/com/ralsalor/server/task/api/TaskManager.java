package com.ralsalor.server.task.api;

/**
 * Schedules the tasks registered with it; handed to each TaskBase by whoever schedules them.
 */
public interface TaskManager {

	/**
	 * TaskBaseTest shows a task registering itself when created, with its bean name as id.
	 */
	void registerTask(TaskBase task);

	void unregisterTask(TaskBase task);
}
