/*
 * Menu action that toggles revision display through a ShowRevisionsCookie found by getCookie. It
 * is enabled only when the cookie exists and canShowRevisions returns true. Its name reads "Hide"
 * while revisions are shown and "Show" otherwise.
 */
package com.aldetec.safeMachine;

import java.awt.event.ActionEvent;

import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class ShowRevisionsAction extends SafeMachineCookieAction {
    
    public void actionPerformed(ActionEvent ev) {
        ShowRevisionsCookie cookie = getCookie(ShowRevisionsCookie.class);
        if (cookie != null) {
            if (cookie.canShowRevisions()) {
                // Inverts the current state, so each invocation switches between shown and hidden.
                if (cookie.areRevisionsShown()) {
                    cookie.showRevisions(false);
                } else {
                    cookie.showRevisions(true);
                }
            }
        }
    }
    
    public boolean isEnabled() {
        ShowRevisionsCookie cookie = getCookie(ShowRevisionsCookie.class);
        if (cookie != null) {
            if (cookie.canShowRevisions()) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * With no usable cookie, the "Show" label is used as the default.
     */
    public String getName() {
        ShowRevisionsCookie cookie = getCookie(ShowRevisionsCookie.class);
        if (cookie != null) {
            if (cookie.canShowRevisions()) {
                if (cookie.areRevisionsShown()) {
                    return NbBundle.getMessage(ShowRevisionsAction.class, "CTL_HideRevisionsAction");
                } else {
                    return NbBundle.getMessage(ShowRevisionsAction.class, "CTL_ShowRevisionsAction");
                }
            }
        }
        
        return NbBundle.getMessage(ShowRevisionsAction.class, "CTL_ShowRevisionsAction");
    }
    
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }
    
}
