/*
 * Exercises actions on safe nodes: folder creation and renaming, soft deletion and restore under
 * versioning, file revisions, object filters, repair of a folder whose index file was deleted, and
 * unlocking a locked password or key safe. Most tests build an unencrypted safe through newSafe,
 * drive tasks with execute, and then check both the node names and the underlying safeFS objects.
 * Files reach a safe by copying them from a place; when the copy asks to replace an existing
 * entry, RecordingDialogDisplayer answers OK. BouncyCastle is registered once per class for the
 * password-based AES transformation used by the encrypted safes.
 */
package com.aldetec.safeMachine;

import static com.aldetec.safeMachine.NodeFixtures.*;
import static org.junit.Assert.*;

import com.aldetec.safeFS.SFSDirectory;
import com.aldetec.safeFS.SFSFile;
import com.aldetec.safeFS.SFSRoot;
import com.aldetec.safeFS.generic.GenericAbstractObject;
import com.aldetec.common.LocalLocation;
import com.aldetec.safeMachine.persistence.Key;
import com.aldetec.safeMachine.persistence.KeyPersistenceManager;
import com.aldetec.safeMachine.persistence.MacObjectFilter;
import com.aldetec.safeMachine.persistence.ObjectFilter;
import com.aldetec.safeMachine.persistence.Safe;
import com.aldetec.safeMachine.persistence.SafePersistenceManager;
import com.aldetec.safeMachine.persistence.UnixObjectFilter;
import com.aldetec.safeMachine.persistence.WindowsObjectFilter;
import com.aldetec.safeMachine.persistence.encryption.PBEWithSHA256And256BitAES;

import java.io.File;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.WizardDescriptor;
import org.openide.nodes.Node;

public class SafeNodeActionsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void headless() {
        System.setProperty("java.awt.headless", "true");
        // addProvider does nothing when the provider is already installed, so other test classes
        // registering it in the same JVM do not conflict.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Each call makes a directory named safe under the rule's folder, so it can be used once per
     * test; a second call would throw because the folder already exists.
     */
    private SafeNoEncryptionRootNode newSafe() throws Exception {
        return safe("safe", folder.newFolder("safe"));
    }

    @Test
    public void createFolderTakesTheNextFreeUntitledName() throws Exception {
        SafeNoEncryptionRootNode root = newSafe();
        new CreateSafeFolderTask(root).execute();
        // The second folder takes the suffix 1 because the first already holds the base name.
        new CreateSafeFolderTask(root).execute();
        assertEquals("untitled folder,untitled folder 1", names(root));
    }

    @Test
    public void renamingNodesRenamesObjectsAndTheSafe() throws Exception {
        SafeNoEncryptionRootNode root = newSafe();
        new CreateSafeFolderTask(root).execute();
        new CreateSafeFolderTask(root).execute();

        // The surrounding spaces are expected to be trimmed, giving docs.
        child(root, "untitled folder").setName(" docs ");
        assertEquals("docs,untitled folder 1", names(root));

        RecordingDialogDisplayer.messages.clear();
        Node other = child(root, "untitled folder 1");
        // The name is taken by a sibling, so the rename is refused with one message and the node
        // keeps its old name.
        other.setName("docs");
        assertEquals("untitled folder 1", other.getName());
        assertEquals(1, RecordingDialogDisplayer.messages.size());

        root.setName("renamed safe");
        // Renaming the root renames the SFSRoot object and the persisted Safe, which is read back
        // through a fresh loadAll.
        assertEquals("renamed safe", ((SFSRoot) root.getObject()).getName());
        assertEquals("renamed safe", SafePersistenceManager.getDefault().loadAll().get(
                SafePersistenceManager.getDefault().loadAll().indexOf(root.getSafe())).getName());
    }

