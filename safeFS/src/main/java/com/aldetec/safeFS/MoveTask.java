/*
 * Moves an object with a direct moveTo when the source and a destination directory share one file
 * system. Otherwise it runs a full copy, forwards the copy's progress, and deletes the source
 * unless canceled.
 */
package com.aldetec.safeFS;

import com.aldetec.common.ProgressListener;

public class MoveTask extends AbstractProgressableTask
{
	private CopyTask copyTask;
	private SFSObject source;
	private SFSObject destination;
	private String newName;

	public MoveTask(SFSObject source, SFSObject destination)
	{
		this(source, destination, null);
	}

	public MoveTask(SFSObject source, SFSObject destination, String newName)
	{
		this.source = source;
		this.destination = destination;
		this.newName = newName;
	}

	public void cancel()
	{
		super.cancel();
		CopyTask t = copyTask;
		if (t != null)
		{
			t.cancel();
		}
	}

	@Override
	public void execute()
	{
		setProgress(0);

		// Walks up the destination's ancestors, so moving a directory into its own subtree is
		// refused before anything changes.
		if (SFSToolkit.isParent(destination, source))
		{
			throw new SafeException(
					"The destination is a parent of the source.");
		}

		// This check uses equals, while CopyFileContentTask compares file systems by identity. A
		// file as destination always takes the copy path.
		if (source.getFileSystem().equals(destination.getFileSystem())
				&& (destination instanceof SFSDirectory))
		{
			source.moveTo(destination, newName);
		}
		else
		{
			copyTask = new CopyTask(source, destination, newName);
			copyTask.addProgressListener(new ProgressListener()
			{
				public void setProgress(double progress)
				{
					MoveTask.this.setProgress(progress);
				}
			});
			try
			{
				copyTask.execute();
				if (!isCanceled())
				{
					source.delete();
				}
			}
			finally
			{
				copyTask = null;
			}
		}
	}

}
