/*
 * Task that repairs the SFSDirectory behind a safe directory node and then queues a refresh of
 * that node.
 */
package com.aldetec.safeMachine;

import com.aldetec.safeFS.AbstractTask;
import com.aldetec.safeFS.SFSDirectory;

public class RepairTask extends AbstractTask implements SafeMachineTask
{
	private SafeDirectoryNode directoryNode;
	private boolean executed;

	public RepairTask(SafeDirectoryNode directoryNode)
	{
		this.directoryNode = directoryNode;
	}

	public String getDisplayName()
	{
		return "Repairing " + directoryNode.getDisplayName();
	}
	
	public boolean isExecuted()
	{
		return executed;
	}

	public void execute()
	{
		try
		{
			((SFSDirectory)directoryNode.getObject()).repair();
		}
		finally
		{
			// The refresh is queued in finally, so the tree updates even when repair throws,
			// although executed is then left false.
			SafeMachineTaskExecutor.getDefault().execute(new RefreshTask(directoryNode, false));
		}

		executed = true;
	}
	
}