    @Test
    public void deleteInAVersionedFolderIsSoftUntilDeletedAgain() throws Exception {
        SafeNoEncryptionRootNode root = newSafe();
        // Versioning is enabled first, because in a versioned folder a delete only marks the
        // object as deleted.
        new EnableVersioningTask(root, true).execute();
        new CreateSafeFolderTask(root).execute();
        SafeDirectoryNode dir = (SafeDirectoryNode) child(root, "untitled folder");
        // A live folder has nothing to restore.
        assertFalse(dir.canRestore());

        new DeleteSafeObjectTask(dir).execute();
        assertEquals("", names(root));
        // After the soft delete the default listing hides the folder, but showing deleted objects
        // brings it back as a restorable node.
        assertTrue(root.canShowDeletedObjects());
        root.showDeletedObjects(true);
        SafeDirectoryNode deleted = (SafeDirectoryNode) child(root, "untitled folder");
        assertTrue(deleted.canRestore());

        new RestoreSafeObjectTask(deleted).execute();
        // Deleted objects are hidden again so that the child found next is the restored live
        // folder.
        root.showDeletedObjects(false);
        dir = (SafeDirectoryNode) child(root, "untitled folder");
        assertFalse(((SFSDirectory) dir.getObject()).isDeleted());

        new DeleteSafeObjectTask(dir).execute();
        root.showDeletedObjects(true);
        // Deleting an object that is already marked deleted removes it outright: even with deleted
        // objects shown, no names remain and the root holds no objects.
        new DeleteSafeObjectTask((SafeNode) child(root, "untitled folder")).execute();
        assertEquals("", names(root));
        assertEquals(0, ((SFSRoot) root.getObject()).getObjectSize());
    }

    @Test
    public void restoringIsRefusedWhenTheNameIsTakenAgain() throws Exception {
        SafeNoEncryptionRootNode root = newSafe();
        new EnableVersioningTask(root, true).execute();
        new CreateSafeFolderTask(root).execute();
        new DeleteSafeObjectTask((SafeNode) child(root, "untitled folder")).execute();
        // The new folder takes the freed name, so restoring the deleted one would clash.
        new CreateSafeFolderTask(root).execute();
        root.showDeletedObjects(true);
        SafeNode deleted = null;
        // With deleted objects shown, both folders carry the same name, so the loop picks the one
        // whose SFSDirectory is marked deleted.
        for (Node n : root.getChildren().getNodes(true)) {
            if (((SFSDirectory) ((SafeNode) n).getObject()).isDeleted()) {
                deleted = (SafeNode) n;
            }
        }

        RecordingDialogDisplayer.messages.clear();
        // The clash is reported with one message and the folder stays deleted.
        new RestoreSafeObjectTask(deleted).execute();
        assertEquals(1, RecordingDialogDisplayer.messages.size());
        assertTrue(((SFSDirectory) deleted.getObject()).isDeleted());
    }

    /** Saves the place file a.txt into the safe root (asking to replace, answered OK). */
    private SafeFileNode save(PlaceRootNode place, SafeNoEncryptionRootNode root, String text) throws Exception {
        // The file is rewritten with the given text on each call, so a second save replaces the
        // safe's a.txt, and with versioning on it adds a revision.
        write(new File(place.getPlace().getLocation().getPath(), "a.txt"), text);
        new CopyPlaceToSafeTask((PlaceNode) child(place, "a.txt"), root).execute();
        return (SafeFileNode) child(root, "a.txt");
    }

    /**
     * Reads the whole current revision as UTF-8; the stream is closed in finally even when reading
     * fails.
     */
    private static String current(SafeFileNode node) throws Exception {
        java.io.InputStream in = ((SFSFile) node.getObject()).getCurrentRevision().getInputStream();
        try {
            return new String(in.readAllBytes(), "UTF-8");
        } finally {
            in.close();
        }
    }

