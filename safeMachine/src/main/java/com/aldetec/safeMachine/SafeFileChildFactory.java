/*
 * Lists the revisions of an SFSFile as keys sorted by revision timestamp and creates a
 * SafeFileRevisionNode for each. The first successful listing registers the owning file node with
 * NodeIndexer, and keysCreated lets the file node skip refreshes until revisions were listed once.
 */
package com.aldetec.safeMachine;

import com.aldetec.safeFS.SFSFile;
import com.aldetec.safeFS.SFSFileRevision;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.openide.nodes.ChildFactory;
import org.openide.nodes.Node;

/**
 * The SafeFileChildFactory lists the revisions of a versioned file.
 */
public class SafeFileChildFactory extends ChildFactory<SafeMachineNodeKey> {
    private SafeFileNode node;
    private SFSFile file;
    private boolean keysCreated;
    
    public SafeFileChildFactory(SFSFile file, SafeFileNode node) {
        this.file = file;
        this.node = node;
    }
    
    public boolean areKeysCreated() {
        return keysCreated;
    }

    public void refreshChildren() {
        refreshChildren(false);
    }

    public void refreshChildren(boolean refreshContent) {
        if (refreshContent) {
            // With refreshContent the file is reloaded before its revisions are read again.
            file.refresh();
        }
        refresh(true);
    }
    
    protected boolean createKeys(List<SafeMachineNodeKey> keys) {
        SFSFileRevision[] revisions = file.getRevisions();
        for (int i = 0; i < revisions.length; i++) {
            SFSFileRevision revision = revisions[i];
            // The key name is the revision timestamp as a decimal string; the LastModified
            // property must hold a Long.
            keys.add(new SafeMachineNodeKey(""+revision.getTimestamp(), ((Long)revision.getProperty("SafeFS:LastModified").getValue()).longValue(), revision));
        }
        Collections.sort(keys, new Comparator<SafeMachineNodeKey>() {
            @Override
            public int compare(SafeMachineNodeKey key1, SafeMachineNodeKey key2) {
                // Sorts oldest first by the numeric timestamp, so 100 comes before 250 even though
                // the string names would order "100" after "1000".
                return ((Long)((SFSFileRevision)key1.getObject()).getTimestamp()).compareTo(((SFSFileRevision)key2.getObject()).getTimestamp());
            }
        });

        // The file node is indexed only once, not on later refreshes.
        if (!keysCreated) {
            NodeIndexer.getInstance().setIndex(node);
        }
        keysCreated = true;
        return true;
    }
    
    @Override
    protected Node createNodeForKey(SafeMachineNodeKey key) {
        return new SafeFileRevisionNode((SFSFileRevision)key.getObject());
    }
}
