/*
 * Node capability for repair; canRepair guards repair.
 */
package com.aldetec.safeMachine;

import org.openide.nodes.Node;

public interface RepairCookie extends Node.Cookie
{
	public boolean canRepair();

	public void repair();
}
