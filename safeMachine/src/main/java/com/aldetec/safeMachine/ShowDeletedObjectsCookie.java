package com.aldetec.safeMachine;

import org.openide.nodes.Node;

/**
 * Node capability for querying and switching the display of deleted objects, used by
 * ShowDeletedObjectsAction.
 */
public interface ShowDeletedObjectsCookie extends Node.Cookie {
    
    public boolean canShowDeletedObjects();
    public boolean areDeletedObjectsShown();
    public void showDeletedObjects(boolean show);
    
}
