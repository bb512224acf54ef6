/*
 * Watches local directories behind PlaceDirectoryNode instances with JNotify and republishes their
 * changes as NodeUpdatedEvent messages on the EventBus. watch turns a node into a local path,
 * registers a recursive-off watch for any file event and records the returned watch id per node,
 * and stopWatching later looks that id up to unregister it. A single shared Listener serves every
 * watch and, whatever the event, publishes the watched root directory's URL rather than the
 * changed entry's.
 */
package com.aldetec.jnotify;

import com.aldetec.safeMachine.NodeUpdatedEvent;
import com.aldetec.safeMachine.NodeWatcher;
import com.aldetec.safeMachine.PlaceDirectoryNode;
import com.aldetec.safeMachine.SafeMachineException;
import com.aldetec.safeMachine.SafeMachineNode;

import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

import net.contentobjects.jnotify.JNotify;
import net.contentobjects.jnotify.JNotifyListener;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.VFS;
import org.bushe.swing.event.EventBus;
import org.openide.util.Utilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The node watcher will watch modify/delete/add event of directory and publish
 * to nodes index action.
 */
public class PlaceDirectoryNodeWatcher implements NodeWatcher {

    private final Logger logger = LoggerFactory.getLogger(PlaceDirectoryNodeWatcher.class);

    /**
     * Maps each watched node to the id JNotify returned, so stopWatching can remove the matching
     * watch; a concurrent map lets watch and stopWatching run on different threads.
     */
    private ConcurrentHashMap<PlaceDirectoryNode, Integer> nodes;

    private Listener listener;

    public PlaceDirectoryNodeWatcher() {
        nodes = new ConcurrentHashMap<>();
        listener = new Listener();
    }

    @Override
    public void watch(SafeMachineNode node) {
        if (node instanceof PlaceDirectoryNode) {
            PlaceDirectoryNode directoryNode = (PlaceDirectoryNode) node;
            // getPath sits outside the try below, so a SafeMachineException from it escapes watch
            // instead of being logged.
            String path = getPath(directoryNode);
            if (path == null) {
                return;
            }
            // created, deleted, modified and renamed events
            int mask = JNotify.FILE_ANY;
            try {
                // A second watch of an equal node replaces the stored id; a failed addWatch stores
                // nothing, so a later stopWatching simply returns.
                nodes.put(directoryNode, JNotify.addWatch(path, mask, false, listener));
            } catch (Throwable t) {
                logger.error("Watch '" + directoryNode.getDisplayName() + "' failed.", t);
            }
        }
    }

    @Override
    public void stopWatching(SafeMachineNode node) {
        if (node instanceof PlaceDirectoryNode) {
            Integer watchID = nodes.get(node);
            if (watchID == null) {
                return;
            }
            try {
                // The entry is dropped before removeWatch, so it is forgotten even when JNotify
                // fails to remove the watch.
                nodes.remove(node);
                JNotify.removeWatch(watchID);
            } catch (Throwable t) {
                logger.error("Stop watching '" + node.getDisplayName() + "' failed.", t);
            }
        }
    }

    /**
     * Get a path of a place directory.
     * Not file and remoted url(sftp, ftp, http, etc.) will be filtered out.
     *
     * @param node is a PlaceDirectoryNode will be translated the path.
     * @return the path of the directory, null if it is not expected.
     */
    private String getPath(PlaceDirectoryNode node) {
        try {
            FileObject object = (FileObject) node.getObject(false);
            if (object == null) {
                return null;
            }
            URL url = object.getURL();
            // Only file-scheme URLs pass, so remote VFS locations are never watched and watch just
            // returns.
            if (!url.toString().startsWith("file://")) {
                return null;
            }
            // A fixed count of leading characters is cut from the URL path: three on Windows, two
            // elsewhere.
            if (Utilities.isWindows()) {
                return object.getURL().getPath().substring(3);
            } else {
                return object.getURL().getPath().substring(2);
            }
        } catch (Exception e) {
            // Any failure, including a missing URL, is rethrown unchecked as SafeMachineException.
            throw new SafeMachineException(e);
        }
    }


    /**
     * This listener class will translate path to a URL addr and publish event
     * to the nodes index.
     */
    private class Listener implements JNotifyListener {

        @Override
        public void fileRenamed(int wd, String rootPath, String oldName, String newName) {
            sendEvent(rootPath);
        }

        @Override
        public void fileModified(int wd, String rootPath, String name) {
            sendEvent(rootPath);
        }

        @Override
        public void fileDeleted(int wd, String rootPath, String name) {
            // Delete notifications with a null or blank name are ignored; the other callbacks
            // publish unconditionally.
            if (name != null && name.trim().length() > 0) {
                sendEvent(rootPath);
            }
        }

        @Override
        public void fileCreated(int wd, String rootPath, String name) {
            sendEvent(rootPath);
        }

        private void sendEvent(String path) {
            URL url;
            try {
                // A resolve failure is rethrown as SafeMachineException out of the JNotify
                // callback, so no event is published for that change.
                url = VFS.getManager().resolveFile(path).getURL();
            } catch (Exception e) {
                throw new SafeMachineException(e);
            }
            try {
                EventBus.publish(new NodeUpdatedEvent(this, url));
            } catch (Throwable t) {
                // Publish failures are only logged, without the throwable, so one failed delivery
                // does not stop later notifications.
                logger.error("Publish event to node index '" + url + "' failed.");
            }
        }
    }
}
