/*
 * Starts an embedded SSH server on loopback for the shared server tests. Its SFTP subsystem serves
 * the temporary root and accepts only "user" with "secret". It also checks that a proxy given by
 * the application's proxy selector ends up in the SFTP options of a location.
 */
package com.aldetec.vfs.provider;

import static org.junit.Assert.*;

import com.aldetec.common.ASProxy;
import com.aldetec.common.ASProxySelector;

import java.net.URI;
import java.util.Collections;

import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A place and a safe on an SFTP server (Apache MINA SSHD).
 */
public class SftpServerTest extends AbstractServerTest {

    private static SshServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets the system choose a free port; port() reads the bound port back.
        server.setPort(0);
        // The host key is generated when the server starts, so no key file has to be prepared.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> "user".equals(user) && "secret".equals(password));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // Roots the served file system at the temporary folder, so "/place" is the folder made in
        // install.
        server.setFileSystemFactory(new VirtualFileSystemFactory(root.getRoot().toPath()));
        server.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop(true);
    }

    @Override
    protected String protocol() {
        return "SFTP";
    }

    @Override
    protected int port() {
        return server.getPort();
    }

    @Test
    public void proxyReachesTheOptions() {
        ASProxySelector.setDefault(new ASProxySelector() {
            @Override
            public ASProxy select(URI uri) {
                return new ASProxy() {
                    public String getProxyHost() { return "127.0.0.1"; }
                    public int getProxyPort() { return 3128; }
                    public String getAuthenticationUsername() { return null; }
                    public char[] getAuthenticationPassword() { return null; }
                };
            }
        });
        try {
            // Only the options of the location are read; nothing connects to the proxy.
            FileSystemOptions options = (FileSystemOptions) location(protocol(), "127.0.0.1", port(), "/").getOptions();
            SftpFileSystemConfigBuilder builder = SftpFileSystemConfigBuilder.getInstance();
            assertEquals("127.0.0.1", builder.getProxyHost(options));
            assertEquals(3128, builder.getProxyPort(options));
            // The selector's proxy is expected as an HTTP proxy in the SFTP options.
            assertEquals(SftpFileSystemConfigBuilder.PROXY_HTTP, builder.getProxyType(options));
        } finally {
            // The default selector is cleared in finally so this proxy does not reach later tests.
            ASProxySelector.setDefault(null);
        }
    }
}
