/*
 * Relays object-update events from the WebDAV side as node-update events on the same EventBus,
 * keyed by the file system's root id and the object's path. A single lazily created instance is
 * handed out, so subscribe and unsubscribe refer to the same object.
 */
package com.aldetec.safeFS.server;

import com.aldetec.safeFS.SFSObject;
import com.aldetec.safeFS.SafeFileSystem;
import com.aldetec.safeFS.server.webdav.ObjectUpdatedEvent;
import com.aldetec.safeMachine.NodeUpdatedEvent;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;

public class ObjectEventSubscriber implements EventSubscriber<ObjectUpdatedEvent> {
    private static ObjectEventSubscriber subscriber;

    private ObjectEventSubscriber() {
    }

    public void onEvent(ObjectUpdatedEvent event) {
        SFSObject obj = event.getObject();

        SafeFileSystem fs = obj.getFileSystem();

        // Objects with no file system are dropped without publishing anything.
        if (fs != null) {
            // For example, root id abc and path /docs/a.txt give the key "[abc]/docs/a.txt".
            EventBus.publish(new NodeUpdatedEvent(obj, "[" + fs.getRoot().getId() + "]" + obj.getPath()));
        }
    }

    public static ObjectEventSubscriber getInstance() {
        if (subscriber == null) {
            subscriber = new ObjectEventSubscriber();
        }

        return subscriber;
    }
}