    @Test
    public void revisionsAreListedRestoredAndDeletedWhileTheFolderIsVersioned() throws Exception {
        PlaceRootNode place = place("place", folder.newFolder("place"));
        SafeNoEncryptionRootNode root = newSafe();
        SafeFileNode file = save(place, root, "first");
        // Before versioning, a single save has no revision list to show.
        assertFalse(file.canShowRevisions());
        new EnableVersioningTask(root, true).execute();
        // Versioning is switched on at the root and reported by the file node, so the file picks
        // it up from its folder.
        assertTrue(file.isVersioningEnabled());
        file = save(place, root, "second");

        assertTrue(file.canShowRevisions());
        file.showRevisions(true);
        Node[] revisions = file.getChildren().getNodes(true);
        // The two revisions come from the two saves: index 0 holds first and can be restored,
        // while index 1 is the current content and cannot.
        assertEquals(2, revisions.length);
        SafeFileRevisionNode first = (SafeFileRevisionNode) revisions[0];
        assertTrue(first.canRestore());
        assertFalse(((SafeFileRevisionNode) revisions[1]).canRestore());

        // Restoring adds the old content as a new current revision rather than rewinding, so the
        // current text becomes first and the list grows from two to three.
        new RestoreSafeFileRevisionTask(first).execute();
        assertEquals("first", current(file));
        // The revision children were loaded before the restore, so the node is refreshed before
        // they are counted again.
        file.refreshNode();
        assertEquals(3, file.getChildren().getNodes(true).length);

        // Deleting the restored-from revision leaves two.
        new DeleteSafeFileRevisionTask(first).execute();
        file.refreshNode();
        assertEquals(2, file.getChildren().getNodes(true).length);

        // turning versioning off clears the history of the folder's files
        new EnableVersioningTask(root, false).execute();
        file.refreshNode();
        assertFalse(file.areRevisionsShown());
        // One revision is left, and it holds the content restored earlier.
        assertEquals(1, ((SFSFile) file.getObject()).getRevisions().length);
        assertEquals("first", current(file));
    }

    @Test
    public void filtersHideTheirSystemFilesInASafeAndAPlace() throws Exception {
        // Each entry is written both as a place file and as a safe object, with its own name as
        // content.
        String[] names = {".DS_Store", ".hidden", "Thumbs.db", "a.txt"};
        File placeDir = folder.newFolder("place");
        SafeNoEncryptionRootNode root = newSafe();
        SFSRoot safeRoot = (SFSRoot) root.getObject();
        for (String name : names) {
            write(new File(placeDir, name), name);
            // Objects are created straight in the safe's file system without tasks, so only the
            // filter decides what the node lists.
            safeRoot.getFileSystem().createFile(safeRoot, name);
        }
        PlaceRootNode place = place("place", placeDir);

        ObjectFilter[] filters = {null, new WindowsObjectFilter(), new MacObjectFilter(), new UnixObjectFilter()};
        // Each entry of shown is the listing expected for the filter at the same index: null hides
        // nothing, the Windows filter hides Thumbs.db, the Mac filter hides .DS_Store and the Unix
        // filter hides dot files.
        String[] shown = {".DS_Store,.hidden,Thumbs.db,a.txt", ".DS_Store,.hidden,a.txt", ".hidden,Thumbs.db,a.txt", "Thumbs.db,a.txt"};
        for (int i = 0; i < filters.length; i++) {
            // what setObjectFilter does once the dialog is accepted
            root.getSafe().setObjectFilter(filters[i]);
            // The place and the safe take the same filter and must list the same names.
            place.getPlace().setObjectFilter(filters[i]);
            assertEquals(shown[i], names(root));
            assertEquals(shown[i], names(place));
        }
    }

    @Test
    public void repairRebuildsAFolderWhoseNodesInfoWasDeleted() throws Exception {
        PlaceRootNode place = place("place", folder.newFolder("place"));
        write(new File(folder.getRoot(), "place/docs/a.txt"), "kept");
        SafeNoEncryptionRootNode root = newSafe();
        new CopyPlaceToSafeTask((PlaceNode) child(place, "docs"), root).execute();
        SafeDirectoryNode docs = (SafeDirectoryNode) child(root, "docs");
        // Node paths are strings; the file's path begins with the folder's path and ends with one
        // more character.
        String fileId = ((GenericAbstractObject) ((SafeNode) child(docs, "a.txt")).getObject()).getNodePath();
        String docsId = ((GenericAbstractObject) docs.getObject()).getNodePath();

        // Deleting the folder's nodes.info file, stored under its node path, leaves docs listing
        // nothing after the forced refresh, even though the file's data is still stored.
        assertTrue(new File(root.getSafe().getLocation().getPath(), docsId + "nodes.info").delete());
        new RefreshTask(docs, true).execute();
        assertEquals("", names(docs));

        assertTrue(docs.canRepair());
        new RepairTask(docs).execute();
        // Takes the part of the file's node path between the folder's path and the last character;
        // for a docsId of 4 characters and a fileId of 9, id is characters 4 to 7.
        String id = fileId.substring(docsId.length(), fileId.length() - 1);
        // Repair lists the orphaned file under that id rather than under a.txt, and copying it out
        // shows that its content survived.
        assertEquals(id, names(docs));
        new CopySafeToPlaceTask((SafeNode) child(docs, id), place).execute();
        assertEquals("kept", read(new File(folder.getRoot(), "place/" + id)));
    }

