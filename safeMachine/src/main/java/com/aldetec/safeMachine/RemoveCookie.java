/*
 * Node capability for removal, invoked by RemoveAction and implemented by PlaceRootNode.
 */
package com.aldetec.safeMachine;

import org.openide.nodes.Node;

public interface RemoveCookie extends Node.Cookie
{
	public void remove();
}
