/*
 * Node that can name itself for task labels and reload itself, with or without its content.
 */
package com.aldetec.safeMachine;

public interface RefreshableNode
{
	public String getDisplayName();

	public void refreshNode();

	public void refreshNode(boolean refreshContent);
}
