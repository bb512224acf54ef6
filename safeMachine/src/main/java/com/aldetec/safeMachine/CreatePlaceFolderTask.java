package com.aldetec.safeMachine;

import com.aldetec.safeFS.AbstractTask;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.bushe.swing.event.EventBus;

/**
 * Task used to create a new folder in the place.
 */
public class CreatePlaceFolderTask extends AbstractTask implements SafeMachineTask {

	private PlaceDirectoryNode directoryNode;
	private boolean executed;

	/**
	 * Construct the task.
	 * @param directoryNode Place directory node.
	 */
	public CreatePlaceFolderTask(PlaceDirectoryNode directoryNode) {
		super();
		this.directoryNode = directoryNode;
	}

	/**
	 * Get the name of the task.
	 * @return The name of the task.
	 */
	public String getDisplayName() {
		return "Creating folder";
	}

	/**
	 * Get the executed status of the task.
	 * @return True if the task has been executed.
	 */
	public boolean isExecuted() {
		return executed;
	}

	/**
	 * Execute the task.
	 */
	public void execute() {
		FileObject directory = (FileObject)directoryNode.getObject();
		if (directory == null) {
			return;
		}
		try {
			// Produces a free name such as "untitled folder" or "untitled folder 2", then creates
			// it inside the directory.
			FileObject fo = directory.resolveFile(getFolderName("untitled folder", directory));
			fo.createFolder();
		} catch (FileSystemException err) {
			throw new SafeMachineException(err);
		} finally {
			// The refresh event is published even when creation fails, while executed stays false.
			EventBus.publish(new NodeUpdatedEvent(directoryNode));
		}
		executed = true;
	}

	/**
	 * Get a name for a new folder.
	 * @param pattern Name pattern.
	 * @param directory Directory where object is to be created.
	 * @return Name for a folder.
	 */
	private String getFolderName(String pattern, FileObject directory) {
		try {
			// A null child means the name is free, and counting starts at suffix 1.
			if (directory.getChild(pattern) == null) {
				return pattern;
			}
			int count = 1;
			while (true) {
				String name = pattern + " " + count;
				if (directory.getChild(name) == null) {
					return name;
				}
				count++;
			}
		} catch (FileSystemException e) {
			throw new SafeMachineException(e);
		}
	}

}
