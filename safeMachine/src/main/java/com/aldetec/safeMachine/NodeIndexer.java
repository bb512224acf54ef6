package com.aldetec.safeMachine;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.openide.util.Lookup;

/**
 * Maps each index to the nodes sharing it, and each node back to its single index.
 */
public class NodeIndexer {

    private static NodeIndexer indexer;
    private ConcurrentHashMap<Object,ArrayList<SafeMachineNode>> indexes;
    private ConcurrentHashMap<SafeMachineNode,Object> nodes;

    /** Creates a new instance of NodeIndexer */
    private NodeIndexer() {
        indexes = new ConcurrentHashMap<Object,ArrayList<SafeMachineNode>>();
        nodes = new ConcurrentHashMap<SafeMachineNode,Object>();
    }

    /**
     * Returns a copy of the list, made under the lock that guards its changes. An unknown index
     * gives an empty array, never null.
     */
    public synchronized SafeMachineNode[] getNodes(Object index) {
        ArrayList<SafeMachineNode> ns = indexes.get(index);
        if (ns == null) {
            return new SafeMachineNode[0];
        }
        return ns.toArray(new SafeMachineNode[ns.size()]);
    }

    /**
     * Also removes, recursively, every indexed node whose parent is this node. Synchronized
     * methods are reentrant, so the recursive calls hold the same lock.
     */
    synchronized void removeNode(SafeMachineNode node) {
        Object index = nodes.remove(node);
        if (index != null) {
            ArrayList<SafeMachineNode> ns = indexes.get(index);
            if (ns != null) {
                ns.remove(node);
                if (ns.isEmpty()) {
                    // Empty lists are dropped, so getNodes falls back to its empty array.
                    indexes.remove(index);
                }
            }
            // just stop watching this node, we may still need to watch others with the same index
            stopWatching(node);
            // remove any nodes that have this node as a parent
            ArrayList<SafeMachineNode> nsToRemove = new ArrayList<SafeMachineNode>();
            // Children are collected first and removed after the loop ends.
            for (SafeMachineNode n : nodes.keySet()) {
                if (n.getParentNode() != null && n.getParentNode() == node) {
                    nsToRemove.add(n);
                }
            }
            for (SafeMachineNode n : nsToRemove) {
                removeNode(n);
            }
        }
    }

    synchronized void setIndex(SafeMachineNode node) {
        // Re-indexing removes the node first, which also drops its child nodes and stops its
        // watchers.
        if (nodes.containsKey(node)) {
            removeNode(node);
        }
        Object index = node.getIndex();
        // A node with a null index ends up neither indexed nor watched.
        if (index != null) {
            ArrayList<SafeMachineNode> ns = indexes.get(index);
            if (ns == null) {
                ns = new ArrayList<SafeMachineNode>();
                indexes.put(index, ns);
            }
            ns.add(node);
            nodes.put(node, index);
            watch(node);
        }
    }

    private void watch(SafeMachineNode node) {
        // lookup all NodeWatchers and let them handle the new node
        ArrayList<NodeWatcher> watchers = new ArrayList<NodeWatcher>(Lookup.getDefault().lookupAll(NodeWatcher.class));
        for (NodeWatcher watcher : watchers) {
            watcher.watch(node);
        }
    }

    private void stopWatching(SafeMachineNode node) {
        // remove the node from all NodeWatchers
        ArrayList<NodeWatcher> watchers = new ArrayList<NodeWatcher>(Lookup.getDefault().lookupAll(NodeWatcher.class));
        for (NodeWatcher watcher : watchers) {
            watcher.stopWatching(node);
        }
    }

    public static NodeIndexer getInstance() {
        if (indexer == null) {
            indexer = new NodeIndexer();
        }
        return indexer;
    }

}
