/*
 * Node capability for restoring; canRestore guards restore.
 */
package com.aldetec.safeMachine;

import org.openide.nodes.Node;

public interface RestoreCookie extends Node.Cookie
{
	public boolean canRestore();

	public void restore();
}
