package com.aldetec.safeMachine;

import com.aldetec.safeFS.AbstractTask;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.vfs2.AllFileSelector;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.bushe.swing.event.EventBus;

/**
 * Task used to delete an object in the place.
 */
public class DeletePlaceObjectTask extends AbstractTask implements SafeMachineTask {

	/**
	 * This static lock serializes place deletions across all instances of the task.
	 */
	private static Lock lock = new ReentrantLock();

	private PlaceNode node;
	private boolean executed;

	/**
	 * Construct a task to delete an object from the place.
	 * @param node Place node where to delete the object.
	 */
	public DeletePlaceObjectTask(PlaceNode node) {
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
		FileObject object = (FileObject)node.getObject();
		if (object == null) {
			executed = false;
			return;
		}
		lock.lock();
		try {
			// The node is removed from the index before the files are deleted, so it is gone from
			// the index even if deletion fails.
			NodeIndexer.getInstance().removeNode(node);
			object.delete(new AllFileSelector());
		} catch (FileSystemException e) {
			throw new SafeMachineException(e);
		} finally {
			// The nested finally releases the lock even if publishing the event throws.
			try {
				if (node.getParentNode() instanceof SafeMachineNode) {
					EventBus.publish(new NodeUpdatedEvent((SafeMachineNode)node.getParentNode()));
				}
			} finally {
				lock.unlock();
			}
		}
		// Windows are closed only after a successful deletion, outside the lock.
		node.closeOpenedWindows();
		executed = true;
	}

}
