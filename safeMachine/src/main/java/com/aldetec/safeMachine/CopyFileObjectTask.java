/*
 * Copies a file or folder tree between Commons VFS file objects, with progress and cancellation.
 * execute first walks the source to count folders and files into the inherited counters, then
 * copies recursively. Each file's bytes go through a CopyFileContentTask, which is kept in a field
 * so cancel can stop it. The first object the copy newly creates is remembered, and if the task
 * ends cancelled, that object is deleted with everything under it.
 */
package com.aldetec.safeMachine;

import com.aldetec.safeFS.AbstractCopyTask;
import com.aldetec.safeFS.CopyFileContentTask;
import com.aldetec.safeFS.SafeException;

import org.apache.commons.vfs2.AllFileSelector;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;

public class CopyFileObjectTask extends AbstractCopyTask {

    private CopyFileContentTask copyFileContentTask;
    private FileObject source;
    private FileObject destination;
    /**
     * Root of the copy for rollback. It stays null when the copy created nothing new, for example
     * when the target folder already existed.
     */
    private FileObject createdObject;

    public CopyFileObjectTask(FileObject source, FileObject destination) {
        this.source = source;
        this.destination = destination;
    }

    public void cancel() {
        super.cancel();
        // The field is read once into a local, so a concurrent reset of the field to null cannot
        // slip between the null check and the call.
        CopyFileContentTask task = copyFileContentTask;
        if (task != null) {
            task.cancel();
        }
    }

    public void execute() {
        // Counters and rollback state are reset, so the same task can be executed again.
        nbDirectories = 0;
        nbFiles = 0;
        createdObject = null;
        setProgress(0);
        browse(source);
        // Counting stops early on cancel, and then nothing is copied.
        if (!isCanceled()) {
            copy(source, destination);
        }
        if (isCanceled()) {
            if (createdObject != null) {
                try {
                    // AllFileSelector deletes the object and everything below it; a failure is
                    // rethrown as SafeException.
                    createdObject.delete(new AllFileSelector());
                } catch (FileSystemException e) {
                    throw new SafeException(e);
                }
                createdObject = null;
            }
        } else {
            // Progress is set to 1 only when the copy completes without being cancelled.
            setProgress(1);
        }
    }

    private void browse(FileObject source) {
        try {
            if (source.getType() == FileType.FOLDER) {
                nbDirectories++;
                FileObject[] children = source.getChildren();
                for (FileObject child : children) {
                    if (isCanceled()) {
                        break;
                    }
                    browse(child);
                }
            } else {
                nbFiles++;
            }
        } catch (FileSystemException e) {
            throw new SafeException(e);
        }
    }

    /**
     * If destination does not exist (IMAGINARY), it is the exact path to create. If it is an
     * existing folder, the source is copied into it under its own base name; for example, source
     * folder docs and existing folder backup give backup/docs. A file copied onto an existing file
     * overwrites its content, and every other pairing throws SafeException.
     */
    private void copy(FileObject source, FileObject destination) {
        try {
            if (source.getType() == FileType.FOLDER) {
                if (destination.getType() == FileType.FOLDER || destination.getType() == FileType.IMAGINARY) {
                    FileObject directory;
                    if (destination.getType() == FileType.IMAGINARY) {
                        directory = destination;
                    } else {
                        directory = destination.resolveFile(source.getName().getBaseName());
                    }
                    boolean existed = directory.exists();
                    // createFolder leaves an existing folder in place, so copying into an existing
                    // tree merges into it.
                    directory.createFolder();
                    setCreateDirectoryProgress();

                    // Only the first created object, the root of the copy, is kept for rollback on
                    // cancel; a folder that was already there is not.
                    if (createdObject == null && !existed) {
                        createdObject = directory;
                    }
                    FileObject[] children = source.getChildren();
                    for (FileObject child : children) {
                        if (isCanceled()) {
                            break;
                        }
                        copy(child, directory);
                    }
                } else {
                    throw new SafeException("Unexpected object.");
                }
            } else if (source.getType() == FileType.FILE) {
                if (destination.getType() == FileType.FOLDER || destination.getType() == FileType.IMAGINARY) {
                    FileObject file;
                    if (destination.getType() == FileType.IMAGINARY) {
                        file = destination;
                    } else {
                        file = destination.resolveFile(source.getName().getBaseName());
                    }
                    boolean existed = file.exists();
                    // createFile leaves an existing file in place, and the copy then replaces its
                    // content.
                    file.createFile();
                    if (createdObject == null && !existed) {
                        createdObject = file;
                    }
                    if (!isCanceled()) {
                        copyFileContent(source, file);
                    }
                } else if (destination.getType() == FileType.FILE) {
                    if (!isCanceled()) {
                        copyFileContent(source, destination);
                    }
                } else {
                    throw new SafeException("Unexpected object.");
                }
            } else {
                throw new SafeException("Unexpected object.");
            }
        } catch (FileSystemException e) {
            throw new SafeException(e);
        }
    }

    private void copyFileContent(FileObject source, FileObject destination) {
        try {

            // The content task receives the source's input stream, the destination's output stream
            // and the source size. Its progress reaches this task through the inherited
            // copyFileContentListener.
            copyFileContentTask = new CopyFileContentTask(source.getContent().getInputStream(), destination.getContent()
                    .getOutputStream(), null, null, source.getContent().getSize(), null);
        } catch (FileSystemException e) {
            throw new SafeException(e);
        }
        copyFileContentTask.addProgressListener(copyFileContentListener);
        try {
            copyFileContentTask.execute();
        } finally {
            // The field is cleared even when the content copy throws, so a later cancel does not
            // reach a finished task.
            copyFileContentTask = null;
        }
    }
}
