/*
 * Ties the server to the module lifecycle. On restore it subscribes to object-update events and
 * then initializes the platform server; on close it terminates the server and then unsubscribes.
 */
package com.aldetec.safeFS.server;

import com.aldetec.safeFS.server.webdav.ObjectUpdatedEvent;

import org.bushe.swing.event.EventBus;
import org.openide.modules.ModuleInstall;

public class Installer extends ModuleInstall {

    @Override
    public void restored() {
        // This is the same instance that close() passes, so the unsubscribe there removes this
        // subscription.
        EventBus.subscribe(ObjectUpdatedEvent.class, ObjectEventSubscriber.getInstance());

        SafeFSServer.getDefault().initialize();
    }

    @Override
    public void close() {
        SafeFSServer.getDefault().terminate();

        EventBus.unsubscribe(ObjectUpdatedEvent.class, ObjectEventSubscriber.getInstance());
    }
}
