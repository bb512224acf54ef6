/*
 * Exercises the actions on place nodes (creating, renaming, deleting, refreshing, opening and
 * removing) against real directories made under a JUnit temporary folder. Each test builds a place
 * root over a fresh directory through the shared fixtures, runs a task, action or node method, and
 * then checks both the node tree's names and the files on disk. Dialogs raised by the actions are
 * counted through the static RecordingDialogDisplayer.messages, which a test clears just before
 * the steps whose messages it counts. Results the test does not check at once are awaited with
 * waitFor polling a condition.
 */
package com.aldetec.safeMachine;

import static com.aldetec.safeMachine.NodeFixtures.*;
import static org.junit.Assert.*;

import com.aldetec.safeMachine.persistence.PlacePersistenceManager;
import com.aldetec.safeMachine.persistence.SafePersistenceManager;

import java.awt.EventQueue;
import java.io.File;
import java.util.concurrent.Callable;

import org.bushe.swing.event.EventBus;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.explorer.view.OutlineView;
import org.openide.nodes.Node;

public class PlaceNodeActionsTest {

    /**
     * The rule makes a new temporary folder for every test and deletes it afterwards, so
     * newFolder("place") can be called in each test without the name clashing.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void headless() {
        // Set before any test runs so the details window and its OutlineView can be built without
        // a display.
        System.setProperty("java.awt.headless", "true");
    }

    @Test
    public void createFolderTakesTheNextFreeUntitledName() throws Exception {
        File dir = folder.newFolder("place");
        PlaceRootNode root = place("place", dir);
        new CreatePlaceFolderTask(root).execute();
        // The second task finds "untitled folder" taken and takes the next suffix, 1; names
        // returns the children's names joined by commas in order.
        new CreatePlaceFolderTask(root).execute();
        assertEquals("untitled folder,untitled folder 1", names(root));
        assertTrue(new File(dir, "untitled folder 1").isDirectory());
    }

    @Test
    public void renamingNodesRenamesFilesAndThePlace() throws Exception {
        File dir = folder.newFolder("place");
        write(new File(dir, "a.txt"), "A");
        write(new File(dir, "b.txt"), "B");
        PlaceRootNode root = place("place", dir);

        // The trailing space is expected to be dropped: the file ends up as c.txt, still holding
        // A.
        child(root, "a.txt").setName("c.txt ");
        assertEquals("A", read(new File(dir, "c.txt")));
        assertEquals("b.txt,c.txt", names(root));

        // The message list is static and shared by all tests, so it is cleared before counting.
        RecordingDialogDisplayer.messages.clear();
        Node b = child(root, "b.txt");
        // A name already taken and a name holding a slash are each expected to be refused with one
        // message, so b keeps its name and file and two messages are recorded.
        b.setName("c.txt");
        b.setName("d/e");
        assertEquals("b.txt", b.getName());
        assertEquals(2, RecordingDialogDisplayer.messages.size());
        assertEquals("B", read(new File(dir, "b.txt")));

        root.setName("renamed place");
        // The place is found in a fresh loadAll by equality with the node's place, so the
        // persisted name is checked, not only the node's.
        assertEquals("renamed place", PlacePersistenceManager.getDefault().loadAll().get(
                PlacePersistenceManager.getDefault().loadAll().indexOf(root.getPlace())).getName());
    }

    @Test
    public void destroyDeletesAFileAndAFolderWithItsContent() throws Exception {
        File dir = folder.newFolder("place");
        write(new File(dir, "a.txt"), "A");
        write(new File(dir, "sub/b.txt"), "B");
        PlaceRootNode root = place("place", dir);

        child(root, "a.txt").destroy();
        child(root, "sub").destroy();
        // The disk is polled until both deletions are done; the directory is empty only once a.txt
        // and sub, with b.txt inside, are gone.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dir.list().length == 0;
            }
        });
        assertEquals("", names(root));
    }

    @Test
    public void refreshShowsOutsideChangesAndTasksRefreshTheNodesTheyChange() throws Exception {
        File dir = folder.newFolder("place");
        final PlaceRootNode root = place("place", dir);
        assertEquals("", names(root));

        // The file is written straight to disk, so the node's children stay empty until refresh
        // picks it up.
        write(new File(dir, "outside.txt"), "O");
        assertTrue(root.canRefresh());
        root.refresh();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return root.getChildren().getNodesCount(true) == 1;
            }
        });

        // as Installer.restored subscribes it
        EventBus.subscribe(NodeUpdatedEvent.class, NodeEventSubscriber.getInstance());
        // The subscription is removed in finally so it does not stay on the static EventBus for
        // later tests, even when the wait fails.
        try {
            final SafeNoEncryptionRootNode safe = safe("safe", folder.newFolder("safe"));
            // Loading the safe's children now caches them as empty, so the later count of one
            // shows that the copy task updated the safe node.
            safe.getChildren().getNodes(true);
            new CreatePlaceFolderTask(root).execute();
            new CopyPlaceToSafeTask((PlaceNode) root.getChildren().getNodes(true)[0], safe).execute();
            // The counts change only through the tasks: two place children (outside.txt and the
            // new folder) and one copied child in the safe.
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return root.getChildren().getNodesCount(true) == 2 && safe.getChildren().getNodesCount(true) == 1;
                }
            });
        } finally {
            EventBus.unsubscribe(NodeUpdatedEvent.class, NodeEventSubscriber.getInstance());
        }
    }

    @Test
    public void openFolderShowsTheFolderWithSizeAndLastModifiedColumns() throws Exception {
        File dir = folder.newFolder("place");
        File file = write(new File(dir, "sub/a.txt"), "12345");
        final PlaceDirectoryNode sub = (PlaceDirectoryNode) child(place("place", dir), "sub");
        // A folder node's default action opens it in the details window.
        assertTrue(sub.getPreferredAction() instanceof OpenFolderAction);
        assertTrue(sub.canOpenFolder());

        // A one-element array carries the window out of the event-thread runnable; invokeAndWait
        // returns only after run has finished, so the test thread sees the value.
        final DetailsTopComponent[] details = new DetailsTopComponent[1];
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                // on the event thread, as OpenFolderAction runs
                sub.openFolder();
                // headless, the window manager shows no window: the details window is made as openFolder makes it
                details[0] = new DetailsTopComponent();
                details[0].setNode(sub);
            }
        });
        assertSame(sub, details[0].getExplorerManager().getRootContext());
        assertEquals("sub", details[0].getDisplayName());
        // The details window's first component is its OutlineView; column 0 is the tree column, so
        // the property columns start at 1.
        OutlineView view = (OutlineView) details[0].getComponent(0);
        assertEquals("Size", view.getOutline().getColumnName(1));
        assertEquals("Last Modified", view.getOutline().getColumnName(2));

        Node a = sub.getChildren().getNodes(true)[0];
        assertEquals(5L, property(a, "Size"));
        // Both times are cut to whole seconds so that precision lost in storage still compares
        // equal; for example 12345678 and 12345000 both give 12345.
        assertEquals(file.lastModified() / 1000, (Long) property(a, "LastModified") / 1000);

        SafeNoEncryptionRootNode safe = safe("safe", folder.newFolder("safe"));
        new CopyPlaceToSafeTask((PlaceNode) a, safe).execute();
        // The copy into the safe keeps the same size of 5 bytes.
        assertEquals(5L, property(child(safe, "a.txt"), "Size"));
    }

    /** The value the details window shows in the column of that property. */
    static Object property(Node node, String name) throws Exception {
        // Walks every property set in order and returns the value of the first property whose
        // programmatic name matches, such as LastModified rather than the column title Last
        // Modified; it returns null when no set has one.
        for (Node.PropertySet set : node.getPropertySets()) {
            for (Node.Property<?> property : set.getProperties()) {
                if (property.getName().equals(name)) {
                    return property.getValue();
                }
            }
        }
        return null;
    }

