package com.aldetec.safeMachine;

import static org.junit.Assert.*;

import com.aldetec.common.LocalLocation;
import com.aldetec.safeMachine.persistence.Place;
import com.aldetec.safeMachine.persistence.PlacePersistenceManager;
import com.aldetec.safeMachine.persistence.Safe;
import com.aldetec.safeMachine.persistence.SafePersistenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.openide.nodes.Node;

/**
 * Places and safes saved and shown as the program does, for the node action tests.
 */
final class NodeFixtures {

    /**
     * Static helpers only; never instantiated.
     */
    private NodeFixtures() {
    }

    static PlaceRootNode place(String name, File dir) {
        Place place = new Place();
        place.setName(name);
        place.setLocation(new LocalLocation(dir.getPath()));
        // Saved before the node is made, so tests that rename or remove the place find it in
        // PlacePersistenceManager.loadAll.
        PlacePersistenceManager.getDefault().save(place);
        return new PlaceRootNode(place);
    }

    /** An unencrypted safe, as SafesChildFactory shows it. */
    static SafeNoEncryptionRootNode safe(String name, File dir) {
        Safe safe = new Safe();
        safe.setName(name);
        safe.setLocation(new LocalLocation(dir.getPath()));
        SafePersistenceManager.getDefault().save(safe);
        return new SafeNoEncryptionRootNode(safe);
    }

    static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** The child named name, after the children are listed again. */
    static Node child(Node node, String name) {
        // Listed again so files written since the last listing show up.
        if (node instanceof RefreshableNode) {
            ((RefreshableNode) node).refreshNode();
        }
        // getNodes(true) waits for children still being computed rather than returning a partial
        // list.
        for (Node n : node.getChildren().getNodes(true)) {
            if (n.getName().equals(name)) {
                return n;
            }
        }
        // null when no child has that name.
        return null;
    }

    /** The names of the children, comma-separated, after the children are listed again. */
    static String names(Node node) {
        if (node instanceof RefreshableNode) {
            ((RefreshableNode) node).refreshNode();
        }
        StringBuilder names = new StringBuilder();
        for (Node n : node.getChildren().getNodes(true)) {
            // The comma goes only between names, so no children gives "" and one child gives just
            // its name.
            names.append(names.length() == 0 ? "" : ",").append(n.getName());
        }
        return names.toString();
    }

    /**
     * Runs an action that hands tasks to SafeMachineTaskExecutor, and waits up to 10 s for the
     * threads it started to end.
     */
    static void runAndWait(Callable<?> action) throws Exception {
        // Snapshot taken first, so only threads the action started are joined.
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        action.call();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Unnamed threads get the default "Thread-N" name; threads with other names are not
            // waited for.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(10000);
                // join returns after 10000 ms even if the thread runs on, so a thread still alive
                // fails the test here.
                assertFalse("timed out", thread.isAlive());
            }
        }
    }

    /**
     * Waits up to 10 s for a task run by SafeMachineTaskExecutor on its own thread; a condition
     * that fails while the task still writes is asked again.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // A deadline of now plus 10000 ms, checked every 50 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!holds(condition)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    private static boolean holds(Callable<Boolean> condition) {
        try {
            return condition.call();
        } catch (Exception e) {
            // An exception counts as "not yet", so a condition that reads half-written state is
            // tried again.
            return false;
        }
    }
}
