package com.aldetec.safeMachine;

import com.aldetec.common.ProgressListener;
import com.aldetec.safeFS.AbstractProgressableTask;
import com.aldetec.safeFS.CopyTask;
import com.aldetec.safeFS.ProgressableTask;
import com.aldetec.safeFS.SFSDirectory;
import com.aldetec.safeFS.SFSFile;
import com.aldetec.safeFS.SFSObject;
import com.aldetec.safeFS.SFSToolkit;
import com.aldetec.safeFS.SafeTask;

import org.bushe.swing.event.EventBus;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/**
 * Task used to copy an object within the safe.
 */
public class CopySafeToSafeTask extends AbstractProgressableTask implements SafeMachineTask {

	private ProgressableTask subTask;
	private SafeNode sourceNode;
	private SafeNode destinationNode;
	private boolean executed;

	/**
	 * Construct a task to copy an object within the safe.
	 * @param sourceNode Safe node representing the source object.
	 * @param destinationNode Safe node representing the destination folder.
	 */
	public CopySafeToSafeTask(SafeNode sourceNode, SafeNode destinationNode) {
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
	 * Get the sub-task.
	 * @return The sub-task.
	 */
	protected ProgressableTask getSubTask() {
		return subTask;
	}

	/**
	 * Set the sub-task.
	 * @param subTask The sub-task.
	 */
	protected void setSubTask(ProgressableTask subTask) {
		this.subTask = subTask;
	}

	/**
	 * Get the safe node representing the source object.
	 * @return Safe node representing the source object.
	 */
	protected SafeNode getSourceNode() {
		return sourceNode;
	}

	/**
	 * Get the safe node representing the destination object.
	 * @return Safe node representing the destination object.
	 */
	protected SafeNode getDestinationNode() {
		return destinationNode;
	}

	/**
	 * Return true if the task has been executed.
	 * @return True if the task has been executed.
	 */
	public boolean isExecuted() {
		return executed;
	}

	/**
	 * Set the execution status of the task.
	 * @param executed Execution status of the task.
	 */
	protected void setExecuted(boolean executed) {
		this.executed = executed;
	}

	/**
	 * Cancel the task.
	 */
	public void cancel() {
		super.cancel();
		// Read the field once into a local because transferObject clears it when the sub-task
		// ends.
		SafeTask task = subTask;
		if (task != null) {
			task.cancel();
		}
	}

	/**
	 * Execute the task.
	 */
	public void execute() {
		setProgress(0);
		SFSObject sourceObject = (SFSObject)sourceNode.getObject();
		SFSObject destinationObject = (SFSObject)destinationNode.getObject();
		if (sourceObject == null || destinationObject == null) {
			executed = false;
			return;
		}
		try {
			executed = copyObject(sourceObject, destinationObject);
		} finally {
			EventBus.publish(new NodeUpdatedEvent(destinationNode));
		}
	}

	/**
	 * Copy the source object into the destination object.
	 * @param source Source object.
	 * @param destination Destination object.
	 * @return True if successful, false otherwise.
	 */
	private boolean copyObject(SFSObject source, SFSObject destination) {
		// Copying an object onto itself, or a folder into its own subtree, is refused.
		if (source.equals(destination)) {
			return false;
		}
		if (SFSToolkit.isParent(destination, source)) {
			return false;
		}
		// A deleted source may only be copied into a versioned destination.
		if (source.isDeleted() && !destination.isVersioned()) {
			return false;
		}
		if (source instanceof SFSDirectory) {
			if (destination instanceof SFSDirectory) {
				if (!source.isDeleted()) {
					SFSObject sfsObject = destination.getObject(source.getName());
					if (sfsObject != null) {
						if (SFSToolkit.isParent(source, sfsObject)) {
							return false;
						}
						// When copying into the source's own folder, the copy gets a free name,
						// for example "Copy of a", then "Copy of a 1", and the existing object is
						// kept.
						if (source.getParentObject().equals(destination)) {
							// Copy in the same folder
							transferObject(source, destination, getCopyName("Copy of " + source.getName(), (SFSDirectory)destination));
							return true;
						} else {
							NotifyDescriptor d = new NotifyDescriptor.Confirmation("An object already exists with " +
									"the same name in the destination folder. Do you want to replace it?", 
									"Replace object", NotifyDescriptor.OK_CANCEL_OPTION);
							if (DialogDisplayer.getDefault().notify(d) != NotifyDescriptor.OK_OPTION) {
								return false;
							}
							// Any other name clash replaces the existing object only after the
							// user confirms.
							sfsObject.delete();
						}
					}
				}
				transferObject(source, destination);
				return true;
			}
			return false;
		} else if (source instanceof SFSFile) {
			if (destination instanceof SFSDirectory) {
				// A deleted file skips the name-clash check and is transferred directly.
				if (source.isDeleted()) {
					transferObject(source, destination);
					return true;
				}
				SFSObject sfsObject = destination.getObject(source.getName());
				if (sfsObject == null) {
					transferObject(source, destination);
					return true;
				}
				if (SFSToolkit.isParent(source, sfsObject)) {
					return false;
				}
				if (source.getParentObject().equals(destination)) {
					// Copy in the same folder
					transferObject(source, destination.getFileSystem().createFile((SFSDirectory)destination,
							getCopyName("Copy of " + source.getName(), (SFSDirectory)destination), source.isVersioned(),
							source.isDeleted()));
				} else {
					NotifyDescriptor d = new NotifyDescriptor.Confirmation("An object already exists with the " +
							"same name in the destination folder. Do you want to replace it?", "Replace object", 
							NotifyDescriptor.OK_CANCEL_OPTION);
					if (DialogDisplayer.getDefault().notify(d) != NotifyDescriptor.OK_OPTION) {
						return false;
					}
					SFSFile file = null;
					// A versioned existing file is reused so that its history is kept.
					if ((sfsObject instanceof SFSFile) && sfsObject.isVersioned()) {
						file = (SFSFile)sfsObject;
					} else {
						sfsObject.delete();
						file = destination.getFileSystem().createFile((SFSDirectory)destination, 
								source.getName());
					}
					transferObject(source, file);
				}
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Transfer a source object into the destination object.
	 * @param source Source object.
	 * @param destination Destination object.
	 */
	protected void transferObject(SFSObject source, SFSObject destination) {
		transferObject(source, destination, null);
	}

	/**
	 * Transfer a source object into the destination object under a new name.
	 * @param source Source object.
	 * @param destination Destination object.
	 * @param newName Name of the transferred object, or null to keep the source name.
	 */
	protected void transferObject(SFSObject source, SFSObject destination, String newName) {
		subTask = new CopyTask(source, destination, newName);
		subTask.addProgressListener(new ProgressListener() {
			public void setProgress(double progress) {
				CopySafeToSafeTask.this.setProgress(progress);
			}
		});
		subTask.execute();
		// Unlike the other copy paths, the field is not cleared when execute throws.
		subTask = null;
	}

	/**
	 * Get a name for an object to be copied.
	 * @param pattern Name pattern.
	 * @param directory Destination directory.
	 * @return Name for the object to be copied.
	 */
	private String getCopyName(String pattern, SFSDirectory directory) {
		// The loop ends at the first free suffix, counting up from 1.
		if (directory.getObject(pattern) == null) {
			return pattern;
		}
		int count = 1;
		while (true) {
			String name = pattern + " " + count;
			if (directory.getObject(name) == null) {
				return name;
			}
			count++;
		}
	}

}
