/*
 * Turns playbook JSON into a Playbook of TaskDescriptions. A missing top-level Tasks array, or one
 * that is not an array, throws JSONException to the caller. A bad task entry is only logged and
 * skipped, so the other entries still load.
 */
package com.raldanor.configmanager.agent;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.raldanor.configmanager.agent.taskArgumentsDto.Arguments;
import com.raldanor.configmanager.agent.taskArgumentsDto.ArgumentsType;
import com.raldanor.configmanager.agent.tasks.TaskDescription;
import com.raldanor.wlog.WLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PlaybookSerializer
{
	private static final String LOGTAG = "PlaybookSerializer";

    Playbook getPlaybookFromJson(String jsonPlaybook) throws JSONException
    {
		final JSONObject jsonObject = new JSONObject(jsonPlaybook);
        return unmarshalPlaybook(jsonObject);
    }

	private Playbook unmarshalPlaybook(JSONObject jsonObject) throws JSONException
	{
		final Playbook playbook = new Playbook();
		JSONArray taskArray = jsonObject.getJSONArray("Tasks");
		for (int i = 0; i < taskArray.length(); i++)
		{
			JSONObject taskJsonObject = taskArray.getJSONObject(i);
			try
			{
				final TaskDescription taskDescription = unmarshalTask(taskJsonObject);
				playbook.addTaskDescription(taskDescription);
			}
			catch (Exception e)
			{
				WLog.e(LOGTAG, "Task parse error: " + e);
			}
		}

		return playbook;
	}

	private TaskDescription unmarshalTask(JSONObject jsonTask) throws JSONException
	{
		final String taskID = jsonTask.getString("ID");
		final String taskType = jsonTask.getString("Type");
		final String argumentsJson = jsonTask.getJSONObject("Arguments").toString();
		String taskVersion;
		// isNull is true both for an absent key and for JSON null; either case gives an empty
		// version string.
		if (jsonTask.isNull("Version"))
		{
			taskVersion = "";
		}
		else
		{
			taskVersion = jsonTask.getString("Version");
		}

		final ArgumentsType argumentType;
		final Arguments arguments;
		try
		{
			// Type selects the arguments class, and Gson fills it from the Arguments object using
			// upper camel case, so a JSON key such as Name maps to the field name.
			argumentType = ArgumentsType.getByName(taskType);

			final Gson gson = new GsonBuilder()
				.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
				.create();
			arguments = gson.fromJson(argumentsJson, argumentType.getArgumentsClass());
		}
		catch (IllegalArgumentException iae)
		{
			// The rethrown RuntimeException reaches unmarshalPlaybook, which logs it and skips the
			// entry.
			throw new RuntimeException("Unknown task type: " + taskType);
		}

		return new TaskDescription(taskID, argumentType, arguments, taskVersion);
	}
}
