/*
 * Menu action that delegates to the SetObjectFilterCookie found through getCookie. It is enabled
 * only when such a cookie exists and canSetObjectFilter returns true.
 */
package com.aldetec.safeMachine;

import java.awt.event.ActionEvent;

import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class SetObjectFilterAction extends SafeMachineCookieAction {
    
    public void actionPerformed(ActionEvent ev) {
        SetObjectFilterCookie cookie = getCookie(SetObjectFilterCookie.class);
        // canSetObjectFilter is checked again at invocation, so the call does nothing when the
        // cookie is gone or refuses.
        if (cookie != null) {
            if (cookie.canSetObjectFilter()) {
                cookie.setObjectFilter();
            }
        }
    }
    
    public boolean isEnabled() {
        SetObjectFilterCookie cookie = getCookie(SetObjectFilterCookie.class);
        if (cookie != null) {
            if (cookie.canSetObjectFilter()) {
                return true;
            }
        }
        
        return false;
    }
    
    public String getName() {
        return NbBundle.getMessage(SetObjectFilterAction.class, "CTL_SetObjectFilterAction");
    }
    
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }
    
}
