/*
 * Holds a cooperative cancellation flag that is never reset; it is volatile so a cancel from
 * another thread is seen by a running execute loop.
 */
package com.aldetec.safeFS;

public abstract class AbstractTask implements SafeTask
{
	private volatile boolean canceled;

	public boolean isCanceled()
	{
		return canceled;
	}

	public void cancel()
	{
		canceled = true;
	}
}
