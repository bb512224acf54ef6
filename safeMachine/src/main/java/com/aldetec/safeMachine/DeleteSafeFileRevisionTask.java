package com.aldetec.safeMachine;

import com.aldetec.safeFS.AbstractTask;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.bushe.swing.event.EventBus;

/**
 * Task used to delete a revision in the safe.
 */
public class DeleteSafeFileRevisionTask extends AbstractTask implements SafeMachineTask {

	/**
	 * This static lock serializes revision deletions across all instances of the task.
	 */
	private static Lock lock = new ReentrantLock();

	private SafeFileRevisionNode node;
	private boolean executed;

	/**
	 * Construct a task to delete a file revision from the safe.
	 * @param node Safe node representing the revision to delete.
	 */
	public DeleteSafeFileRevisionTask(SafeFileRevisionNode node) {
		super();
		this.node = node;
	}

	/**
	 * Get the name of the task.
	 * @return The name of the task.
	 */
	public String getDisplayName() {
		return "Deleting " + node.getDisplayName();
	}

	/**
	 * Return true if the task has been executed.
	 * @return True if the task has been executed.
	 */
	public boolean isExecuted() {
		return executed;
	}

	/**
	 * Execute the task.
	 */
	public void execute() {
		lock.lock();
		try {
			// The revision is removed through its own file, which the node supplies.
			node.getRevision().getFile().removeRevision(node.getRevision());
		} finally {
			// The parent is refreshed even if removal fails, and the lock is always released.
			try {
				if (node.getParentNode() instanceof SafeMachineNode) {
					EventBus.publish(new NodeUpdatedEvent((SafeMachineNode)node.getParentNode()));
				}
			} finally {
				lock.unlock();
			}
		}
		executed = true;
	}

}
