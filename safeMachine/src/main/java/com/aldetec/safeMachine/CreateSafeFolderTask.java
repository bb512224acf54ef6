package com.aldetec.safeMachine;

import com.aldetec.safeFS.AbstractTask;
import com.aldetec.safeFS.SFSDirectory;

import org.bushe.swing.event.EventBus;

/**
 * Task used to create a new folder in the safe.
 */
public class CreateSafeFolderTask extends AbstractTask implements SafeMachineTask {

	private SafeDirectoryNode directoryNode;
	private boolean executed;

	/**
	 * Construct the task.
	 * @param directoryNode Safe directory node.
	 */
	public CreateSafeFolderTask(SafeDirectoryNode directoryNode) {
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
		SFSDirectory directory = (SFSDirectory)directoryNode.getObject();
		// A null node object returns without marking the task executed and without publishing an
		// event.
		if (directory == null) {
			return;
		}
		try {
			directory.getFileSystem().createDirectory(directory, getFolderName("untitled folder", directory));
		} finally {
			// The refresh event is published even if creation throws, leaving executed false.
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
	private String getFolderName(String pattern, SFSDirectory directory) {
		// Free names are checked in turn: "untitled folder", then "untitled folder 1", and so on.
		if (!directory.objectExists(pattern)) {
			return pattern;
		}
		int count = 1;
		while (true) {
			String name = pattern + " " + count;
			if (!directory.objectExists(name)) {
				return name;
			}
			count++;
		}
	}
}
