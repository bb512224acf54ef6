package com.aldetec.safeMachine;

import org.openide.nodes.Node;

/**
 * Cookie that allows new folders to be created in safe and place. 
 */
public interface CreateFolderCookie extends Node.Cookie {

	/**
	 * Create a new folder.
	 */
	public void createFolder();

	/**
	 * Return true if the supported nodes can create folders, false otherwise.
	 * @return True if supported nodes can create folders, false otherwise.
	 */
	public boolean canCreateFolder();

}
