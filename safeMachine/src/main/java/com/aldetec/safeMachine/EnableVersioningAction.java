/*
 * A context action that turns versioning on or off for the selected node through its
 * EnableVersioningCookie. It is enabled only when the cookie exists and canEnableVersioning is
 * true. Its label reads "disable" or "enable" from the current state. Disabling asks for OK/Cancel
 * confirmation, because it clears the history of the object and its descendants; enabling happens
 * at once.
 */
package com.aldetec.safeMachine;

import java.awt.event.ActionEvent;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/***********************************************************
 *
 * Description:  "Enable versioning" action
 *
 ***********************************************************/
public class EnableVersioningAction extends SafeMachineCookieAction {
    
    public void actionPerformed(ActionEvent ev) {
        EnableVersioningCookie cookie = getCookie(EnableVersioningCookie.class);
        if (cookie != null && cookie.canEnableVersioning()){
            if (cookie.isVersioningEnabled()){
                NotifyDescriptor d = new NotifyDescriptor.Confirmation(
                    "Disabling versioning will clear the history of the object and its descendants. Are you sure you want to disable versioning?",
                    "Disable versioning", NotifyDescriptor.OK_CANCEL_OPTION);
                // Only OK disables versioning; Cancel or closing the dialog leaves it on.
                if (DialogDisplayer.getDefault().notify(d) == NotifyDescriptor.OK_OPTION){
                    cookie.enableVersioning(false);
                }                    
            }else {
                cookie.enableVersioning(true);
            }
        }
    }
    
    public boolean isEnabled() {
        EnableVersioningCookie cookie = getCookie(EnableVersioningCookie.class);
        if (cookie != null && cookie.canEnableVersioning()){
            return true;
        }
        return false;
    }

    public String getName() {
        EnableVersioningCookie cookie = getCookie(EnableVersioningCookie.class);
        if (cookie != null && cookie.canEnableVersioning()){
            if (cookie.isVersioningEnabled()){
                return NbBundle.getMessage( EnableVersioningAction.class, "CTL_DisableVersioningAction" );
            }else {
                return NbBundle.getMessage( EnableVersioningAction.class, "CTL_EnableVersioningAction" );
            }
        }
        // With no cookie, or one that forbids versioning, the label falls back to the enable text.
        return NbBundle.getMessage( EnableVersioningAction.class, "CTL_EnableVersioningAction" );
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }
    
}
