/*
 * Task that undeletes the object shown by a safe node, provided its parent folder keeps versions
 * and the object is marked deleted. If another object already uses the same name, an error dialog
 * blocks the restore. Otherwise the object is restored and the parent node is announced as updated
 * on the event bus.
 */
package com.aldetec.safeMachine;

import com.aldetec.safeFS.AbstractTask;
import com.aldetec.safeFS.SFSObject;

import org.bushe.swing.event.EventBus;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

public class RestoreSafeObjectTask extends AbstractTask implements SafeMachineTask
{
	private SafeNode node;
	private boolean executed;

	public RestoreSafeObjectTask(SafeNode node)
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
		SFSObject object = (SFSObject)node.getObject();
		// A null object ends the task without marking it executed.
		if (object == null)
			return;

		if (object.getParentObject().isVersioned() && object.isDeleted())
		{
			String name = object.getName();
			// For example, a deleted "report.txt" cannot come back while another "report.txt"
			// exists in the same folder.
			if (object.getParentObject().objectExists(name))
			{
				NotifyDescriptor d = new NotifyDescriptor.Message("The object can not be restored.\n The object name '" + name + "' is already used in this folder.", NotifyDescriptor.ERROR_MESSAGE);
				DialogDisplayer.getDefault().notify(d);
			}
			else
			{
				try
				{
					object.restore();
				}
				finally
				{
					if (node.getParentNode() instanceof SafeMachineNode)
						EventBus.publish(new NodeUpdatedEvent((SafeMachineNode)node.getParentNode()));
				}
			}
		}

		// Also reached when nothing was restored (the folder is not versioned, the object is not
		// deleted, or the name is taken), so executed only means the task ran to the end.
		executed = true;
	}
}
