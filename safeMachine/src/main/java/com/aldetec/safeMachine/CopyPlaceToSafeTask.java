package com.aldetec.safeMachine;

import com.aldetec.safeFS.AbstractCopyTask;
import com.aldetec.safeFS.CopyFileContentTask;
import com.aldetec.safeFS.SFSDirectory;
import com.aldetec.safeFS.SFSFile;
import com.aldetec.safeFS.SFSFileRevision;
import com.aldetec.safeFS.SFSObject;
import com.aldetec.safeFS.SafeException;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.bushe.swing.event.EventBus;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/**
 * Task used to copy an object from the place to the safe.
 */
public class CopyPlaceToSafeTask extends AbstractCopyTask implements SafeMachineTask {

	private CopyFileContentTask copyFileContentTask;
	private PlaceNode sourceNode;
	private SafeNode destinationNode;
	private boolean executed;
	private SFSObject createdObject;

	/**
	 * Construct a task to copy an object from the place to the safe.
	 * @param sourceNode Place node representing the source object.
	 * @param destinationNode Safe node representing the destination folder.
	 */
	public CopyPlaceToSafeTask(PlaceNode sourceNode, SafeNode destinationNode) {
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
	 * Get the place node representing the source object.
	 * @return Place node representing the source object.
	 */
	protected PlaceNode getSourceNode() {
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
		// Read the field once into a local so a concurrent reset to null after the copy finishes
		// cannot cause a null dereference between the check and the call.
		CopyFileContentTask task = copyFileContentTask;
		if (task != null) {
			task.cancel();
		}
	}

	/**
	 * Execute the task.
	 */
	public void execute() {
		// Counters and the created root are reset on every run so that a re-executed task does not
		// add to totals, or delete a root, left over from an earlier pass.
		nbDirectories = 0;
		nbFiles = 0;
		createdObject = null;
		setProgress(0);
		FileObject sourceObject = (FileObject)sourceNode.getObject();
		SFSObject destinationObject = (SFSObject)destinationNode.getObject();
		if (sourceObject == null || destinationObject == null) {
			executed = false;
			return;
		}
		// The source tree is counted before any copying starts so that progress is measured
		// against the full number of files and directories.
		browse(sourceObject);

		try {
			if (!isCanceled()) {
				executed = copyObject(sourceObject, destinationObject);
			}
			// On cancel, only the top-level object created by this run is deleted; objects
			// replaced after a confirmed prompt stay deleted.
			if (isCanceled() && (createdObject != null)) {
				createdObject.delete();
				createdObject = null;
			}
		} finally {
			// Listeners are notified even when the copy throws, so the destination view refreshes
			// after a partial copy.
			EventBus.publish(new NodeUpdatedEvent(destinationNode));
		}
	}

	/**
	 * Browse the source object to calculate progress.
	 * @param source The source object.
	 */
	private void browse(FileObject source) {
		try {
			if (source.getType() == FileType.FOLDER) {
				nbDirectories++;
				FileObject[] children = source.getChildren();
				// A cancel stops the count early; execute then skips the copy because isCanceled
				// is checked again.
				for (int i = 0;((i < children.length) && !isCanceled());i++) {
					browse(children[i]);
				}
			} else if (source.getType() == FileType.FILE) {
				nbFiles++;
			}
		} catch (FileSystemException e) {
			throw new SafeMachineException(e);
		}
	}

	/**
	 * Copy the source object to the destination object.
	 * @param source Source object.
	 * @param destination Destination object.
	 * @return True is successful, false otherwise.
	 */
	private boolean copyObject(FileObject source, SFSObject destination) {
		try {
			if (source.getType() == FileType.FOLDER) {
				if (destination instanceof SFSDirectory) {
					SFSObject sfsObject = destination.getObject(source.getName().getBaseName());
					if (sfsObject != null) {
						NotifyDescriptor d = new NotifyDescriptor.Confirmation("An object already exists with the same " +
								"name in the destination folder. Do you want to replace it?", "Replace object",
								NotifyDescriptor.OK_CANCEL_OPTION);
						if (DialogDisplayer.getDefault().notify(d) != NotifyDescriptor.OK_OPTION) {
							return false;
						}
						// A confirmed replace of a folder deletes the existing object whatever its
						// type before recreating it as a directory.
						sfsObject.delete();
					}
					SFSDirectory sfsDirectory = destination.getFileSystem().createDirectory((SFSDirectory)destination,
							source.getName().getBaseName());
					setCreateDirectoryProgress();
					// Only the first object created, the root of this copy, is recorded, so that a
					// cancel removes the whole copied tree at once.
					if (createdObject == null) {
						createdObject = sfsDirectory;
					}
					FileObject[] children = source.getChildren();
					for (int i = 0;i<children.length;i++) {
						if (isCanceled()) {
							return false;
						}
						if (!copyObject(children[i], sfsDirectory)) {
							return false;
						}
					}
					return true;
				}
				return false;
			} else if (source.getType() == FileType.FILE) {
				if (destination instanceof SFSDirectory) {
					SFSObject sfsObject = destination.getObject(source.getName().getBaseName());
					if (sfsObject == null) {
						SFSFile sfsFile = destination.getFileSystem().createFile((SFSDirectory)destination,
								source.getName().getBaseName());
						if (createdObject == null) {
							createdObject = sfsFile;
						}
						if (!isCanceled()) {
							copyFileContent(source, sfsFile);
						}
						// This returns true even when a cancel skipped the content copy; execute
						// then removes the created root.
						return true;
					}
					NotifyDescriptor d = new NotifyDescriptor.Confirmation("An object already exists with the same " +
							"name in the destination folder. Do you want to replace it?", "Replace object",
							NotifyDescriptor.OK_CANCEL_OPTION);
					if (DialogDisplayer.getDefault().notify(d) == NotifyDescriptor.OK_OPTION) {
						SFSFile sfsFile = null;
						// An existing versioned file is kept and receives a new revision instead
						// of being deleted, so its history survives.
						if ((sfsObject instanceof SFSFile) && sfsObject.isVersioned()) {
							sfsFile = (SFSFile)sfsObject;
						} else {
							sfsObject.delete();
							sfsFile = destination.getFileSystem().createFile((SFSDirectory)destination,
									source.getName().getBaseName());
						}
						if (!isCanceled()) {
							copyFileContent(source, sfsFile);
						}
						return true;
					}
				}
				// This is reached when the destination is not a directory or the user declined the
				// replacement.
				return false;
			}
		} catch (FileSystemException e) {
			throw new SafeException(e);
		}
		return false;
	}

	/**
	 * Copy a file content.
	 * @param source Source file.
	 * @param destination Destination file.
	 */
	private void copyFileContent(FileObject source, SFSFile destination) {
		// The revision is created before the streams are opened, so a failure while opening them
		// leaves that revision in place.
		SFSFileRevision revision = destination.createRevision();
		try {
			copyFileContentTask = new CopyFileContentTask(source.getContent().getInputStream(),
					revision.getOutputStream(), null, destination.getFileSystem(), source.getContent().getSize(),
					revision);
		} catch (FileSystemException e) {
			throw new SafeMachineException(e);
		}
		copyFileContentTask.addProgressListener(copyFileContentListener);
		try {
			copyFileContentTask.execute();
		} finally {
			// The reference is cleared even on failure so that a later cancel does not reach a
			// finished task.
			copyFileContentTask = null;
		}
	}

}
