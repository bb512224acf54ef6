/*
 * Lists a directory's entries as child keys and turns each key into a folder or file node for the
 * owning PlaceDirectoryNode. Listing runs in createKeys, which filters entries through the place's
 * object filter, sorts them by name, and sets the owner's broken state on success or failure;
 * createNodeForKey then builds the matching node. The owner must be attached with setNode before
 * any listing, because both methods read the place from it. refreshChildren re-runs the listing,
 * optionally reloading the directory's cached content first.
 */
package com.aldetec.safeMachine;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.openide.nodes.ChildFactory;
import org.openide.nodes.Node;

public class PlaceDirectoryChildFactory extends ChildFactory<SafeMachineNodeKey> {

    private PlaceDirectoryNode node;
    private FileObject directory;
    /**
     * Set only after a listing has fully succeeded; stays false while every attempt so far has
     * failed.
     */
    private boolean keysCreated;
    
    protected PlaceDirectoryChildFactory() {
        
    }
    
    public PlaceDirectoryChildFactory(FileObject directory) {
        this.directory = directory;
    }
    
    protected PlaceDirectoryNode getNode() {
        return node;
    }
    
    protected void setNode(PlaceDirectoryNode node) {
        this.node = node;
    }
    
    protected FileObject getDirectory() {
        return directory;
    }
    
    protected void setDirectory(FileObject directory) {
        this.directory = directory;
    }
    
    public boolean areKeysCreated() {
        return keysCreated;
    }
    
    public void refreshChildren() {
        refreshChildren(false);
    }
    
    public void refreshChildren(boolean refreshContent) {
        if (refreshContent) {
            try {
                // Discards the file system's cached view so the next getChildren reflects changes
                // made since the cache was filled.
                directory.refresh();
            } catch (FileSystemException e) {
                throw new SafeMachineException(e);
            }
        }
        // Asks the framework to discard the current keys and call createKeys again.
        refresh(true);
    }

    @Override
    protected boolean createKeys(List<SafeMachineNodeKey> keys) {

        try {

            FileObject[] objects = directory.getChildren();
            if (objects == null) {
                return true;
            }

            for (int i = 0; i < objects.length; i++) {

                FileObject current = objects[i];
                // A null filter shows every entry; otherwise the filter decides by the entry's
                // base name.
                if (node.getPlace().getObjectFilter() == null || node.getPlace().getObjectFilter().showObject(current.getName().getBaseName())) {

                    // Files also carry their last-modified time in the key; entries that are
                    // neither folder nor file are left out.
                    if (current.getType() == FileType.FOLDER) {
                        keys.add(new SafeMachineNodeKey(current.getName().getBaseName(), current));
                    } else if (current.getType() == FileType.FILE) {
                        keys.add(new SafeMachineNodeKey(current.getName().getBaseName(), current.getContent().getLastModifiedTime(), current));
                    }

                }

            }

            // Sorts by plain String.compareTo, so the order is case-sensitive, e.g. "Zeta" before
            // "alpha", and a null name sorts as an empty string, first.
            Collections.sort(keys, new Comparator<SafeMachineNodeKey>() {

                @Override
                public int compare(SafeMachineNodeKey key1, SafeMachineNodeKey key2) {

                    String name1 = key1.getNodeName();
                    if (name1 == null) {
                        name1 = "";
                    }
                    String name2 = key2.getNodeName();
                    if (name2 == null) {
                        name2 = "";
                    }

                    return name1.compareTo(name2);

                }

            });

            if (node.isBroken()) {
                // Once (re-)creating the keys succeeds, then mark the node
                // as no longer broken.
                node.setBroken(false, null);
            }

            // If keys are being created for the first time, then index the
            // node.
            if (!keysCreated) {
                NodeIndexer.getInstance().setIndex(node);
            }

        } catch (Throwable t) {

            // Regardless of the reason for the error, don't expose the 
            // children and put an error icon.
            if (!node.isBroken()) {
                // Marks the node broken only once, keeping the first error's description, and
                // still rethrows so the framework sees the failure.
                node.setBroken(true, t);
            }

            throw new SafeMachineException(t);

        }

        // So we know next time that [at least one time] we were able to
        // create keys.
        keysCreated = true;

        return true;

    }
    
    @Override
    protected Node createNodeForKey(SafeMachineNodeKey key) {
        FileObject fo = (FileObject)key.getObject();
        try {
            // Child nodes receive the parent's Place, so every node in the tree shares one Place.
            if (fo.getType() == FileType.FOLDER) {
                return new PlaceDirectoryNode(fo, node.getPlace());
            } else {
                return new PlaceFileNode(fo, node.getPlace());
            }
        } catch (FileSystemException e) {
            throw new SafeMachineException(e);
        }
    }
    
}
