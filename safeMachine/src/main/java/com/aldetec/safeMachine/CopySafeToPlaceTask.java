package com.aldetec.safeMachine;

import com.aldetec.safeFS.AbstractCopyTask;
import com.aldetec.safeFS.CopyFileContentTask;
import com.aldetec.safeFS.SFSDirectory;
import com.aldetec.safeFS.SFSFile;
import com.aldetec.safeFS.SFSFileRevision;
import com.aldetec.safeFS.SFSObject;

import org.apache.commons.vfs2.AllFileSelector;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.bushe.swing.event.EventBus;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/**
 * Task used to copy an object from the safe to the place.
 */
public class CopySafeToPlaceTask extends AbstractCopyTask implements SafeMachineTask {

	private CopyFileContentTask copyFileContentTask;
	private SafeNode sourceNode;
	private PlaceNode destinationNode;
	private boolean executed;
	private FileObject createdObject;

	/**
	 * Construct a task to copy an object from the safe to the place.
	 * @param sourceNode Safe node representing the source object.
	 * @param destinationNode Place node representing the destination folder.
	 */
	public CopySafeToPlaceTask(SafeNode sourceNode, PlaceNode destinationNode) {
		super();
		this.sourceNode = sourceNode;
		this.destinationNode = destinationNode;
	}

	/**
	 * Get the name of the task.
	 * @return The name of the task.
	 */
	public String getDisplayName() {
		return "Copying " + sourceNode.getDisplayName();
	}

	/**
	 * Get the safe node representing the source object.
	 * @return Safe node representing the source object.
	 */
	protected SafeNode getSourceNode() {
		return sourceNode;
	}

	/**
	 * Return true if the task has been executed.
	 * @return True if the task has been executed.
	 */
	public boolean isExecuted() {
		return executed;
	}

	/**
	 * Cancel the task.
	 */
	public void cancel() {
		super.cancel();
		// Read the field once into a local so a concurrent reset to null cannot slip in between
		// the check and the call.
		CopyFileContentTask task = copyFileContentTask;
		if (task != null) {
			task.cancel();
		}
	}

	/**
	 * Execute the task.
	 */
	public void execute() {
		nbDirectories = 0;
		nbFiles = 0;
		createdObject = null;
		setProgress(0);
		SFSObject sourceObject = (SFSObject)sourceNode.getObject();
		FileObject destinationObject = (FileObject)destinationNode.getObject();
		if (sourceObject == null || destinationObject == null) {
			executed = false;
			return;
		}
		browse(sourceObject);

		try {
			if (!isCanceled()) {
				executed = copyObject(sourceObject, destinationObject);
			}
			// On cancel, the root created by this run and everything under it are removed from the
			// place.
			if (isCanceled() && (createdObject != null)) {
				try {
					createdObject.delete(new AllFileSelector());
				} catch (FileSystemException e) {
					throw new SafeMachineException(e);
				}
				createdObject = null;
			}
		} finally {
			EventBus.publish(new NodeUpdatedEvent(destinationNode));
		}
	}

	/**
	 * Browse the source object to calculate progress.
	 * @param source The source object.
	 */
	private void browse(SFSObject source) {
		if (source instanceof SFSDirectory) {
			nbDirectories++;
			// Deleted entries are skipped here just as in copyObject, so the progress totals match
			// what is actually copied.
			for (int i = 0;((i < source.getObjectSize()) && !isCanceled());i++) {
				SFSObject object = source.getObject(i);
				if (!object.isDeleted()) {
					browse(object);
				}
			}
		} else if (source instanceof SFSFile) {
			nbFiles++;
		}
	}

	/**
	 * Copy the source object to the destination object.
	 * @param source Source object.
	 * @param destination Destination object.
	 * @return True is successful, false otherwise.
	 */
	private boolean copyObject(SFSObject source, FileObject destination) {
		try {
			// A non-folder destination fails immediately, before any prompt is shown.
			if (destination.getType() != FileType.FOLDER) {
				return false;
			}
			FileObject fileObject = destination.resolveFile(source.getName());
			if (fileObject.exists()) {
				NotifyDescriptor d = new NotifyDescriptor.Confirmation("An object already exists with the same " +
						"name in the destination folder. Do you want to replace it?", "Replace object",
						NotifyDescriptor.OK_CANCEL_OPTION);
				if (DialogDisplayer.getDefault().notify(d) != NotifyDescriptor.OK_OPTION) {
					return false;
				}
				// After a confirmed replace, the existing file or folder and its whole content are
				// removed, then the name is resolved again to get a fresh handle.
				fileObject.delete(new AllFileSelector());
				fileObject = destination.resolveFile(source.getName());
			}
			if (source instanceof SFSDirectory) {
				fileObject.createFolder();
				setCreateDirectoryProgress();
				if (createdObject == null) {
					createdObject = fileObject;
				}
				SFSDirectory sfsDirectory = (SFSDirectory)source;
				for (int i = 0;i<sfsDirectory.getObjectSize();i++) {
					SFSObject sfsObject = sfsDirectory.getObject(i);
					if (!sfsObject.isDeleted()) {
						if (!copyObject(sfsObject, fileObject)) {
							return false;
						}
						// The cancel check comes after each child, so the child currently being
						// copied finishes first.
						if (isCanceled()) {
							return false;
						}
					}
				}
			} else if (source instanceof SFSFile) {
				fileObject.createFile();
				if (createdObject == null) {
					createdObject = fileObject;
				}
				if (!isCanceled()) {
					copyFileContent((SFSFile)source, fileObject);
				}
			} else {
				return false;
			}
		} catch (FileSystemException e) {
			throw new SafeMachineException(e);
		}
		return true;
	}

	/**
	 * Copy a file content.
	 * @param source Source file.
	 * @param destination Destination file.
	 */
	private void copyFileContent(SFSFile source, FileObject destination) {
		SFSFileRevision revision = source.getCurrentRevision();
		try {
			copyFileContentTask = new CopyFileContentTask(revision.getInputStream(), 
					destination.getContent().getOutputStream(), source.getFileSystem(), null, 
					(Long)revision.getProperty("SafeFS:Size").getValue(), null);
		} catch (FileSystemException e) {
			throw new SafeMachineException(e);
		}
		copyFileContentTask.addProgressListener(copyFileContentListener);
		try {
			copyFileContentTask.execute();
		} finally {
			copyFileContentTask = null;
		}
	}

}
