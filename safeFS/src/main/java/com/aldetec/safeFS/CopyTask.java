/*
 * Copies a file or a directory tree, possibly across file systems, in two passes. browse first
 * counts the progress units. copy then recreates directories and files under the destination and
 * hands each revision's body to a CopyFileContentTask. The first object created is remembered so a
 * canceled copy can be removed as a whole. A file source may instead target an existing file,
 * which then only receives new revisions.
 */
package com.aldetec.safeFS;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CopyTask extends AbstractCopyTask
{
	private CopyFileContentTask copyFileContentTask;
	private SFSObject source;
	private SFSObject destination;
	/**
	 * Holds the topmost object this run created. It stays null when copying into an existing file,
	 * so a cancel then removes nothing.
	 */
	private SFSObject createdObject;
	private String newName;

	public CopyTask(SFSObject source, SFSObject destination)
	{
		this(source, destination, null);
	}

	public CopyTask(SFSObject source, SFSObject destination, String newName)
	{
		this.source = source;
		this.destination = destination;
		this.newName = newName;
	}

	public void cancel()
	{
		super.cancel();
		// The field is read once into a local because it is set to null when a content copy
		// finishes, which could happen between the check and the call.
		CopyFileContentTask t = copyFileContentTask;
		if (t != null)
		{
			t.cancel();
		}
	}

	public void execute()
	{
		nbDirectories = 0;
		nbFiles = 0;

		setProgress(0);

		// Counting must finish before copy starts, because each unit is worth 1 / (nbDirectories +
		// nbFiles). For example, a directory holding two files with one revision each gives 3
		// units of one third.
		browse(source);

		if (!isCanceled())
		{
			copy(source, destination, newName);
		}

		if (isCanceled())
		{
			if (createdObject != null)
			{
				createdObject.remove();
				createdObject = null;
			}
		}
		else
		{
			setProgress(1);
		}
	}

	private void browse(SFSObject source)
	{
		if (source instanceof SFSDirectory)
		{
			nbDirectories++;
			for (int i = 0; i < source.getObjectSize() && !isCanceled(); i++)
			{
				browse(source.getObject(i));
			}
		}
		else if (source instanceof SFSFile)
		{
			// This mirrors the branch copyFileContent takes when a file is copied onto an existing
			// file: the whole history is counted when both are versioned and the target has no
			// revisions, and a single revision otherwise.
			if (source == this.source && destination instanceof SFSFile)
			{
				SFSFile destinationFile = (SFSFile) destination;
				if (this.source.isVersioned() && destinationFile.isVersioned()
						&& destinationFile.getRevisions().length == 0)
				{
					nbFiles += ((SFSFile) source).getRevisions().length;
				}
				else
				{
					nbFiles++;
				}
			}
			else
			{
				nbFiles += ((SFSFile) source).getRevisions().length;
			}
		}
	}

	private void copy(SFSObject source, SFSObject destination, String newName)
	{
		String name;
		// Only the top-level call receives newName; children are copied with null and keep their
		// source names.
		if (newName == null)
		{
			name = source.getName();
		}
		else
		{
			name = newName;
		}

		if (source instanceof SFSDirectory)
		{
			if (destination instanceof SFSDirectory)
			{
				SFSDirectory directory = destination.getFileSystem()
						.createDirectory((SFSDirectory) destination, name,
								source.isVersioned(), source.isDeleted());
				setCreateDirectoryProgress();

				if (createdObject == null)
				{
					createdObject = directory;
				}
				for (int i = 0; i < source.getObjectSize() && !isCanceled(); i++)
				{
					copy(source.getObject(i), directory, null);
				}
			}
			else
			{
				throw new SafeException("Unexpected object.");
			}
		}
		else if (source instanceof SFSFile)
		{
			if (destination instanceof SFSDirectory)
			{
				SFSFile file = destination.getFileSystem().createFile(
						(SFSDirectory) destination, name, source.isVersioned(),
						source.isDeleted());

				if (createdObject == null)
				{
					createdObject = file;
				}

				if (!isCanceled())
				{
					copyFileContent((SFSFile) source, file);
				}
			}
			else if (destination instanceof SFSFile)
			{
				if (!isCanceled())
				{
					copyFileContent((SFSFile) source, (SFSFile) destination);
				}
			}
			else
			{
				throw new SafeException("Unexpected object.");
			}
		}
		else
		{
			throw new SafeException("Unexpected object.");
		}
	}

	private void copyFileContent(SFSFile source, SFSFile destination)
	{
		// When both sides are versioned and the target has no revisions, every source revision is
		// replayed oldest first with its original timestamp, so the history keeps its order.
		if (source.isVersioned() && destination.isVersioned()
				&& destination.getRevisions().length == 0)
		{
			List<SFSFileRevision> revisions = Arrays.asList(source
					.getRevisions());
			Collections.sort(revisions, new Comparator<SFSFileRevision>()
			{
				public int compare(SFSFileRevision revision1,
						SFSFileRevision revision2)
				{
					return Long.valueOf(revision1.getTimestamp()).compareTo(
							revision2.getTimestamp());
				}
			});

			for (int i = 0; i < revisions.size(); i++)
			{
				SFSFileRevision revision = revisions.get(i);
				copyFileContent(revision, destination.createRevision(revision
						.getTimestamp()));
			}
		}
		else
		{
			copyFileContent(source.getCurrentRevision(), destination
					.createRevision());
		}
	}

	private void copyFileContent(SFSFileRevision sourceRevision,
			SFSFileRevision destinationRevision)
	{
		// Properties
		SFSProperty[] properties = sourceRevision.getProperties();
		// Any copied size, last-modified or checksum property is overwritten by
		// CopyFileContentTask once the body is fully copied without a cancel.
		destinationRevision.setPropertyBulkEnabled(true);
		try
		{
			for (SFSProperty property :  properties)
			{
				destinationRevision.setProperty(property.getId(), property
						.getValue());
			}
		}
		finally
		{
			destinationRevision.setPropertyBulkEnabled(false);
		}

		// File content
		copyFileContentTask = new CopyFileContentTask(sourceRevision
				.getInputStream(), destinationRevision.getOutputStream(),
				source.getFileSystem(), destination.getFileSystem(),
				(Long) sourceRevision.getProperty(
						SFSFileRevision.PROP_SIZE).getValue(),
				destinationRevision);
		// The task built above uses the fields source and destination, which are this task's
		// top-level objects, so their file systems decide the encryption. The source revision must
		// hold a Long under PROP_SIZE; a null property or value throws when it is dereferenced or
		// unboxed.
		copyFileContentTask.addProgressListener(copyFileContentListener);
		try
		{
			copyFileContentTask.execute();
		}
		finally
		{
			// The field is cleared so that cancel never reaches a task that has already finished.
			copyFileContentTask = null;
		}
	}
}
