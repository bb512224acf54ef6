/*
 * Base for callback actions that act on the single selected node when that node itself implements
 * the requested cookie interface.
 */
package com.aldetec.safeMachine;

import org.openide.nodes.Node;
import org.openide.util.actions.CallbackSystemAction;
import org.openide.windows.TopComponent;

public abstract class SafeMachineCookieAction extends CallbackSystemAction {

    protected <T extends Node.Cookie> T getCookie(Class<T> cookieType) {
        Node[] nodes = TopComponent.getRegistry().getActivatedNodes();
        // No selection or several selected nodes give null, as does a node whose class does not
        // implement the cookie type.
        if (nodes.length == 1) {
            if (cookieType.isAssignableFrom(nodes[0].getClass())) {
                return cookieType.cast(nodes[0]);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

}
