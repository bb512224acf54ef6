/*
 * Menu action bound to one RemoveCookie at construction. Triggering it hands off to that cookie's
 * remove, which for a place asks for confirmation first.
 */
package com.aldetec.safeMachine;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.openide.util.NbBundle;

public final class RemoveAction extends AbstractAction {

	private final RemoveCookie context;

	public RemoveAction(RemoveCookie context)
	{
		putValue(Action.NAME, NbBundle.getMessage(RemoveAction.class, "CTL_RemoveAction"));
		this.context = context;
	}

	public void actionPerformed(ActionEvent e)
	{
		context.remove();
	}
}
