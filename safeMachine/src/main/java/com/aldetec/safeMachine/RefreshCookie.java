/*
 * Node capability for refreshing; callers test canRefresh before calling refresh.
 */
package com.aldetec.safeMachine;

import org.openide.nodes.Node;

public interface RefreshCookie extends Node.Cookie
{
	public boolean canRefresh();

	public void refresh();
}
