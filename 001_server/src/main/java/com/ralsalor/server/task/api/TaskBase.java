/*
 * Base for Spring-managed tasks: it holds a task's delay, cluster-singleton flag and credentials
 * as bean properties, and registers itself with the injected TaskManager once Spring has populated
 * them. Subclasses supply the work in step().
 */
package com.ralsalor.server.task.api;

import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.InitializingBean;

@SuppressWarnings("deprecation")
public abstract class TaskBase implements InitializingBean, BeanNameAware {

	/**
	 * Taken from the Spring bean name; Spring calls setBeanName before afterPropertiesSet, so the
	 * id is already set when the task registers.
	 */
	private String id;
	private long delayInSeconds;
	private boolean isClusterSingleton;	
	private TaskManager taskManager;
	private String authenticationRealm;
	private String userName;
	private String password;

	public void setBeanName(String name) {
		id = name;
	}			

	public String getTaskId() {
		return id;
	}		

	public long getDelayInSeconds() {
		return delayInSeconds;
	}

	public void setDelayInSeconds(long delayInSeconds) {
		this.delayInSeconds = delayInSeconds;
	}

	public boolean isClusterSingleton() {
		return isClusterSingleton;
	}

	public void setClusterSingleton(boolean clusterSingleton) {
		this.isClusterSingleton = clusterSingleton;
	}	

	public void setTaskManager(TaskManager taskManager) {
		this.taskManager = taskManager;
	}
	
	public String getAuthenticationRealm() {
		return authenticationRealm;
	}

	public void setAuthenticationRealm(String authenticationRealm) {
		this.authenticationRealm = authenticationRealm;
	}
	
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public abstract void step();

	@Override
	public void afterPropertiesSet() throws Exception {
		registerTask();
	}	
	
	public void registerTask() {
		taskManager.registerTask(this);
	}

	/**
	 * This also delegates to the task manager, so setTaskManager must have been called first.
	 */
	public void unregisterTask() {
		taskManager.unregisterTask(this);
	}	

}
