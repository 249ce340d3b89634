/*
 * Checks that a TaskBase bean given a TaskManager through its taskManager property registers
 * itself with that manager when Spring creates it, and that the id it registers under is its bean
 * name, cleanup.
 */
package com.ralsalor.server.task.api;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;

public class TaskBaseTest {

	public static class Task extends TaskBase {
		@Override
		public void step() {
		}
	}

	public static class Manager implements TaskManager {
		/**
		 * Records task ids in registration order; unregisterTask removes the first equal id.
		 */
		final List<String> registered = new ArrayList<String>();

		public void registerTask(TaskBase task) {
			registered.add(task.getTaskId());
		}

		public void unregisterTask(TaskBase task) {
			registered.remove(task.getTaskId());
		}
	}

	@Test
	public void aTaskBeanRegistersItselfWithItsTaskManager() {
		DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
		factory.registerBeanDefinition("manager", new RootBeanDefinition(Manager.class));
		RootBeanDefinition task = new RootBeanDefinition(Task.class);
		// The manager is created here and passed as an object, so the bean fetched by type at the
		// end is that same instance.
		task.getPropertyValues().add("taskManager", factory.getBean("manager"));
		factory.registerBeanDefinition("cleanup", task);
		factory.getBean("cleanup");
		assertEquals("[cleanup]", factory.getBean(Manager.class).registered.toString());
	}
}
