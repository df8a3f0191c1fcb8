package torn.omea.utils;

import java.util.Collection;

/**
 * The batching executor of {@link TimeoutExecutor2}, performing the collected objects with a {@link Task}.
 */
public class TimeoutExecutor extends TimeoutExecutor2
{
	public interface Task
	{
		public void performObjects(Collection objects) throws Throwable;
	}

	private final Task task;

	public TimeoutExecutor(int miliseconds,Task task)
	{
		super(miliseconds);
		this.task=task;
	}

	protected void performObjects(Collection objects) throws Throwable
	{
		task.performObjects(objects);
	}
}
