package com.aldetec.common;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * <code>ImageUtil</code> contains a static utility method to generate an
 * <code>ImageIcon</code> from a <code>URL</code> using a file path relative
 * to a <code>Class</code>.
 *
 */
public class ImageUtil {

    /**
     * Creates an <code>ImageIcon</code> from the specified file path using
     * a <code>Class</code> as a caller.  If the file path does not start
     * with a "/", a default subfolder path based on the <code>Class</code>'s
     * package name is preceded.  This method returns <code>null</code> if
     * the <code>Class</code> resource cannot be found.
     * @param caller the caller <code>Class</code>
     * @param path the <code>String</code> path
     * @return an <code>ImageIcon</code>
     */
    public static ImageIcon createImageIcon(Class caller, String path) {
        // Relative paths are resolved inside the caller's package folder, e.g. "icons/a.png" from
        // com.x.Y becomes "/com/x/icons/a.png".
        if (!path.startsWith("/")) {
            path = "/" + caller.getPackage().getName().replace('.', '/') + "/" + path;
        }
        // getResource searches the classpath, so the image may sit inside a jar as well as on
        // disk.
        URL resource = caller.getResource(path);
        if (resource == null) {
            return null;
        }
        return new ImageIcon(resource);
    }
}
