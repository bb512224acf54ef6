/*
 * Builds the child keys of a directory node from the objects of an SFSDirectory, filtered by the
 * Safe's object filter and by whether deleted objects are shown, sorted by name, and creates a
 * SafeDirectoryNode or SafeFileNode for each key. setNode must be called before keys are created,
 * because createKeys reads the node's Safe and broken state. A successful listing clears the
 * node's broken state and, on the first run, registers the node with NodeIndexer; a failure marks
 * the node broken and is rethrown as SafeMachineException.
 */
package com.aldetec.safeMachine;

import com.aldetec.safeFS.SFSDirectory;
import com.aldetec.safeFS.SFSFile;
import com.aldetec.safeFS.SFSObject;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.openide.nodes.ChildFactory;
import org.openide.nodes.Node;

/**
 * The SafeDirectoryChildFactory creates child nodes based on the
 * files and directories in an SFSDirectory.
 */
public class SafeDirectoryChildFactory extends ChildFactory<SafeMachineNodeKey> {
    private SafeDirectoryNode node;
    private SFSDirectory directory;
    private boolean showDeletedObjects;
    /**
     * Becomes true after the first successful createKeys; the nodes check it to skip refreshing a
     * factory whose keys were never requested.
     */
    private boolean keysCreated;
    
    protected SafeDirectoryChildFactory() {
    }
    
    public SafeDirectoryChildFactory(SFSDirectory directory) {
        this.directory = directory;
    }
    
    protected SafeDirectoryNode getNode() {
        return node;
    }
    
    protected void setNode(SafeDirectoryNode node) {
        this.node = node;
    }
    
    protected SFSDirectory getDirectory() {
        return directory;
    }
    
    protected void setDirectory(SFSDirectory directory) {
        this.directory = directory;
    }
    
    public boolean areDeletedObjectsShown() {
        return showDeletedObjects;
    }

    public void showDeletedObjects(boolean showDeletedObjects) {
        // Changing the flag immediately recreates the keys so deleted objects appear or disappear.
        this.showDeletedObjects = showDeletedObjects;
        refreshChildren();
    }
    
    public boolean areKeysCreated() {
        return keysCreated;
    }
    
    public void refreshChildren() {
        refreshChildren(false);
    }
    
    public void refreshChildren(boolean refreshContent) {
        // With refreshContent the directory is reloaded from its source before the keys are
        // rebuilt; otherwise the cached object list is listed again.
        if (refreshContent) {
            directory.refresh();
        }
        refresh(true);
    }
    
    @Override
    protected boolean createKeys(List<SafeMachineNodeKey> keys) {
        try {
            for (int i = 0; i < directory.getObjectSize(); i++) {
                SFSObject object = directory.getObject(i);
                // A null filter shows every object; otherwise the filter decides by object name
                // alone.
                if (node.getSafe().getObjectFilter() == null || 
                        node.getSafe().getObjectFilter().showObject(object.getName())) {
                    boolean isDeleted = object.isDeleted();
                    // Equivalent to not deleted or deleted objects shown: deleted objects need the
                    // flag, live ones always pass.
                    if (!isDeleted || (isDeleted && showDeletedObjects)) {
                        if (object instanceof SFSDirectory) {
                            keys.add(new SafeMachineNodeKey(object.getName(), object));
                        } else {
                            // A file without a current revision has no last
                            // modified property, so the current time is used.
                            if (object instanceof SFSFile && ((SFSFile)object).getCurrentRevision() == null) {
                               keys.add(new SafeMachineNodeKey(object.getName(), Calendar.getInstance().getTimeInMillis(), object));
                            } else {
                               // Objects that are not revisionless files take their time from the
                               // LastModified property, which must hold a Long.
                               keys.add(new SafeMachineNodeKey(object.getName(), ((Long)object.getProperty("SafeFS:LastModified").getValue()).longValue(), object));
                            }
                        }
                    }
                }
            }

            // Null names compare as empty strings and so sort first; comparison is case-sensitive,
            // so "B" sorts before "a".
            Collections.sort(keys, new Comparator<SafeMachineNodeKey>() {
                @Override
                public int compare(SafeMachineNodeKey key1, SafeMachineNodeKey key2) {
                    String name1 =  key1.getNodeName();
                    if (name1 == null) name1 = "";
                    String name2 =  key2.getNodeName();
                    if (name2 == null) name2 = "";
                    return name1.compareTo(name2);
                }
            });
            
            // A successful listing recovers a node that was marked broken earlier.
            if (node.isBroken()) {
                node.setBroken(false, null);
            }
            // The node is indexed only on the first successful listing, not on every refresh.
            if (!keysCreated) {
                NodeIndexer.getInstance().setIndex(node);
            }
        } catch (Throwable e) {
            if (!node.isBroken()) {
                node.setBroken(true, e);
            }
            throw new SafeMachineException(e);
        }
        keysCreated = true;
        return true;
    }
    
    @Override
    protected Node createNodeForKey(SafeMachineNodeKey key) {
        // Directories get their own factory-backed node, and everything else is cast to SFSFile,
        // so any other object type would fail here.
        if (key.getObject() instanceof SFSDirectory) {
            return new SafeDirectoryNode((SFSDirectory)key.getObject(), node.getSafe());
        } else {
            return new SafeFileNode((SFSFile)key.getObject(), node.getSafe());
        }
    }


}
