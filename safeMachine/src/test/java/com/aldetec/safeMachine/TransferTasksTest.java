/*
 * Moves files between places and safes by every route the tests drive: clipboard copy and cut
 * followed by paste, drag and drop, and the copy and move tasks run directly. Fixtures build a
 * place or a safe holding a.txt and sub/b.txt; a filled safe gets them by copying from its own
 * source place. paste and drop use the destination node's paste types and wait through runAndWait,
 * and each test then compares source and destination names and reads content back from disk or
 * from the safe file's current revision. A last test cancels a file-object copy from its progress
 * listener.
 */
package com.aldetec.safeMachine;

import static com.aldetec.safeMachine.NodeFixtures.*;
import static org.junit.Assert.*;

import com.aldetec.common.ProgressListener;
import com.aldetec.safeFS.SFSFile;
import com.aldetec.safeFS.SFSRoot;

import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.io.File;
import java.util.concurrent.Callable;

import org.apache.commons.vfs2.VFS;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.nodes.Node;
import org.openide.util.datatransfer.ExTransferable;
import org.openide.util.datatransfer.PasteType;

public class TransferTasksTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void headless() {
        System.setProperty("java.awt.headless", "true");
    }

    /** A place holding a.txt and sub/b.txt. */
    private PlaceRootNode filledPlace(String name) throws Exception {
        // Each name gives a new directory under the rule's folder, so one test can fill several
        // places if their names differ.
        File dir = folder.newFolder(name);
        write(new File(dir, "a.txt"), "A");
        write(new File(dir, "sub/b.txt"), "B");
        return place(name, dir);
    }

    /** A safe holding a.txt and sub/b.txt. */
    private SafeNoEncryptionRootNode filledSafe(String name) throws Exception {
        // The source place takes the name with -source appended, so its directory does not clash
        // with the safe's directory of the same base name.
        PlaceRootNode place = filledPlace(name + "-source");
        SafeNoEncryptionRootNode safe = safe(name, folder.newFolder(name));
        new CopyPlaceToSafeTask((PlaceNode) child(place, "a.txt"), safe).execute();
        new CopyPlaceToSafeTask((PlaceNode) child(place, "sub"), safe).execute();
        return safe;
    }

    /** Pastes as PasteAction does, and waits for the tasks. */
    private static void paste(final Transferable transferable, final Node destination) throws Exception {
        runAndWait(new Callable<Object>() {
            public Object call() throws Exception {
                // Exactly one paste type is expected for the transferable, and the first is
                // pasted.
                PasteType[] types = destination.getPasteTypes(transferable);
                assertEquals(1, types.length);
                return types[0].paste();
            }
        });
    }

    /** Drops as the explorer views do, and waits for the tasks. */
    private static void drop(final Transferable transferable, final Node destination, final int action) throws Exception {
        runAndWait(new Callable<Object>() {
            public Object call() throws Exception {
                // Drop index -1 asks for no particular position among the destination's children.
                return destination.getDropType(transferable, action, -1).paste();
            }
        });
    }

    /** Pastes a copy of a.txt and the cut folder sub into destination. */
    private static void copyAndCut(Node source, Node destination) throws Exception {
        // a.txt is copied while sub is cut, so afterwards the source keeps only a.txt and the
        // destination holds both, with b.txt moved inside sub.
        paste(child(source, "a.txt").clipboardCopy(), destination);
        paste(child(source, "sub").clipboardCut(), destination);
        assertEquals("a.txt,sub", names(destination));
        assertEquals("b.txt", names(child(destination, "sub")));
        assertEquals("a.txt", names(source));
    }

    private static String content(SafeNode node) throws Exception {
        // Reads the whole current revision as UTF-8 and closes the stream in finally even when
        // reading fails.
        java.io.InputStream in = ((SFSFile) node.getObject()).getCurrentRevision().getInputStream();
        try {
            return new String(in.readAllBytes(), "UTF-8");
        } finally {
            in.close();
        }
    }

    @Test
    public void copyAndCutBetweenTwoPlaces() throws Exception {
        PlaceRootNode source = filledPlace("one");
        PlaceRootNode destination = place("two", folder.newFolder("two"));
        copyAndCut(source, destination);
        // The cut folder's file arrived on disk with its content.
        assertEquals("B", read(new File(folder.getRoot(), "two/sub/b.txt")));
    }

    @Test
    public void copyAndCutBetweenTwoSafes() throws Exception {
        SafeNoEncryptionRootNode source = filledSafe("one");
        SafeNoEncryptionRootNode destination = safe("two", folder.newFolder("two"));
        copyAndCut(source, destination);
        // The cut folder's file arrived in the safe with its content.
        assertEquals("B", content((SafeNode) child(child(destination, "sub"), "b.txt")));
    }

    @Test
    public void copyAndCutFromAPlaceToASafe() throws Exception {
        PlaceRootNode source = filledPlace("place");
        SafeNoEncryptionRootNode destination = safe("safe", folder.newFolder("safe"));
        copyAndCut(source, destination);
        assertEquals("A", content((SafeNode) child(destination, "a.txt")));
    }

    @Test
    public void copyAndCutFromASafeToAPlace() throws Exception {
        SafeNoEncryptionRootNode source = filledSafe("safe");
        PlaceRootNode destination = place("place", folder.newFolder("place"));
        copyAndCut(source, destination);
        assertEquals("B", read(new File(folder.getRoot(), "place/sub/b.txt")));
    }

    @Test
    public void dropMovesWithinAPlaceAndCopiesElsewhere() throws Exception {
        PlaceRootNode one = filledPlace("one");
        PlaceRootNode two = place("two", folder.newFolder("two"));
        SafeNoEncryptionRootNode safe = safe("safe", folder.newFolder("safe"));

        // A move within one place relocates b.txt to the root, while a move to another place
        // copies a.txt and leaves it in one as well.
        drop(child(child(one, "sub"), "b.txt").drag(), one, DnDConstants.ACTION_MOVE);
        drop(child(one, "a.txt").drag(), two, DnDConstants.ACTION_MOVE);
        assertEquals("a.txt,b.txt,sub", names(one));
        assertEquals("a.txt", names(two));

        Node sub = child(one, "sub");
        // A Multi transferable carries both nodes, which are copied into the safe in one drop.
        drop(new ExTransferable.Multi(new Transferable[]{child(one, "a.txt").drag(), sub.drag()}), safe, DnDConstants.ACTION_COPY);
        assertEquals("a.txt,sub", names(safe));

        // a node dragged along with its own parent is refused
        Transferable nested = new ExTransferable.Multi(new Transferable[]{sub.drag(), one.drag()});
        // The drop is refused as a whole, so neither one nor sub is copied and two keeps only
        // a.txt.
        drop(nested, two, DnDConstants.ACTION_COPY);
        assertEquals("a.txt", names(two));
    }

    @Test
    public void aFolderCopiedIntoItsOwnParentIsCopiedUnderANewName() throws Exception {
        PlaceRootNode place = filledPlace("place");
        SafeNoEncryptionRootNode safe = filledSafe("safe");
        new CopyPlaceToPlaceTask((PlaceNode) child(place, "sub"), place).execute();
        new CopySafeToSafeTask((SafeNode) child(safe, "sub"), safe).execute();
        // The first copy into the same parent gets Copy of sub; the second finds that name taken
        // and gets Copy of sub 1, with b.txt inside.
        new CopySafeToSafeTask((SafeNode) child(safe, "sub"), safe).execute();

        assertEquals("B", read(new File(folder.getRoot(), "place/Copy of sub/b.txt")));
        assertEquals("Copy of sub,Copy of sub 1,a.txt,sub", names(safe));
        assertEquals("b.txt", names(child(safe, "Copy of sub 1")));
    }

    @Test
    public void aMoveIntoItsOwnParentTakesTheCopyName() throws Exception {
        PlaceRootNode place = filledPlace("place");
        SafeNoEncryptionRootNode safe = filledSafe("safe");
        // A move into the same parent also takes the copy name, so no sub is left behind; in the
        // safe a.txt likewise becomes Copy of a.txt.
        new MovePlaceToPlaceTask((PlaceNode) child(place, "sub"), place).execute();
        new MoveSafeToSafeTask((SafeNode) child(safe, "sub"), safe).execute();
        new MoveSafeToSafeTask((SafeNode) child(safe, "a.txt"), safe).execute();

        assertEquals("Copy of sub,a.txt", names(place));
        assertEquals("Copy of a.txt,Copy of sub", names(safe));
        assertEquals("b.txt", names(child(safe, "Copy of sub")));
    }

    @Test
    public void aCanceledCopyIntoAFolderOfTheSameNameKeepsThatFolder() throws Exception {
        // source is from/sub, and destination is to, which already holds a sub containing
        // kept.txt.
        File source = write(new File(folder.getRoot(), "from/sub/b.txt"), "B").getParentFile();
        File destination = write(new File(folder.getRoot(), "to/sub/kept.txt"), "K").getParentFile().getParentFile();
        // Both ends are resolved as Commons VFS file objects, so the task copies the folder sub
        // into to.
        final CopyFileObjectTask task = new CopyFileObjectTask(VFS.getManager().resolveFile(source.getPath()),
                VFS.getManager().resolveFile(destination.getPath()));
        // canceled once the first folder is made
        task.addProgressListener(new ProgressListener() {
            // cancel is called on every progress report, so the copy stops at its first report.
            public void setProgress(double progress) {
                task.cancel();
            }
        });
        task.execute();
        // The existing folder of the same name and its kept.txt must still be there after the
        // canceled copy.
        assertEquals("K", read(new File(destination, "sub/kept.txt")));
    }
}
