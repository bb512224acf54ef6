/*
 * Checks the three encryption kinds a safe can be created with through AddSafeWizardAction: none,
 * a password, and a key protected by a password. Each test fills a WizardDescriptor, reads the
 * saved Safe back by name, sends a file into the safe and back out through a place added with
 * AddPlaceWizardAction, and then scans the safe's directory on disk for the plain content. The
 * encrypted tests then unmount the safe and forget the remembered password, so that reopening it
 * works as after a restart. A last test reaches the key combo box of SecurityVisualPanel through
 * reflection.
 */
package com.aldetec.safeMachine;

import static com.aldetec.safeMachine.NodeFixtures.child;
import static com.aldetec.safeMachine.NodeFixtures.read;
import static org.junit.Assert.*;

import com.aldetec.common.LocalLocation;
import com.aldetec.safeMachine.persistence.Key;
import com.aldetec.safeMachine.persistence.KeyPersistenceManager;
import com.aldetec.safeMachine.persistence.Place;
import com.aldetec.safeMachine.persistence.PlacePersistenceManager;
import com.aldetec.safeMachine.persistence.Safe;
import com.aldetec.safeMachine.persistence.SafePersistenceManager;
import com.aldetec.safeMachine.persistence.UnixObjectFilter;
import com.aldetec.safeMachine.persistence.encryption.PBEWithSHA256And256BitAES;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;

import javax.swing.JComboBox;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.WizardDescriptor;
import org.openide.nodes.Node;

