/*
 * Starts one Jetty server on a loopback port before all tests and mounts two safes from temporary
 * folders, one plain and one AES-encrypted. The server runs the WebDAV servlet behind digest
 * authentication. Tests send requests through a Commons HttpClient that carries the login
 * service's credential. They check the HTTP status and also read the safe file system directly.
 * The server, safes and installer are shared by every test, so tests use distinct file names and
 * compare listings with containsAll.
 */
package com.aldetec.safeFS.server;

import com.aldetec.common.LocalLocation;
import com.aldetec.safeFS.SFSDirectory;
import com.aldetec.safeFS.SFSFile;
import com.aldetec.safeFS.SafeEncryption;
import com.aldetec.safeFS.SafeEncryptionFactory;
import com.aldetec.safeFS.SafeFileSystem;
import com.aldetec.safeFS.SafeFileSystems;
import com.aldetec.safeFS.generic.GenericFileSystemManager;
import com.aldetec.safeFS.server.unix.UnixFSServer;
import com.aldetec.safeFS.server.webdav.WebdavServlet;
import com.aldetec.safeMachine.NodeUpdatedEvent;
import com.aldetec.safeMachine.SafeDirectoryNode;
import com.aldetec.safeMachine.persistence.Safe;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.jackrabbit.util.Text;
import org.apache.jackrabbit.webdav.DavConstants;
import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.client.methods.CopyMethod;
import org.apache.jackrabbit.webdav.client.methods.DeleteMethod;
import org.apache.jackrabbit.webdav.client.methods.LockMethod;
import org.apache.jackrabbit.webdav.client.methods.MkColMethod;
import org.apache.jackrabbit.webdav.client.methods.MoveMethod;
import org.apache.jackrabbit.webdav.client.methods.PropFindMethod;
import org.apache.jackrabbit.webdav.client.methods.PutMethod;
import org.apache.jackrabbit.webdav.client.methods.UnLockMethod;
import org.apache.jackrabbit.webdav.lock.Scope;
import org.apache.jackrabbit.webdav.lock.Type;
import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * Drives the WebDAV server, built as the Windows and macOS servers build it, with a WebDAV client
 * over two mounted safes, one of them encrypted.
 */
public class WebdavServerTest {
    /**
     * Class-level, so the safe folders outlive every test and are removed only after stop.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Server server;
    /**
     * Scheme, host and actual port, set once the server has started; url puts it in front of every
     * path.
     */
    private static String base;
    private static SafeFileSystem plain;
    private static SafeFileSystem secret;
    private static File secretFolder;
    private static Installer installer = new Installer();

    @BeforeClass
    public static void start() throws Exception {
        plain = mount(tmp.newFolder("plain"), "Plain Safe", null);
        secretFolder = tmp.newFolder("secret");
        // Both are 16 ASCII bytes: an AES-128 key, and an IV matching the 16-byte AES block that
        // CBC needs.
        final byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        final byte[] iv = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);
        // The factory builds a new SafeEncryption on each call with the same key and IV, so every
        // instance encrypts and decrypts alike. A failure to get the cipher becomes an unchecked
        // exception because newInstance declares none.
        secret = mount(secretFolder, "Secret", new SafeEncryptionFactory() {
            public SafeEncryption newInstance() {
                try {
                    SafeEncryption encryption = new SafeEncryption();
                    encryption.setCipher(Cipher.getInstance("AES/CBC/PKCS5Padding"));
                    encryption.setSecretKey(new SecretKeySpec(key, "AES"));
                    encryption.setParameters(new IvParameterSpec(iv));
                    return encryption;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });

        // the module as the application starts it (the event bridge); no OS mapping here
        SafeFSServer.setDefault(new UnixFSServer());
        installer.restored();

        // Port 0 lets the system pick a free port; the real port is read after start.
        server = WebServerFactory.create(0, new SafeFSLoginService(), new DigestSafeFSAuth(), SafeFSLoginService.ROLES, new WebdavServlet());
        // Bound to loopback before start, so only this host can connect.
        server.getConnectors()[0].setHost("127.0.0.1");
        server.start();
        base = "http://127.0.0.1:" + server.getConnectors()[0].getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
        // Closes what restored started; the safes are unmounted only after the server has stopped.
        installer.close();
        SafeFileSystems.umount(plain);
        SafeFileSystems.umount(secret);
    }

    private static SafeFileSystem mount(File folder, String name, SafeEncryptionFactory encryption) {
        SafeFileSystem fs = new GenericFileSystemManager().resolveFileSystem(new LocalLocation(folder.getAbsolutePath()), encryption);
        // The root's name becomes the first path segment clients see, as in /Plain Safe/b.txt.
        fs.getRoot().renameTo(name);
        SafeFileSystems.mount(fs);
        return fs;
    }

    private static String url(String path) {
        // Escapes each segment, so /Plain Safe/b.txt becomes base + /Plain%20Safe/b.txt.
        return base + Text.escapePath(path);
    }

    private static HttpClient client(String password) {
        HttpClient client = new HttpClient();
        // A null password sends no credentials, which the refusal test relies on.
        if (password != null) {
            client.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(SafeFSLoginService.USERNAME, password));
        }
        return client;
    }

