/*
 * JUnit class rule that starts s3rver as a Node child process on a free loopback port. Only once
 * the port accepts connections does it point AmazonS3ClientFactory at the server through a system
 * property. On teardown it clears that property, stops the process and deletes its temporary data
 * folder.
 */
package com.aldetec.safeFS.amazonS3;

import com.aldetec.amazonS3.AmazonS3ClientFactory;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;

/**
 * Runs the npm package s3rver (3.x), through stubs/s3rver.js, on 127.0.0.1 with a free port for
 * the tests, and points AmazonS3ClientFactory at it. The folder s3rver was installed into
 * (npm install --prefix) is given by the system property or environment variable S3RVER_HOME
 * (set by .ci/run).
 */
public class S3rver extends ExternalResource {
	/** s3rver's only key pair. */
	public static final String KEY = "S3RVER";

	private Process process;
	private File directory;

	@Override
	protected void before() throws Throwable {
		// The system property wins, and the environment variable is the fallback.
		String home = System.getProperty("S3RVER_HOME", System.getenv("S3RVER_HOME"));
		if (home == null)
			throw new IllegalStateException("S3RVER_HOME must name the folder of npm install --prefix DIR s3rver@3.");
		File launcher = new File(System.getProperty("basedir", "."), "../stubs/s3rver.js");
		int port;
		// Binding port 0 lets the OS pick a free port; the socket is closed before node binds it.
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		directory = Files.createTempDirectory("s3rver").toFile();
		ProcessBuilder builder = new ProcessBuilder("node", launcher.getPath(), "--directory", directory.getPath(),
				"--address", "127.0.0.1", "--port", String.valueOf(port), "--silent", "--allow-mismatched-signatures");
		builder.environment().put("NODE_PATH", new File(home, "node_modules").getPath());
		// Output goes to a log inside the temp folder, so the log is deleted along with it.
		process = builder.redirectErrorStream(true).redirectOutput(new File(directory, "s3rver.log")).start();
		// The server has 30 seconds to accept connections, checked every 200 ms.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress("127.0.0.1", port), 500);
				break;
			} catch (Exception e) {
				// Fails at once if the process has exited, instead of waiting out the deadline.
				if (!process.isAlive() || System.currentTimeMillis() > end)
					throw new IllegalStateException("s3rver did not start", e);
				Thread.sleep(200);
			}
		}
		// Set only after the port answers, so no client is pointed at a server that is not yet
		// listening.
		System.setProperty(AmazonS3ClientFactory.ENDPOINT_PROPERTY, "http://127.0.0.1:" + port);
	}

	@Override
	protected void after() {
		System.clearProperty(AmazonS3ClientFactory.ENDPOINT_PROPERTY);
		process.destroy();
		try {
			// The process gets 10 seconds to exit after destroy, then is killed.
			if (!process.waitFor(10, TimeUnit.SECONDS))
				process.destroyForcibly();
		} catch (InterruptedException e) {
			process.destroyForcibly();
		}
		delete(directory);
	}

	/**
	 * Deletes children before their parent, because File.delete fails on a directory that is not
	 * empty.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}
}
