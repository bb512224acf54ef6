/*
 * Context action that opens the selected folder: it fetches an OpenFolderCookie through getCookie,
 * is enabled only when that cookie exists and reports canOpenFolder, and then hands the work to
 * openFolder.
 */
package com.aldetec.safeMachine;

import java.awt.event.ActionEvent;

import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public final class OpenFolderAction extends SafeMachineCookieAction {

    public void actionPerformed(ActionEvent ev) {
        OpenFolderCookie openFolderCookie = getCookie(OpenFolderCookie.class);
        // Repeats the isEnabled test, so a missing or refusing cookie makes the action do nothing.
        if (openFolderCookie != null && openFolderCookie.canOpenFolder()) {
            openFolderCookie.openFolder();
        }
    }

    public boolean isEnabled() {
        OpenFolderCookie openFolderCookie = getCookie(OpenFolderCookie.class);
        if (openFolderCookie != null && openFolderCookie.canOpenFolder()) {
            return true;
        } else {
            return false;
        }
    }

    public String getName() {
        return NbBundle.getMessage(OpenFolderAction.class, "CTL_OpenFolderAction");
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

}
