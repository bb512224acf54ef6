/*
 * Runs the shared tests against an embedded Tomcat whose WebDAV servlet serves the temporary root
 * behind Basic authentication. It also checks the module's WebDAV provider directly: the secure
 * scheme's default port and a file deleted on the server after it was resolved. Further checks
 * cover folder detection from hand-written multistatus answers and a listing reached through the
 * proxy of the application's proxy selector.
 */
package com.aldetec.vfs.provider;

import static org.junit.Assert.*;

import com.aldetec.common.ASProxy;
import com.aldetec.common.ASProxySelector;
import com.aldetec.vfs.provider.webdav.WebdavFileSystem;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.VFS;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A place and a safe on a WebDAV server (Tomcat's WebdavServlet, behind Basic authentication).
 */
public class WebdavServerTest extends AbstractServerTest {

    private static Tomcat tomcat;

    @BeforeClass
    public static void startServer() throws Exception {
        tomcat = new Tomcat();
        // Tomcat's base folder sits under the served root, so it is deleted with the root after
        // the class.
        tomcat.setBaseDir(root.newFolder("tomcat").getPath());
        Connector connector = new Connector();
        // Port 0 lets the system pick a free port; port() reads the connector's local port back.
        connector.setPort(0);
        connector.setProperty("address", "127.0.0.1");
        tomcat.setConnector(connector);
        // The context sits at the root path with the temporary folder as its base, so URL paths
        // map directly to paths under root.
        Context context = tomcat.addContext("", root.getRoot().getPath());
        Wrapper servlet = Tomcat.addServlet(context, "webdav", new WebdavServlet());
        // readonly false lets the servlet accept the writes that the safe test makes.
        servlet.addInitParameter("readonly", "false");
        servlet.addInitParameter("listings", "true");
        context.addServletMappingDecoded("/*", "webdav");

        LoginConfig login = new LoginConfig();
        login.setAuthMethod("BASIC");
        context.setLoginConfig(login);
        // The valve checks Basic credentials; the constraint below requires the "dav" role on
        // every path, and only "user" is given it.
        context.getPipeline().addValve(new BasicAuthenticator());
        SecurityCollection all = new SecurityCollection();
        all.addPatternDecoded("/*");
        SecurityConstraint constraint = new SecurityConstraint();
        constraint.addAuthRole("dav");
        constraint.addCollection(all);
        context.addConstraint(constraint);
        context.addSecurityRole("dav");
        // The same user and password that the location component is filled with.
        tomcat.addUser("user", "secret");
        tomcat.addRole("user", "dav");
        tomcat.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // stop then destroy, so the connector and its port are released before the next class.
        tomcat.stop();
        tomcat.destroy();
    }

    @Override
    protected String protocol() {
        return "Web Folder";
    }

    @Override
    protected int port() {
        return tomcat.getConnector().getLocalPort();
    }

    @Test
    public void secureSchemeResolvesThroughTheModulesProvider() throws Exception {
        // The URL has no port, so the test expects the parser's default of 443 for the secure
        // scheme.
        FileObject file = VFS.getManager().resolveFile("webdavs://127.0.0.1/x");
        assertTrue(file.getFileSystem() instanceof WebdavFileSystem);
        assertEquals(443, ((org.apache.commons.vfs2.provider.GenericFileName) file.getName()).getPort());
    }

    /** A file removed on the server after it was looked at: the server answers 403 or 404 and its error page. */
    @Test
    public void fileRemovedOnTheServerIsNotReadAsItsContent() throws Exception {
        File file = root.newFile("removed.txt");
        FileObject removed = resolve(location(protocol(), "127.0.0.1", port(), "/removed.txt"));
        // exists() runs while the file is still there, so the file object has already looked at it
        // before the delete.
        assertTrue(removed.exists());
        assertTrue(file.delete());
        try {
            // Reading must throw a FileSystemException; if a stream comes back instead, its
            // content goes into the failure message.
            fail("read: " + read(removed.getContent().getInputStream()));
        } catch (FileSystemException expected) {
        }
    }

    /**
     * The type of a collection on a server that writes the DAV namespace with the prefix "d" and
     * gives only these properties.
     */
    private static FileType typeOfCollection(String name, String properties) throws Exception {
        // Port 0 gives a free port; each call starts and stops its own server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every request, whatever its method, gets the same 207 multistatus body naming the
            // collection with the given properties.
            byte[] body = ("<d:multistatus xmlns:d=\"DAV:\"><d:response><d:href>/" + name + "/</d:href><d:propstat><d:prop>"
                    + properties + "</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response></d:multistatus>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(207, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // getType needs the server's answer, so it is taken before the finally stops the
            // server.
            return VFS.getManager().resolveFile("webdav://127.0.0.1:" + server.getAddress().getPort() + "/" + name).getType();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void collectionUnderAnotherPrefixIsAFolder() throws Exception {
        assertEquals(FileType.FOLDER, typeOfCollection("prefixed", "<d:resourcetype><d:collection/></d:resourcetype>"
                + "<d:getlastmodified>Sun, 13 Dec 2026 08:00:00 GMT</d:getlastmodified>"));
    }

    @Test
    public void collectionWithoutLastModifiedTimeIsAFolder() throws Exception {
        // Only resourcetype is given, so the type has to come from it alone.
        assertEquals(FileType.FOLDER, typeOfCollection("undated", "<d:resourcetype><d:collection/></d:resourcetype>"));
    }

    /** The proxy is the server itself, so the host that cannot be reached is asked through it. */
    @Test
    public void placeIsListedThroughTheProxy() throws Exception {
        ASProxySelector.setDefault(new ASProxySelector() {
            @Override
            public ASProxy select(URI uri) {
                return new ASProxy() {
                    public String getProxyHost() { return "127.0.0.1"; }
                    // The proxy port is the Tomcat port, so requests meant for the other host
                    // arrive at the test server, which serves the same root.
                    public int getProxyPort() { return port(); }
                    public String getAuthenticationUsername() { return "proxy"; }
                    public char[] getAuthenticationPassword() { return "pw".toCharArray(); }
                };
            }
        });
        try {
            // Names under the reserved .invalid domain never resolve, so the listing can only
            // succeed through the proxy.
            FileObject folder = resolve(location(protocol(), "webdav.invalid", 80, "/place"));
            assertEquals("hello.txt", folder.getChildren()[0].getName().getBaseName());
        } finally {
            // The default selector is cleared in finally so this proxy does not reach later tests.
            ASProxySelector.setDefault(null);
        }
    }
}
