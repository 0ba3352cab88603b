/*
 * Parses a JSON playbook, drops tasks already reported with the same ID and version, and runs the
 * rest one after another on a dedicated HandlerThread. IDs in flight sit in a static set shared by
 * all executors, so an ID that is already running is skipped. Each finished task records its
 * result in the static TaskRegister. When the set empties, the full report goes to the listener.
 */
package com.raldanor.configmanager.agent;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.raldanor.WebkeyApplication;
import com.raldanor.configmanager.agent.tasks.Task;
import com.raldanor.configmanager.agent.tasks.TaskDescription;
import com.raldanor.configmanager.agent.tasks.TaskFactory;
import com.raldanor.wlog.WLog;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

public class PlaybookExecutor
{
	private static final TaskRegister taskRegister = new TaskRegister();
	private static final Set<String> runningTasks = new LinkedHashSet<>();

	private OnPlaybookFinishListener onPlaybookFinishListener;

	private static final String LOGTAG = "PlaybookExecutor";

	private static final Object LOCK = new Object();

	private final TaskFactory taskFactory;
	private final Handler handler;
	private final PlaybookSerializer serializer;

	public PlaybookExecutor() 
	{
		taskFactory = new TaskFactory();
		serializer = new PlaybookSerializer();
		final Looper looper = getLooper();
		handler = new Handler(looper);
	}

	public void applyJsonPlaybook(String jsonPlaybook) 
	{
		Playbook playbook;
		try 
		{
			playbook = serializer.getPlaybookFromJson(jsonPlaybook);
		}
		catch (JSONException e) 
		{
			WLog.e(LOGTAG, "Playbook json parse error", e);
			return;
		}

		// Results for IDs missing from the new playbook are dropped first; then tasks whose ID and
		// version already have a result are removed, so only new or changed tasks run.
		taskRegister.cleanReportedTasksByNewPlaybook(playbook);
		taskRegister.deduplicatePlaybook(playbook);

		applyPlaybook(playbook);
	}

	public void addListener(OnPlaybookFinishListener listener) 
	{
		this.onPlaybookFinishListener = listener;
	}

	public void eraseReportedTasks() 
	{
		taskRegister.clearReportedTasks();
	}

	private void applyPlaybook(Playbook playbook) 
	{
		// An empty playbook still yields a report, built from whatever results remain in the
		// register.
		if (playbook.getTaskDescriptions().size() == 0) 
		{
			notifyReport();
			return;
		}

		// Every task is in the running list before any runs, so the report waits for them all.
		final List<Task> tasks = new ArrayList<>();
		for (TaskDescription taskDescription : playbook.getTaskDescriptions()) 
		{
			final Task task = taskFactory.getTask(taskDescription);
			// A null from the factory skips that description, and a false from tryAddToRunningList
			// means the same ID is already running.
			if (task != null) 
			{
				if (tryAddToRunningList(task)) 
				{
					tasks.add(task);
				}
			}
		}

		for (Task task : tasks) 
		{
			runTask(task);
		}
	}

	private boolean tryAddToRunningList(Task task) 
	{
		synchronized (LOCK) 
		{
			final String taskID = task.getTaskID();
			return runningTasks.add(taskID);
		}
	}

	private void runTask(Task task) 
	{
		final String taskName = task.getName();

		WebkeyApplication.log(LOGTAG, "Queue task: " + taskName);
		// All tasks post to one looper, so they execute one at a time, in queue order, on the
		// handler thread.
		handler.post(() -> {
			TaskResult result = task.execute();
			taskRegister.taskDone(result);
			taskFinished(task);
		});
	}

	private void taskFinished(Task task) 
	{
		boolean noRunningTasks;
		synchronized (LOCK) 
		{
			final String taskID = task.getTaskID();
			runningTasks.remove(taskID);
			noRunningTasks = runningTasks.isEmpty();
		}

		if (noRunningTasks) 
		{
			notifyReport();
		}
	}

	private void notifyReport() 
	{
		Report report = taskRegister.generateReport();
		// Needs a listener set through addListener; runs on the handler thread, or on the caller's
		// thread for an empty playbook.
		onPlaybookFinishListener.onFinished(report);
	}

	private Looper getLooper() 
	{
		HandlerThread handlerThread = new HandlerThread("ConfigExecutorThread");
		handlerThread.start();

		return handlerThread.getLooper();
	}

    public void stop() {
        // Quitting the looper discards tasks still queued.
        handler.getLooper().quit();
    }
}