    private static int run(HttpMethod method) throws Exception {
        try {
            // Uses a new client for each request; releaseConnection in finally returns the
            // connection even when execution throws.
            return client(SafeFSLoginService.getCredential()).executeMethod(method);
        } finally {
            method.releaseConnection();
        }
    }

    private static int put(String path, String content, String lockToken) throws Exception {
        PutMethod put = new PutMethod(url(path));
        put.setRequestEntity(new ByteArrayRequestEntity(content.getBytes(StandardCharsets.UTF_8)));
        if (lockToken != null) {
            // The untagged If list (<token>) submits the lock token that lets a write get past a
            // lock.
            put.setRequestHeader("If", "(<" + lockToken + ">)");
        }
        return run(put);
    }

    private static String get(String path) throws Exception {
        GetMethod get = new GetMethod(url(path));
        try {
            // The status is asserted here, so callers only ever receive the body of a 200
            // response.
            assertEquals(200, client(SafeFSLoginService.getCredential()).executeMethod(get));
            return new String(get.getResponseBody(), StandardCharsets.UTF_8);
        } finally {
            get.releaseConnection();
        }
    }

    /** Names of the members a depth-1 PROPFIND lists, the collection itself left out. */
    private static List<String> list(String path) throws Exception {
        PropFindMethod propFind = new PropFindMethod(url(path), DavConstants.PROPFIND_ALL_PROP, DavConstants.DEPTH_1);
        List<String> names = new ArrayList<String>();
        try {
            assertEquals(207, client(SafeFSLoginService.getCredential()).executeMethod(propFind));
            for (MultiStatusResponse response : propFind.getResponseBodyAsMultiStatus().getResponses()) {
                // Assumes each href starts with base. After unescaping, the collection's own entry
                // equals path and is skipped, because the server's locator drops trailing slashes
                // except on the root.
                String href = Text.unescape(response.getHref().substring(base.length()));
                if (!href.equals(path)) {
                    names.add(Text.getName(href));
                }
            }
        } finally {
            propFind.releaseConnection();
        }
        return names;
    }

    @Test
    public void listsTheMountedSafesAtRootAndAFolderOfASafe() throws Exception {
        // Uses containsAll rather than equality because the safes and their members are shared
        // with other tests.
        assertTrue(list("/").containsAll(Arrays.asList("Plain Safe", "Secret")));

        plain.createDirectory(plain.getRoot(), "listed");
        plain.createFile(plain.getRoot(), "empty.txt");
        List<String> members = list("/Plain Safe");
        assertTrue(members.toString(), members.containsAll(Arrays.asList("listed", "empty.txt")));
    }

    @Test
    public void fileCreatedWithoutContentIsServedEmpty() throws Exception {
        plain.createFile(plain.getRoot(), "blank.txt");
        // A file with no content yet is served as an empty body with status 200, not as an error.
        assertEquals("", get("/Plain Safe/blank.txt"));
    }

    @Test
    public void conditionalGetOfAFileCreatedWithoutContentIsServed() throws Exception {
        plain.createFile(plain.getRoot(), "blank-since.txt");
        GetMethod get = new GetMethod(url("/Plain Safe/blank-since.txt"));
        // The date lies long before the file was created, so the server must send the body (200),
        // not 304 Not Modified.
        get.setRequestHeader("If-Modified-Since", "Sat, 01 Jan 2000 00:00:00 GMT");
        assertEquals(200, run(get));
    }