    /**
     * createNodeForKey is protected in ChildFactory, so an anonymous subclass exposes it; callers
     * cast the result to the node class they expect for the safe's encryption.
     */
    private static Node shown(Safe safe) {
        return new SafesChildFactory() {
            Node node(Safe safe) {
                return createNodeForKey(safe);
            }
        }.node(safe);
    }

    /** Does what setPassword does once the password dialog is accepted, and checks the node is unlocked. */
    private static void unlock(SafeBaseRootNode node, SafeMachineTask task) throws Exception {
        // A locked node offers to take a password and is a leaf, showing no children.
        assertTrue(((SetPasswordCookie) node).canSetPassword());
        assertTrue(node.isLeaf());
        // The task opens the safe with the password set beforehand; afterwards the node stops
        // offering a password and accepts a new folder.
        task.execute();
        assertFalse(((SetPasswordCookie) node).canSetPassword());
        new CreateSafeFolderTask(node).execute();
        assertEquals("untitled folder", names(node));
    }

    @Test
    public void setPasswordUnlocksALockedPasswordOrKeySafe() throws Exception {
        Safe safe = new Safe();
        safe.setName("locked password safe");
        safe.setLocation(new LocalLocation(folder.newFolder("password").getPath()));
        Safe.PasswordBasedEncryption encryption = new Safe.PasswordBasedEncryption();
        encryption.setTransformation(new PBEWithSHA256And256BitAES().getTransformation());
        encryption.setProvider(new PBEWithSHA256And256BitAES().getProvider());
        safe.setEncryption(encryption);
        SafePersistenceManager.getDefault().save(safe);
        // The safe is saved and its node made before any password is known, so the node starts
        // locked.
        SafePasswordRootNode passwordNode = (SafePasswordRootNode) shown(safe);
        SafePersistenceManager.getDefault().setPassword(safe, "secret", false);
        unlock(passwordNode, new SetSafePasswordTask(safe, false));

        Key key = new Key();
        key.setName("key");
        key.setPath(new File(folder.getRoot(), "key/safe.key").getPath());
        // The new key is 256 bits and is itself encrypted with the password-based AES
        // transformation, so opening the safe later needs the key's password.
        KeyPanel.KeyDefinition definition = new KeyPanel().getKeyDefinition();
        definition.setSize(256);
        definition.setPasswordEncrypted(true);
        definition.setPBETransformation(new PBEWithSHA256And256BitAES());
        // The descriptor carries the name, location, encryption kind, key, key definition and key
        // password that addSafe reads to create the key and the keyed safe.
        WizardDescriptor wd = new WizardDescriptor(new WizardDescriptor.Panel[]{new BasicsWizardPanel()});
        wd.putProperty("name", "locked key safe");
        wd.putProperty("location", new LocalLocation(folder.newFolder("keyed").getPath()));
        wd.putProperty("encryption", "keyEncryption");
        wd.putProperty("keKey", key);
        wd.putProperty("keKeyDefinition", definition);
        wd.putProperty("kePBEPassword", "key password");
        new AddSafeWizardAction().addSafe(wd);
        // addSafe saves a new Safe, which is found by name in loadAll; the last match wins.
        for (Safe s : SafePersistenceManager.getDefault().loadAll()) {
            if (s.getName().equals("locked key safe")) {
                safe = s;
            }
        }
        // as after a restart: the key's password is not known
        KeyPersistenceManager.getDefault().resetEncryptionPassword(key);
        // The node is made after the key's password was reset, so it starts locked.
        SafeKeyRootNode keyNode = (SafeKeyRootNode) shown(safe);
        KeyPersistenceManager.getDefault().setEncryptionPassword(key, "key password", false);
        // The password is set again just before, and unlock runs SetKeyPasswordTask with it.
        unlock(keyNode, new SetKeyPasswordTask(safe, key, false));
    }
}
