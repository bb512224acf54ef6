/*
 * Task that rolls a file back to the revision held by a revision node, then announces on the event
 * bus that the parent node was updated.
 */
package com.aldetec.safeMachine;

import com.aldetec.safeFS.AbstractTask;

import org.bushe.swing.event.EventBus;

public class RestoreSafeFileRevisionTask extends AbstractTask implements SafeMachineTask
{
	private SafeFileRevisionNode node;
	private boolean executed;

	public RestoreSafeFileRevisionTask(SafeFileRevisionNode node)
	{
		this.node = node;
	}

	public String getDisplayName()
	{
		return "Restoring " + node.getDisplayName();
	}
	
	public boolean isExecuted()
	{
		return executed;
	}

	public void execute()
	{
		try
		{
			node.getRevision().getFile().restoreRevision(node.getRevision());
		}
		finally
		{
			// The event is published in finally, so listeners redraw even after a failed restore;
			// a parent that is not a SafeMachineNode gets no event.
			if (node.getParentNode() instanceof SafeMachineNode)
				EventBus.publish(new NodeUpdatedEvent((SafeMachineNode)node.getParentNode()));
		}

		executed = true;
	}

}