public class SafeSecurityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void installProvider() {
        System.setProperty("java.awt.headless", "true");
        // Registering twice is a no-op, so other test classes adding the same provider do not
        // conflict.
        Security.addProvider(new BouncyCastleProvider());
    }

    private WizardDescriptor wizard(String name, File location) {
        WizardDescriptor wd = new WizardDescriptor(new WizardDescriptor.Panel[]{new BasicsWizardPanel()});
        wd.putProperty("name", name);
        // Every place and safe made here carries the Unix filter, which hides dot files from their
        // listings.
        wd.putProperty("objectFilter", new UnixObjectFilter());
        wd.putProperty("location", new LocalLocation(location.getPath()));
        return wd;
    }

    private Safe savedSafe(String name) {
        // Returns the first saved safe with that name, or null when none matches.
        for (Safe safe : SafePersistenceManager.getDefault().loadAll()) {
            if (safe.getName().equals(name)) {
                return safe;
            }
        }
        return null;
    }

    /** Copies place/in/a.txt into the safe, and back out into place/out; returns the safe's folder. */
    private File copyThroughSafe(Safe safe, Node safeRoot) throws Exception {
        // The place directory includes the safe's name, so each safe gets its own place.
        File placeDir = folder.newFolder("place-" + safe.getName());
        new File(placeDir, "in").mkdir();
        new File(placeDir, "out").mkdir();
        Files.write(new File(placeDir, "in/a.txt").toPath(), "secret content".getBytes("UTF-8"));

        WizardDescriptor wd = wizard("place of " + safe.getName(), placeDir);
        new AddPlaceWizardAction().addPlace(wd);
        Place place = null;
        // addPlace saves a new Place, which is found by its name; the node is then built directly
        // from it.
        for (Place p : PlacePersistenceManager.getDefault().loadAll()) {
            if (p.getName().equals("place of " + safe.getName())) {
                place = p;
            }
        }
        PlaceRootNode placeRoot = new PlaceRootNode(place);

        // The file goes from the place's in folder into the safe root and from there into out, so
        // matching text proves the round trip through the safe's storage.
        new CopyPlaceToSafeTask((PlaceNode) child(child(placeRoot, "in"), "a.txt"), (SafeNode) safeRoot).execute();
        Node copied = child(safeRoot, "a.txt");
        assertNotNull(copied);
        new CopySafeToPlaceTask((SafeNode) copied, (PlaceNode) child(placeRoot, "out")).execute();
        assertEquals("secret content", read(new File(placeDir, "out/a.txt")));
        // The returned directory is the safe's own storage location, which containsPlainText
        // scans.
        return new File(safe.getLocation().getPath());
    }

    /**
     * Walks the directory depth-first and returns true at the first file whose bytes, read as
     * ISO-8859-1, contain the text; that charset maps every byte to one char, so any byte run
     * equal to the ASCII text matches, whatever else the file holds.
     */
    private static boolean containsPlainText(File dir, String text) throws Exception {
        for (File f : dir.listFiles()) {
            if (f.isDirectory() ? containsPlainText(f, text) : new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void unencryptedSafeFromWizardTakesAndGivesBackFiles() throws Exception {
        WizardDescriptor wd = wizard("plain", new File(folder.getRoot(), "plain-safe"));
        wd.putProperty("encryption", "noEncryption");
        new AddSafeWizardAction().addSafe(wd);
        Safe safe = savedSafe("plain");

        File safeDir = copyThroughSafe(safe, new SafeNoEncryptionRootNode(safe));
        // With no encryption the content is stored readable, so the scan finds it.
        assertTrue(containsPlainText(safeDir, "secret content"));
    }

    @Test
    public void passwordSafeIsEncryptedAndRefusesAWrongPassword() throws Exception {
        WizardDescriptor wd = wizard("password", new File(folder.getRoot(), "password-safe"));
        wd.putProperty("encryption", "passowrdBasedEncryption");
        wd.putProperty("pbeTransformation", new PBEWithSHA256And256BitAES());
        wd.putProperty("pbePassword", "right");
        new AddSafeWizardAction().addSafe(wd);
        Safe safe = savedSafe("password");

        File safeDir = copyThroughSafe(safe, new SafePasswordRootNode(safe));
        // Password encryption leaves no readable copy of the content in the safe's directory.
        assertFalse(containsPlainText(safeDir, "secret content"));

        // as after a restart: no password known, the safe is locked
        SafePersistenceManager.getDefault().umount(safe);
        // Unmounting drops the open file system and resetPassword forgets the password, so a new
        // node over the same safe asks for one again.
        SafePersistenceManager.getDefault().resetPassword(safe);
        SafePasswordRootNode locked = new SafePasswordRootNode(safe);
        assertTrue(locked.canSetPassword());

        RecordingDialogDisplayer.messages.clear();
        SafePersistenceManager.getDefault().setPassword(safe, "wrong", false);
        new SetSafePasswordTask(safe, false).execute();
        // A wrong password is reported once and then forgotten, and no file system is opened.
        assertEquals(1, RecordingDialogDisplayer.messages.size());
        assertNull(SafePersistenceManager.getDefault().getPassword(safe));
        assertNull(SafePersistenceManager.getDefault().getFileSystem(safe));

        SafePersistenceManager.getDefault().setPassword(safe, "right", false);
        SetSafePasswordTask open = new SetSafePasswordTask(safe, false);
        // With the right password the task mounts the file system and marks itself executed.
        open.execute();
        assertNotNull(SafePersistenceManager.getDefault().getFileSystem(safe));
        assertTrue(open.isExecuted());
    }

    @Test
    public void keySafeWithPasswordProtectedNewKey() throws Exception {
        Key key = new Key();
        key.setName("new key");
        key.setPath(new File(folder.getRoot(), "keys/new.key").getPath());
        KeyPanel.KeyDefinition definition = new KeyPanel().getKeyDefinition();
        // A 256-bit key encrypted with the password-based AES transformation, created by addSafe
        // under the given path.
        definition.setSize(256);
        definition.setPasswordEncrypted(true);
        definition.setPBETransformation(new PBEWithSHA256And256BitAES());

        WizardDescriptor wd = wizard("keyed", new File(folder.getRoot(), "key-safe"));
        wd.putProperty("encryption", "keyEncryption");
        wd.putProperty("keKey", key);
        wd.putProperty("keKeyDefinition", definition);
        wd.putProperty("kePBEPassword", "key password");
        new AddSafeWizardAction().addSafe(wd);
        Safe safe = savedSafe("keyed");

        // The safe records the new key's id, and the key file written at its path is password
        // encrypted.
        assertEquals(key.getId(), ((Safe.KeyEncryption) safe.getEncryption()).getKeyId());
        assertTrue(KeyPersistenceManager.getDefault().loadSecretKey(key.getPath()).isPasswordEncrypted());
        File safeDir = copyThroughSafe(safe, new SafeKeyRootNode(safe));
        // Key encryption leaves no readable copy of the content either.
        assertFalse(containsPlainText(safeDir, "secret content"));

        // opened again with the key's password, as after a restart
        SafePersistenceManager.getDefault().umount(safe);
        // The key's password is forgotten and then given again before the task opens the safe.
        KeyPersistenceManager.getDefault().resetEncryptionPassword(key);
        KeyPersistenceManager.getDefault().setEncryptionPassword(key, "key password", false);
        SetKeyPasswordTask open = new SetKeyPasswordTask(safe, key, false);
        open.execute();
        assertNotNull(SafePersistenceManager.getDefault().getFileSystem(safe));
        assertTrue(open.isExecuted());
    }

    @Test
    public void aReloadedKeyListShowsTheNewKeyDefinitionAgain() throws Exception {
        SecurityVisualPanel panel = new SecurityVisualPanel();
        // The combo box and the key definition panel are private fields, so they are read through
        // reflection.
        java.lang.reflect.Field keys = SecurityVisualPanel.class.getDeclaredField("keKeyComboBox");
        java.lang.reflect.Field definition = SecurityVisualPanel.class.getDeclaredField("keKeyPanel");
        keys.setAccessible(true);
        definition.setAccessible(true);
        Key key = new Key();
        key.setName("stored key");
        key.setPath(new File(folder.getRoot(), "stored.key").getPath());
        KeyPersistenceManager.getDefault().save(key);

        ((JComboBox) keys.get(panel)).setSelectedItem(key);
        // Choosing a stored key hides the panel for defining a new key.
        assertFalse(((KeyPanel) definition.get(panel)).isVisible());
        KeyPersistenceManager.getDefault().remove(key);
        // Removing the key reloads the list, which falls back to index 0 and shows the definition
        // panel again.
        assertEquals(0, ((JComboBox) keys.get(panel)).getSelectedIndex());
        assertTrue(((KeyPanel) definition.get(panel)).isVisible());
    }
}
