/*
 * Menu action that delegates to a SetPasswordCookie from getCookie. It is enabled only when the
 * cookie exists and canSetPassword returns true, and it rechecks that condition before calling
 * setPassword.
 */
package com.aldetec.safeMachine;

import java.awt.event.ActionEvent;

import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class SetPasswordAction extends SafeMachineCookieAction {
    
    public void actionPerformed(ActionEvent ev) {
        SetPasswordCookie cookie = getCookie(SetPasswordCookie.class);
        if (cookie != null) {
            if (cookie.canSetPassword()) {
                cookie.setPassword();
            }
        }
    }
    
    public boolean isEnabled() {
        SetPasswordCookie cookie = getCookie(SetPasswordCookie.class);
        if (cookie != null) {
            if (cookie.canSetPassword()) {
                return true;
            }
        }
        
        return false;
    }
    
    public String getName() {
        return NbBundle.getMessage(SetPasswordAction.class, "CTL_SetPasswordAction");
    }
    
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }
    
}