    @Test
    public void encryptedSafeStoresCipherTextAndServesPlainText() throws Exception {
        // MKCOL answers 201 Created; the next line checks the folder through the safe file system
        // itself.
        assertEquals(201, run(new MkColMethod(url("/Secret/docs"))));
        assertTrue(secret.resolve("/docs") instanceof SFSDirectory);

        String text = "a secret line that must not be stored in clear";
        // 201 because the PUT creates the file; the GET must return the decrypted text.
        assertEquals(201, put("/Secret/docs/note.txt", text, null));
        assertEquals(text, get("/Secret/docs/note.txt"));

        // overwriting adds a revision, the client gets the new content
        assertEquals(204, put("/Secret/docs/note.txt", "second", null));
        assertEquals("second", get("/Secret/docs/note.txt"));

        List<File> stored = new ArrayList<File>();
        // Walks every stored file of the encrypted safe. ISO-8859-1 decodes any byte to one char,
        // so a clear-text fragment would show up as a substring.
        collect(secretFolder, stored);
        for (File f : stored) {
            assertFalse(f.toString(), new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).contains("secret line"));
        }
    }

    private static void collect(File folder, List<File> files) {
        for (File f : folder.listFiles()) {
            if (f.isDirectory()) {
                collect(f, files);
            } else {
                files.add(f);
            }
        }
    }

    @Test
    public void movesWithRenameCopiesAndDeletes() throws Exception {
        assertEquals(201, run(new MkColMethod(url("/Plain Safe/from"))));
        assertEquals(201, put("/Plain Safe/from/a.txt", "moved content", null));

        // into another folder under a new name
        assertEquals(201, run(new MoveMethod(url("/Plain Safe/from/a.txt"), url("/Plain Safe/b.txt"), false)));
        // The source is gone and the file exists under its new name in the root.
        assertNull(plain.resolve("/from/a.txt"));
        assertTrue(plain.resolve("/b.txt") instanceof SFSFile);
        assertEquals("moved content", get("/Plain Safe/b.txt"));

        assertEquals(201, run(new CopyMethod(url("/Plain Safe/b.txt"), url("/Plain Safe/from/c.txt"), false)));
        assertEquals("moved content", get("/Plain Safe/from/c.txt"));
        // an existing destination is refused without overwrite
        assertEquals(412, run(new CopyMethod(url("/Plain Safe/b.txt"), url("/Plain Safe/from/c.txt"), false)));

        // DELETE answers 204; afterwards neither the safe nor a GET finds the copy.
        assertEquals(204, run(new DeleteMethod(url("/Plain Safe/from/c.txt"))));
        assertNull(plain.resolve("/from/c.txt"));
        assertEquals(404, run(new GetMethod(url("/Plain Safe/from/c.txt"))));
    }

    @Test
    public void lockedFileIsWrittenOnlyWithItsTokenUntilUnlocked() throws Exception {
        assertEquals(201, put("/Plain Safe/locked.txt", "v1", null));

        // An exclusive, non-deep write lock owned by tester.
        LockMethod lock = new LockMethod(url("/Plain Safe/locked.txt"), Scope.EXCLUSIVE, Type.WRITE, "tester", 60000, false);
        // 200 because the file already exists; the token is read from the response.
        assertEquals(200, run(lock));
        String token = lock.getLockToken();
        assertNotNull(token);

        // Without the token, both a write and a delete get 423 Locked.
        assertEquals(423, put("/Plain Safe/locked.txt", "v2", null));
        assertEquals(423, run(new DeleteMethod(url("/Plain Safe/locked.txt"))));
        // The same write passes once put sends the token in an If header.
        assertEquals(204, put("/Plain Safe/locked.txt", "v3", token));
        assertEquals("v3", get("/Plain Safe/locked.txt"));

        // After UNLOCK the file accepts writes without a token again.
        assertEquals(204, run(new UnLockMethod(url("/Plain Safe/locked.txt"), token)));
        assertEquals(204, put("/Plain Safe/locked.txt", "v4", null));
        assertEquals("v4", get("/Plain Safe/locked.txt"));
    }

    @Test
    public void requestWithoutOrWithWrongCredentialsIsRefused() throws Exception {
        // Runs once with no credentials and once with the right user and a wrong password (the
        // credential plus x); both must get 401.
        for (String password : new String[]{null, SafeFSLoginService.getCredential() + "x"}) {
            PropFindMethod propFind = new PropFindMethod(url("/"), DavConstants.PROPFIND_ALL_PROP, DavConstants.DEPTH_1);
            try {
                assertEquals(401, client(password).executeMethod(propFind));
            } finally {
                propFind.releaseConnection();
            }
        }
    }

    @Test
    public void changeOverWebdavRefreshesTheSafeNodeOfTheFolder() throws Exception {
        final LinkedBlockingQueue<Object> indexes = new LinkedBlockingQueue<Object>();
        // Collects the index of every NodeUpdatedEvent; the blocking queue lets the test wait for
        // them with a timeout.
        EventSubscriber<NodeUpdatedEvent> subscriber = new EventSubscriber<NodeUpdatedEvent>() {
            public void onEvent(NodeUpdatedEvent event) {
                indexes.add(event.getIndex());
            }
        };
        // A strong subscription stops the EventBus from dropping the anonymous subscriber, which
        // it otherwise holds weakly. The finally block unsubscribes it so later tests do not feed
        // the queue.
        EventBus.subscribeStrongly(NodeUpdatedEvent.class, subscriber);
        try {
            SFSDirectory folder = plain.createDirectory(plain.getRoot(), "watched");
            // The index a node for this folder carries, compared against the indexes of incoming
            // events.
            Object nodeIndex = new SafeDirectoryNode(folder, new Safe()).getIndex();

            assertEquals(201, put("/Plain Safe/watched/new.txt", "x", null));

            Object index;
            // Skips events for other nodes and ends on the one for this folder; it fails if any
            // 10-second wait yields nothing.
            do {
                index = indexes.poll(10, TimeUnit.SECONDS);
                assertNotNull("no NodeUpdatedEvent for " + nodeIndex, index);
            } while (!nodeIndex.equals(index));
        } finally {
            EventBus.unsubscribe(NodeUpdatedEvent.class, subscriber);
        }
    }
}
