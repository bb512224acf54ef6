/*
 * Context action that restores the selected node through its RestoreCookie. It is enabled, and
 * acts, only when such a cookie exists and canRestore returns true.
 */
package com.aldetec.safeMachine;

import java.awt.event.ActionEvent;

import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class RestoreAction extends SafeMachineCookieAction
{

	public void actionPerformed(ActionEvent ev)
	{
		RestoreCookie cookie = getCookie(RestoreCookie.class);
		// canRestore is checked again here because the node may have changed since the action was
		// enabled.
		if (cookie != null)
			if (cookie.canRestore())
				cookie.restore();
	}

	public boolean isEnabled()
	{
		RestoreCookie cookie = getCookie(RestoreCookie.class);
		if (cookie != null)
			if (cookie.canRestore())
				return true;

		return false;
	}

	public String getName()
	{
		return NbBundle.getMessage(RestoreAction.class, "CTL_RestoreAction");
	}

	public HelpCtx getHelpCtx()
	{
		return HelpCtx.DEFAULT_HELP;
	}

}