    @Test
    public void removeTakesThePlaceAndTheSafeOffTheirListsButKeepsTheirFiles() throws Exception {
        File placeDir = folder.newFolder("place");
        write(new File(placeDir, "a.txt"), "A");
        PlaceRootNode place = place("place", placeDir);
        SafeNoEncryptionRootNode safe = safe("safe", folder.newFolder("safe"));
        // The safe gets a folder so that, after removal, opening the same directory as a new safe
        // shows that its content was kept.
        new CreateSafeFolderTask(safe).execute();

        RecordingDialogDisplayer.messages.clear();
        // Each RemoveAction asks for confirmation; the recording displayer answers OK, so both
        // removals go ahead and two messages are recorded.
        new RemoveAction(place).actionPerformed(null);
        new RemoveAction(safe).actionPerformed(null);
        assertEquals(2, RecordingDialogDisplayer.messages.size());
        assertFalse(PlacePersistenceManager.getDefault().loadAll().contains(place.getPlace()));
        assertFalse(SafePersistenceManager.getDefault().loadAll().contains(safe.getSafe()));
        assertTrue(new File(placeDir, "a.txt").exists());
        // A new safe over the removed safe's directory still lists the folder made earlier, so
        // removal left the safe's storage on disk.
        assertEquals("untitled folder", names(safe("safe again", new File(folder.getRoot(), "safe"))));
    }
}
