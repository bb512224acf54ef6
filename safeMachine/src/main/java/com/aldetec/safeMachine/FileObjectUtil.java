/*
 * Helper methods for Commons VFS file objects, with VFS checked exceptions turned into unchecked
 * SafeException.
 */
package com.aldetec.safeMachine;

import com.aldetec.safeFS.SafeException;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;

/***********************************************************
 *
 * Description: Static methods for working with VFS objects
 *
 ***********************************************************/
public class FileObjectUtil {
    
    /**
     * True only when parent is a strict ancestor: each getParent up to the root is compared with
     * equals, and the root's null parent ends the walk with false.
     */
    public static boolean isParent(FileObject object, FileObject parent ){
        try {
            if (object.getParent() == null){
                return false;
            }
            if (object.getParent().equals( parent)){
                return true;
            }
            return isParent( object.getParent(), parent );
        } catch (FileSystemException e) {
            throw new SafeException(e);
        }
    }
}
