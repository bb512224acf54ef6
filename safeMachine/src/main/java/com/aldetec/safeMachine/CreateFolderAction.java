package com.aldetec.safeMachine;

import java.awt.event.ActionEvent;

import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * Action to create a new folder. 
 */
public final class CreateFolderAction extends SafeMachineCookieAction {

	/**
	 * Action method.
	 * @param ev Event.
	 */
	public void actionPerformed(ActionEvent ev) {
		CreateFolderCookie cookie = getCookie(CreateFolderCookie.class);
		// The action runs only while the cookie exists and allows creation, the same test that
		// isEnabled uses.
		if (cookie != null && cookie.canCreateFolder()) {
			cookie.createFolder();
		}
	}

	/**
	 * Override the method to enable action based on cookie presence.
	 * @return True if action is enabled, false otherwise.
	 */
	public boolean isEnabled() {
		// The enabled state follows the node's current cookie, so it is re-evaluated against the
		// selection.
		CreateFolderCookie cookie = getCookie(CreateFolderCookie.class);
		if (cookie != null && cookie.canCreateFolder()) {
			return true;
		}
		return false;
	}

	/**
	 * Override the method to provide some human-readable name of the action,
	 * e.g. "Format code".
	 * @return Action name.
	 */
	public String getName() {
		return NbBundle.getMessage(CreateFolderAction.class, "CTL_CreateFolderAction");
	}

	/**
	 * Override the method to provide help context for the action,
	 * @return HelpCtx for this action
	 */
	public HelpCtx getHelpCtx() {
		return HelpCtx.DEFAULT_HELP;
	}

}
