/*
 * Node capability that SetPasswordAction queries and invokes to set a password.
 */
package com.aldetec.safeMachine;

import org.openide.nodes.Node;

public interface SetPasswordCookie extends Node.Cookie {
    
    public boolean canSetPassword();
    public void setPassword();
    
}
