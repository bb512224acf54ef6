/*
 * Context action that repairs the selected node through its RepairCookie. It is enabled, and acts,
 * only when such a cookie exists and canRepair returns true.
 */
package com.aldetec.safeMachine;

import java.awt.event.ActionEvent;

import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class RepairAction extends SafeMachineCookieAction
{

	public void actionPerformed(ActionEvent ev)
	{
		RepairCookie cookie = getCookie(RepairCookie.class);
		// canRepair is tested again at run time, since the selection may have changed after
		// enablement.
		if (cookie != null)
			if (cookie.canRepair())
				cookie.repair();
	}

	public boolean isEnabled()
	{
		RepairCookie cookie = getCookie(RepairCookie.class);
		if (cookie != null)
			if (cookie.canRepair())
				return true;

		return false;
	}

	public String getName()
	{
		return NbBundle.getMessage(RepairAction.class, "CTL_RepairAction");
	}

	public HelpCtx getHelpCtx()
	{
		return HelpCtx.DEFAULT_HELP;
	}

}
