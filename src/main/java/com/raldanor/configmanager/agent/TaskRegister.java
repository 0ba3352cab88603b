/*
 * Keeps the latest TaskResult per task ID and builds reports from them, with every list access
 * held under one static lock. PlaybookExecutor uses it in three ways: to forget results for tasks
 * missing from a new playbook, to drop playbook tasks whose ID and version already have a result,
 * and to record each finished task.
 */
package com.raldanor.configmanager.agent;

import com.raldanor.configmanager.agent.tasks.TaskDescription;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class TaskRegister 
{
    private static final String LOGTAG = "TaskRegister";

    private static final Object LOCK = new Object();

    private List<TaskResult> taskResults = new LinkedList<>();

    void taskDone(TaskResult result) 
    {
        synchronized (LOCK) 
        {
            // An earlier result with the same ID is removed first, so a rerun replaces its entry
            // instead of adding a second one.
            for (Iterator<TaskResult> iterator = taskResults.iterator(); iterator.hasNext(); ) 
            {
                TaskResult taskResult = iterator.next();
                if (taskResult.taskID.equals(result.taskID)) 
                {
                    iterator.remove();
                }
            }

            taskResults.add(result);
        }
    }

    Report generateReport() 
    {
        synchronized (LOCK) 
        {
            // The array is filled under the lock, so later list changes do not alter the report.
            TaskResult[] resultArray = taskResults.toArray(new TaskResult[taskResults.size()]);
            return new Report(resultArray);
        }
    }

    void cleanReportedTasksByNewPlaybook(Playbook playbook) 
    {
        List<TaskResult> deleteList = new LinkedList<>();            
        synchronized (LOCK) 
        {
            // With results for A and B and a playbook listing B and C, A is removed and B kept,
            // and C has no result yet.
            for (TaskResult taskResult : taskResults) 
            {
                boolean find = false;
                for (TaskDescription originalTask : playbook.getTaskDescriptions()) 
                {
                    if (taskResult.taskID.equals(originalTask.getTaskID())) 
                    {
                        find = true;
                        break;
                    }
                }
                if (! find) 
                {
                	deleteList.add(taskResult);
                }
            }
        
            taskResults.removeAll(deleteList);
        }
    }

    void deduplicatePlaybook(Playbook playbook) 
    {
        synchronized (LOCK) 
        {
            LinkedList<TaskDescription> deleteTaskDescriptions = new LinkedList<>();
            for (TaskDescription taskDescription : playbook.getTaskDescriptions()) 
            {
                if (isContainTaskResults(taskDescription)) 
                {
                    deleteTaskDescriptions.add(taskDescription);
                }
            }

            // Removal runs after the scan, because removing from the list inside its for-each
            // would throw ConcurrentModificationException.
            for (TaskDescription taskDescriptions : deleteTaskDescriptions) 
            {
                playbook.removeTaskDescription(taskDescriptions);
            }
        }
    }

    void clearReportedTasks() 
    {
        synchronized (LOCK) 
        {
            taskResults.clear();
        }
    }

    /**
     * Called with LOCK held. ID and version must both match, so a version change such as 1 to 2
     * lets the task run again.
     */
    private boolean isContainTaskResults(TaskDescription taskDescription) 
    {
        for (TaskResult taskResult : taskResults) 
        {
            if (taskResult.taskID.equals(taskDescription.getTaskID()) && taskResult.version.equals(taskDescription.getVersion())) 
            {
                return true;
            }
        }

        return false;
    }
}
