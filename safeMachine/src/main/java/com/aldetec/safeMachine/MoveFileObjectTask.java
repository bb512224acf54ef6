/*
 * Moves a VFS file or folder tree. Within one file system it uses FileObject.moveTo. Across file
 * systems it runs a CopyFileObjectTask, passes on its progress, and deletes the source afterwards
 * unless the task was cancelled. cancel() reaches the running copy through copyTask, which is set
 * only while the copy runs.
 */
package com.aldetec.safeMachine;

import com.aldetec.common.ProgressListener;
import com.aldetec.safeFS.AbstractProgressableTask;
import com.aldetec.safeFS.SafeException;

import org.apache.commons.vfs2.AllFileSelector;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;

public class MoveFileObjectTask extends AbstractProgressableTask {

    private CopyFileObjectTask copyTask;
    private FileObject source;
    private FileObject destination;

    public MoveFileObjectTask(FileObject source, FileObject destination) {
        this.source = source;
        this.destination = destination;
    }

    @Override
    public void cancel() {
        super.cancel();
        // Read into a local once, because execute clears copyTask in its finally block.
        CopyFileObjectTask task = copyTask;
        if (task != null) {
            task.cancel();
        }
    }

    @Override
    public void execute() {
        setProgress(0);
        // Throws SafeException before any file is touched when
        // FileObjectUtil.isParent(destination, source) holds.
        if (FileObjectUtil.isParent(destination, source)) {
            throw new SafeException("The destination is a parent of the source.");
        }
        try {
            if (source.getFileSystem().equals(destination.getFileSystem())) {
                source.moveTo(destination);
            } else {
                copyTask = new CopyFileObjectTask(source, destination);
                copyTask.addProgressListener(new ProgressListener() {
                    @Override
                    public void setProgress(double progress) {
                        MoveFileObjectTask.this.setProgress(progress);
                    }
                });
                try {
                    copyTask.execute();
                    if (!isCanceled()) {
                        // A cancelled copy leaves the source in place; AllFileSelector deletes the
                        // source and everything under it.
                        source.delete(new AllFileSelector());
                    }
                } finally {
                    copyTask = null;
                }
            }
        } catch (FileSystemException e) {
            // A FileSystemException from either path is wrapped in the unchecked SafeException.
            throw new SafeException(e);
        }
    }
    
}
