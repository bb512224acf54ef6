/*
 * A node capability read by EnableVersioningAction: whether versioning may be toggled, whether it
 * is on now, and a method to set it.
 */
package com.aldetec.safeMachine;

import org.openide.nodes.Node;

/***********************************************************
 *
 * Description:  Cookie for "enable versioning"
 * 
 ***********************************************************/
public interface EnableVersioningCookie extends Node.Cookie {
    boolean canEnableVersioning();
    boolean isVersioningEnabled();
    void enableVersioning(boolean enable);
}
