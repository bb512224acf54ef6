package com.aldetec.safeFS;

import com.aldetec.common.ProgressListener;

import java.util.ArrayList;

/**
 * A task that tells its listeners of its progress, a value in [0, 1].
 */
public abstract class AbstractProgressableTask extends AbstractTask implements ProgressableTask
{
	private ArrayList<ProgressListener> listeners = new ArrayList<ProgressListener>();
	private double progress;

	public double getProgress()
	{
		return progress;
	}

	/**
	 * Tells the listeners of a new value only: a task that starts at 0 does not tell them of 0.
	 */
	protected void setProgress(double progress)
	{
		if (this.progress == progress)
		{
			return;
		}
		this.progress = progress;
		// The loop runs over a copy, so a listener can add or remove listeners while being told
		// without a ConcurrentModificationException.
		for (ProgressListener listener : new ArrayList<ProgressListener>(listeners))
		{
			listener.setProgress(progress);
		}
	}

	public void addProgressListener(ProgressListener l)
	{
		listeners.add(l);
	}

	public void removeProgressListener(ProgressListener l)
	{
		listeners.remove(l);
	}
}
