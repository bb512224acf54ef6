/*
 * Capability that SetObjectFilterAction looks up on a node and invokes.
 */
package com.aldetec.safeMachine;

import org.openide.nodes.Node;

public interface SetObjectFilterCookie extends Node.Cookie {
    
    public boolean canSetObjectFilter();
    public void setObjectFilter();
    
}
