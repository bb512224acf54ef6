package com.aldetec.safeMachine;

import org.openide.nodes.Node;

/**
 * Node capability for querying and switching revision display, used by ShowRevisionsAction.
 */
public interface ShowRevisionsCookie extends Node.Cookie {
    
    public boolean canShowRevisions();
    public boolean areRevisionsShown();
    public void showRevisions(boolean show);
    
}
