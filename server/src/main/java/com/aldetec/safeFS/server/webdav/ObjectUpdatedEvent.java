/*
 * Carries the updated SFSObject; the reference is set once and has no setter.
 */
package com.aldetec.safeFS.server.webdav;

import com.aldetec.safeFS.SFSObject;

public class ObjectUpdatedEvent {
	private SFSObject object;
	
	public ObjectUpdatedEvent(SFSObject object) {
		this.object = object;
	}
	
	public SFSObject getObject() {
		return object;
	}

}
