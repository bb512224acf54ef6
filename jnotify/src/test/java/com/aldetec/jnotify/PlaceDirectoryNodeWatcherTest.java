/*
 * Checks that PlaceDirectoryNodeWatcher turns file events in a watched place directory into
 * NodeUpdatedEvents on the EventBus. Setup subscribes a recorder, builds a node for a temporary
 * folder, takes the watcher registered in the default lookup and starts watching the node. It then
 * pulls the watcher's private JNotify listener so the tests can call it directly. Events reach the
 * recorder on the Swing thread, so each test drains that thread before it checks them. Teardown
 * stops the watching and unsubscribes, so events from one test do not reach the next.
 */
package com.aldetec.jnotify;

import com.aldetec.safeMachine.NodeUpdatedEvent;
import com.aldetec.safeMachine.NodeWatcher;
import com.aldetec.safeMachine.PlaceDirectoryNode;
import com.aldetec.safeMachine.persistence.Place;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import net.contentobjects.jnotify.JNotifyListener;

import org.apache.commons.vfs2.VFS;
import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.util.Lookup;

import static org.junit.Assert.*;

public class PlaceDirectoryNodeWatcherTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Written on the Swing thread and read on the test thread, hence a thread-safe list.
     */
    private final List<NodeUpdatedEvent> events = new CopyOnWriteArrayList<>();
    /**
     * Subscribed strongly, so the recorder is not dropped while the test still needs it.
     */
    private final EventSubscriber<NodeUpdatedEvent> subscriber = events::add;

    private File dir;
    private PlaceDirectoryNode node;
    private PlaceDirectoryNodeWatcher watcher;
    private JNotifyListener listener;

    @Before
    public void setUp() throws Exception {
        EventBus.subscribeStrongly(NodeUpdatedEvent.class, subscriber);
        dir = tmp.newFolder("place");
        // An empty Place is enough for the watcher to track this folder.
        node = new PlaceDirectoryNode(VFS.getManager().resolveFile(dir.getAbsolutePath()), new Place());
        // the program finds the watcher through the default lookup (NodeIndexer)
        for (NodeWatcher w : Lookup.getDefault().lookupAll(NodeWatcher.class)) {
            if (w instanceof PlaceDirectoryNodeWatcher) {
                watcher = (PlaceDirectoryNodeWatcher) w;
            }
        }
        assertNotNull("PlaceDirectoryNodeWatcher is registered as a NodeWatcher", watcher);
        // JNotify's native library is not on the test's library path (and there is none for Arm):
        // the watcher logs and goes on; its listener is then called directly as JNotify would.
        watcher.watch(node);
        // The listener is private, so reflection is the only way to reach it.
        Field field = PlaceDirectoryNodeWatcher.class.getDeclaredField("listener");
        field.setAccessible(true);
        listener = (JNotifyListener) field.get(watcher);
    }

    @After
    public void tearDown() {
        // Both undo setUp, in reverse order.
        watcher.stopWatching(node);
        EventBus.unsubscribe(NodeUpdatedEvent.class, subscriber);
    }

    private void flushEvents() throws Exception {
        // EventBus delivers on the Swing event thread
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    public void fileCreatedPublishesUpdateOfWatchedDirectory() throws Exception {
        listener.fileCreated(1, dir.getAbsolutePath(), "new.txt");
        flushEvents();
        assertEquals(1, events.size());
        // NodeEventSubscriber finds the node to refresh by this index
        assertEquals(node.getIndex(), events.get(0).getIndex());
    }

    @Test
    public void fileDeletedWithBlankNameIsIgnored() throws Exception {
        // A name of only whitespace must publish nothing.
        listener.fileDeleted(1, dir.getAbsolutePath(), " ");
        flushEvents();
        assertTrue(events.isEmpty());
        // The same call with a real name publishes exactly one event.
        listener.fileDeleted(1, dir.getAbsolutePath(), "old.txt");
        flushEvents();
        assertEquals(1, events.size());
    }
}
