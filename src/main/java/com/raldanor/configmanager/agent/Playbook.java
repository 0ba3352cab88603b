/*
 * Holds a playbook's task descriptions in insertion order; getTaskDescriptions hands out the list
 * itself, not a copy, so removals through removeTaskDescription show in it.
 */
package com.raldanor.configmanager.agent;

import com.raldanor.configmanager.agent.tasks.TaskDescription;

import java.util.LinkedList;

class Playbook 
{
	private LinkedList<TaskDescription> taskDescription;

	Playbook() 
	{
		this.taskDescription = new LinkedList<>();
	}

	LinkedList<TaskDescription> getTaskDescriptions() 
	{
		return taskDescription;
	}

	void addTaskDescription(TaskDescription description) 
	{
		taskDescription.add(description);
	}

	void removeTaskDescription(TaskDescription description) 
	{
		taskDescription.remove(description);
	}
}
