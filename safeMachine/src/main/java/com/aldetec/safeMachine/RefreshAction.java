/*
 * Context action that refreshes the selected node through its RefreshCookie. It is enabled, and
 * acts, only when such a cookie exists and reports that a refresh is possible.
 */
package com.aldetec.safeMachine;

import java.awt.event.ActionEvent;

import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class RefreshAction extends SafeMachineCookieAction
{

	public void actionPerformed(ActionEvent ev)
	{
		RefreshCookie cookie = getCookie(RefreshCookie.class);
		// canRefresh is checked again here because the node's state may have changed since the
		// action was enabled.
		if (cookie != null)
			if (cookie.canRefresh())
				cookie.refresh();
	}

	public boolean isEnabled()
	{
		RefreshCookie cookie = getCookie(RefreshCookie.class);
		if (cookie != null)
			if (cookie.canRefresh())
				return true;

		return false;
	}

	public String getName()
	{
		return NbBundle.getMessage(RefreshAction.class, "CTL_RefreshAction");
	}

	public HelpCtx getHelpCtx()
	{
		return HelpCtx.DEFAULT_HELP;
	}

}
