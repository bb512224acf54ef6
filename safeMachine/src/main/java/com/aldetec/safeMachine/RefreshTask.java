/*
 * Task that refreshes one node, optionally reloading its content as well. In silent mode any
 * exception from the refresh is swallowed. Otherwise the exception propagates and executed stays
 * false.
 */
package com.aldetec.safeMachine;

import com.aldetec.safeFS.AbstractTask;

public class RefreshTask extends AbstractTask implements SafeMachineTask
{
	private RefreshableNode node;
	private boolean refreshContent;
	private boolean silent;
	private boolean executed;

	public RefreshTask(RefreshableNode node, boolean refreshContent)
	{
		this(node, refreshContent, false);
	}

	public RefreshTask(RefreshableNode node, boolean refreshContent, boolean silent)
	{
		this.node = node;
		this.refreshContent = refreshContent;
		this.silent = silent;
	}

	public String getDisplayName()
	{
		return "Refreshing " + node.getDisplayName();
	}
	
	public boolean isExecuted()
	{
		return executed;
	}

	public void execute()
	{
		if (silent)
		{
			try
			{
				node.refreshNode(refreshContent);
			}
			catch (Exception e)
			{
				// Ignore exception in this mode
			}
		}
		else
		{
			node.refreshNode(refreshContent);
		}

		// Reached only when the refresh returned normally or ran in silent mode.
		executed = true;
	}

}
