package com.aldetec.safeFS;

public abstract class AbstractTask implements SafeTask
{
	private boolean canceled;

	public boolean isCanceled()
	{
		return canceled;
	}

	public void cancel()
	{
		canceled = true;
	}
}
