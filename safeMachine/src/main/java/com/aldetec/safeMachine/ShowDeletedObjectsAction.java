/*
 * Menu action that toggles whether deleted objects are shown, through a ShowDeletedObjectsCookie
 * found by getCookie. It is enabled only when the cookie exists and canShowDeletedObjects returns
 * true. Its label names the action a click would perform.
 */
package com.aldetec.safeMachine;

import java.awt.event.ActionEvent;

import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class ShowDeletedObjectsAction extends SafeMachineCookieAction {
    
    public void actionPerformed(ActionEvent ev) {
        ShowDeletedObjectsCookie cookie = getCookie(ShowDeletedObjectsCookie.class);
        if (cookie != null) {
            if (cookie.canShowDeletedObjects()) {
                // Flips the current state: shown becomes hidden and hidden becomes shown.
                if (cookie.areDeletedObjectsShown()) {
                    cookie.showDeletedObjects(false);
                } else {
                    cookie.showDeletedObjects(true);
                }
            }
        }
    }
    
    public boolean isEnabled() {
        ShowDeletedObjectsCookie cookie = getCookie(ShowDeletedObjectsCookie.class);
        if (cookie != null) {
            if (cookie.canShowDeletedObjects()) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Returns the "Hide" label while deleted objects are shown, and the "Show" label in every
     * other case, including when no usable cookie exists.
     */
    public String getName() {
        ShowDeletedObjectsCookie cookie = getCookie(ShowDeletedObjectsCookie.class);
        if (cookie != null) {
            if (cookie.canShowDeletedObjects()) {
                if (cookie.areDeletedObjectsShown()) {
                    return NbBundle.getMessage(ShowDeletedObjectsAction.class, "CTL_HideDeletedObjectsAction");
                } else {
                    return NbBundle.getMessage(ShowDeletedObjectsAction.class, "CTL_ShowDeletedObjectsAction");
                }
            }
        }
        
        return NbBundle.getMessage(ShowDeletedObjectsAction.class, "CTL_ShowDeletedObjectsAction");
    }
    
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }
    
}
