/*
 * Runs the same two end-to-end tests against each server that a subclass starts. One test opens a
 * plain folder and reads its file. The other creates a safe, writes to it, serializes its location
 * and reopens it from the stored form. Each location is made the way a user makes one, by filling
 * the named fields of the "Server" provider's component. It is then resolved through VFS with the
 * options it carries. VFS is set up once per JVM, and subclasses supply the protocol label and the
 * port their server listened on.
 */
package com.aldetec.vfs.provider;

import static org.junit.Assert.*;

import com.aldetec.common.Location;
import com.aldetec.safeFS.BeansSerializer;
import com.aldetec.safeFS.SFSDirectory;
import com.aldetec.safeFS.SFSFile;
import com.aldetec.safeFS.SafeFileSystem;
import com.aldetec.safeMachine.LocationProvider;
import com.aldetec.safeMachine.LocationProviderUtil;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.VFS;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.util.Lookup;

/**
 * A place and a safe on a server that the subclass starts on loopback, serving {@link #root}
 * (which holds place/hello.txt) to the user "user" with the password "secret".
 */
public abstract class AbstractServerTest {

    @ClassRule
    public static TemporaryFolder root = new TemporaryFolder();

    /**
     * Static, so it outlives one test class: the VFS setup below runs only for the first class run
     * in the JVM.
     */
    private static boolean installed;

    /**
     * As in the application, where VFS's class loader does not see Jackrabbit, VFS registers no
     * "webdav" of its own; then the module's Installer adds its providers.
     */
    @BeforeClass
    public static void install() throws Exception {
        // Written before the installed check because each class gets a fresh root, which needs its
        // own place/hello.txt even when VFS was set up earlier.
        File place = root.newFolder("place");
        Files.write(new File(place, "hello.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        if (installed) {
            return;
        }
        installed = true;
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        // While the manager is built, this loader refuses every Jackrabbit and Commons HttpClient
        // class and delegates all other names to the test's own loader.
        thread.setContextClassLoader(new ClassLoader(AbstractServerTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith("org.apache.jackrabbit.") || name.startsWith("org.apache.commons.httpclient.")) {
                    throw new ClassNotFoundException(name);
                }
                return super.loadClass(name, resolve);
            }
        });
        try {
            // The first call creates the shared manager and later calls return that one, so the
            // providers left out here stay out.
            VFS.getManager();
        } finally {
            // Restored in finally so later code runs with the normal loader even if creating the
            // manager throws.
            thread.setContextClassLoader(loader);
        }
        new Installer().restored();
    }

    /** The protocol as the location component lists it. */
    protected abstract String protocol();

    /**
     * The port the subclass's server bound, read after the server started.
     */
    protected abstract int port();

    /** The location the "Server" provider gives for these entries, as the wizard gets it. */
    static Location location(String protocol, String host, int port, String path) {
        // If several providers are named "Server", the last one found is used.
        LocationProvider provider = null;
        for (LocationProvider p : Lookup.getDefault().lookupAll(LocationProvider.class)) {
            if (p.getProviderName().equals("Server")) {
                provider = p;
            }
        }
        Component component = provider.newComponent();
        // Fields are found by their component names, searched through the whole component tree.
        JComboBox protocols = (JComboBox) find(component, "protocol");
        // Selects the entry whose label equals the protocol; a label that matches nothing leaves
        // the default selection.
        for (int i = 0; i < protocols.getItemCount(); i++) {
            if (protocols.getItemAt(i).toString().equals(protocol)) {
                protocols.setSelectedIndex(i);
            }
        }
        ((JTextComponent) find(component, "host")).setText(host);
        ((JTextComponent) find(component, "port")).setText(String.valueOf(port));
        ((JTextComponent) find(component, "path")).setText(path);
        ((JTextComponent) find(component, "user")).setText("user");
        ((JTextComponent) find(component, "password")).setText("secret");
        // Stops the test here if the component rejects the entries, before a location is built
        // from them.
        assertNull(provider.getInvalidLocationMessage(component));
        return provider.getLocation(component);
    }

    /**
     * Depth-first search: the component itself first, then each child in order. Returns the first
     * match, or null when no component has the name.
     */
    static Component find(Component component, String name) {
        if (name.equals(component.getName())) {
            return component;
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                Component found = find(child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** As PlaceRootChildFactory opens a place. */
    static FileObject resolve(Location location) throws Exception {
        // The location keeps its options untyped; VFS needs them as FileSystemOptions.
        return VFS.getManager().resolveFile(location.getPath(), (FileSystemOptions) location.getOptions());
    }

    /**
     * Reads byte by byte to the end, closes the stream and decodes the bytes as UTF-8.
     */
    static String read(InputStream is) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = is.read()) != -1;) {
            bytes.write(b);
        }
        is.close();
        return bytes.toString("UTF-8");
    }

    @Test
    public void placeListsAndReadsFiles() throws Exception {
        // Each server serves the temporary root, so "/place" is the folder written in install,
        // holding only hello.txt.
        FileObject folder = resolve(location(protocol(), "127.0.0.1", port(), "/place"));
        FileObject[] children = folder.getChildren();
        assertEquals(1, children.length);
        assertEquals("hello.txt", children[0].getName().getBaseName());
        assertEquals("hello", read(children[0].getContent().getInputStream()));
    }

    @Test
    public void safeIsCreatedWrittenReopenedAndRead() throws Exception {
        Location location = location(protocol(), "127.0.0.1", port(), "/safe");
        // The safe manager for this location creates the safe on the server; the directory check
        // below shows it landed under the served root.
        SafeFileSystem fs = LocationProviderUtil.getSafeFileSystemManager(location).resolveFileSystem(location);
        SFSDirectory docs = fs.createDirectory(fs.getRoot(), "docs");
        OutputStream os = fs.createFile(docs, "a.txt").createRevision().getOutputStream();
        os.write("kept on the server".getBytes(StandardCharsets.UTF_8));
        os.close();
        assertTrue(new File(root.getRoot(), "safe").isDirectory());

        // The safe keeps its location as XMLEncoder writes it.
        BeansSerializer serializer = new BeansSerializer();
        // A round trip to bytes and back, so the reopen uses a location rebuilt from its stored
        // form rather than the original object.
        Location stored = (Location) serializer.transformToObject(serializer.transformToByteArray(location));
        SafeFileSystem reopened = LocationProviderUtil.getSafeFileSystemManager(stored).resolveFileSystem(stored);
        SFSFile file = (SFSFile) reopened.resolve("/docs/a.txt");
        assertEquals("kept on the server", read(file.getCurrentRevision().getInputStream()));
    }
}
