/*
 * Node capability for checking and performing the opening of a folder.
 */
package com.aldetec.safeMachine;

import org.openide.nodes.Node;

public interface OpenFolderCookie extends Node.Cookie {
    
    public boolean canOpenFolder();
    public void openFolder();
    
}
