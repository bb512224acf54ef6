/*
 * Starts an embedded FTP server on loopback for the shared server tests. It has one user whose
 * home is the temporary root and who may write, and it reports the port its listener actually
 * bound.
 */
package com.aldetec.vfs.provider;

import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * A place and a safe on an FTP server (Apache MINA FtpServer).
 */
public class FtpServerTest extends AbstractServerTest {

    private static FtpServerFactory factory;
    private static FtpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port; port() reads it back from the listener.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("secret");
        user.setHomeDirectory(root.getRoot().getPath());
        // WritePermission is the user's only authority; it lets the safe test create directories
        // and files.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        // The user is stored in this manager before the manager goes to the factory.
        users.save(user);
        factory.setUserManager(users);
        server = factory.createServer();
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Override
    protected String protocol() {
        return "FTP";
    }

    @Override
    protected int port() {
        // Taken from the "default" listener registered above, once the server is running.
        return factory.getListener("default").getPort();
    }
}
