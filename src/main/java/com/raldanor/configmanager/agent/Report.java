/*
 * Wraps one set of task results and serializes them as a JSON array with Gson.
 */
package com.raldanor.configmanager.agent;

import com.google.gson.Gson;

public class Report
{

    final TaskResult[] taskResults;

    public Report(TaskResult[] taskResults)
    {
        this.taskResults = taskResults;
    }

    public String toJson() 
    {
        return new Gson().toJson(taskResults);
    }
}
