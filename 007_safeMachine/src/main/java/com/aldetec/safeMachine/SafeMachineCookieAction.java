package com.aldetec.safeMachine;

import org.openide.nodes.Node;
import org.openide.util.actions.CallbackSystemAction;
import org.openide.windows.TopComponent;

/**
 * Base for actions whose target is the single activated node implementing a cookie type.
 */
public abstract class SafeMachineCookieAction extends CallbackSystemAction {

    protected Node.Cookie getCookie(Class<? extends Node.Cookie> cookieType) {
        Node[] nodes = TopComponent.getRegistry().getActivatedNodes();
        // Returns null unless exactly one node is selected and it implements the type.
        if (nodes.length == 1) {
            if (cookieType.isAssignableFrom(nodes[0].getClass())) {
                return (Node.Cookie) nodes[0];
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

}
