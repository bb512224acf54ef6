/*
 * Menu action that opens the selected node in the platform shell, such as Finder on macOS. The
 * launcher is fetched once from the default server when the action is constructed. When that
 * launcher is null the action stays disabled and does nothing. Both enablement and execution ask
 * the node's LaunchCommandCookie whether it can launch with this launcher.
 */
package com.aldetec.safeFS.server;

import com.aldetec.safeMachine.LaunchCommandCookie;
import com.aldetec.safeMachine.SafeMachineCookieAction;

import java.awt.event.ActionEvent;

import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class LaunchShellCommandAction extends SafeMachineCookieAction {
    public static final int MENU_POSITION = 1410;
    private ShellCommandLauncher launcher;

    public LaunchShellCommandAction() {
        // This launcher stays fixed for the action's lifetime, so a server installed later through
        // setDefault is not seen here.
        launcher = SafeFSServer.getDefault().getShellCommandLauncher();
    }

    public void actionPerformed(ActionEvent ev) {
        if (launcher != null) {
            LaunchCommandCookie cookie = getCookie(LaunchCommandCookie.class);

            if (cookie != null) {
                // This repeats the check in isEnabled, so a cookie that refuses the launcher is
                // never asked to launch.
                if (cookie.canLaunchCommand(launcher)) {
                    cookie.launchCommand(launcher);
                }
            }
        }
    }

    public boolean isEnabled() {
        LaunchCommandCookie cookie = getCookie(LaunchCommandCookie.class);

        if (cookie != null) {
            if (launcher != null) {
                if (cookie.canLaunchCommand(launcher)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public String getName() {
        // Without a launcher the label ends in the generic word Shell. With one it uses the
        // launcher's shell name, e.g. the label text followed by " Finder...".
        if (launcher == null) {
            return NbBundle.getMessage(LaunchShellCommandAction.class, "CTL_LaunchShellCommandAction") + " Shell...";
        } else {
            return NbBundle.getMessage(LaunchShellCommandAction.class, "CTL_LaunchShellCommandAction") + " " + launcher.getShellName() + "...";
        }
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }
}
