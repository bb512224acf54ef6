/*
 * Base for nodes in the safe machine tree, providing an object lookup proxy, rename and index
 * bookkeeping, context menus built from registered CommandLauncher services, and clipboard and
 * drag-and-drop transfers. Cut, copy, paste and drop all funnel into createTask, which picks a
 * move or copy task from the source and destination node kinds and the action code. The resulting
 * tasks are run in one batch by SafeMachineTaskExecutor. Subclasses supply the wrapped object, an
 * index value and the rename behaviour.
 */
package com.aldetec.safeMachine;

import java.awt.datatransfer.Transferable;
import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.swing.Action;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.NodeEvent;
import org.openide.nodes.NodeListener;
import org.openide.nodes.NodeMemberEvent;
import org.openide.nodes.NodeReorderEvent;
import org.openide.nodes.NodeTransfer;
import org.openide.util.Lookup;
import org.openide.util.Utilities;
import org.openide.util.datatransfer.ExTransferable;
import org.openide.util.datatransfer.MultiTransferObject;
import org.openide.util.datatransfer.PasteType;
import org.openide.util.lookup.Lookups;
import org.openide.windows.TopComponent;

public abstract class SafeMachineNode extends AbstractNode {

    /**
     * Sits in the node's lookup so that lookup clients can reach the wrapped object; it always
     * passes false to getObject, while the public getObject() passes true.
     */
    public static class ObjectProxy {

        private SafeMachineNode node;

        public Object getObject() {
            // Throws until setNode has run, which the private constructor does right after super
            // returns.
            if (node == null) {
                throw new SafeMachineException("Proxy not initialized");
            }
            return node.getObject(false);
        }

        protected void setNode(SafeMachineNode node) {
            this.node = node;
        }
    }

    public SafeMachineNode() {
        // This constructor gives a leaf with the default lookup and no ObjectProxy.
        super(Children.LEAF);
    }

    public SafeMachineNode(Children children) {
        this(children, new ObjectProxy());
    }

    /**
     * The proxy must exist before super is called, because the lookup is fixed there. It can point
     * back at this node only after super returns, hence the two-step wiring.
     */
    private SafeMachineNode(Children children, ObjectProxy proxy) {
        super(children, Lookups.singleton(proxy));
        proxy.setNode(this);
    }

    public Object getObject() {
        return getObject(true);
    }

    public abstract Object getObject(boolean initialize);

    /**
     * Nothing registers this listener automatically; renames reach renameTo, and removed children
     * leave NodeIndexer, only after this method is called.
     */
    protected void addNodeListener() {
        addNodeListener(new NodeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals(PROP_NAME)) {
                    // A PROP_NAME change, for example from setName, is forwarded to renameTo with
                    // the new name.
                    renameTo((String) evt.getNewValue());
                }
            }

            public void childrenAdded(NodeMemberEvent e) {
            }

            public void childrenRemoved(NodeMemberEvent e) {
                // Removed children are dropped from NodeIndexer; other node types in the delta are
                // skipped.
                for (Node n : e.getDelta()) {
                    if (n instanceof SafeMachineNode) {
                        NodeIndexer.getInstance().removeNode((SafeMachineNode) n);
                    }
                }
            }

            public void childrenReordered(NodeReorderEvent e) {
            }

            public void nodeDestroyed(NodeEvent e) {
            }
        });
    }

    public abstract Object getIndex();

    /**
     * Appends the grouped launcher actions in order, turning null group breaks into separators. It
     * ends with one more separator when any launcher was returned.
     */
    protected void addCommandLauncherActions(ArrayList<Action> actions) {
        ArrayList<CommandLauncher> launchers = getCommandLaunchers();
        for (CommandLauncher launcher : launchers) {
            if (launcher == null) {
                actions.add(null);
            } else {
                actions.add(launcher.getAction());
            }
        }
        if (launchers.size() > 0) {
            actions.add(null);
        }
    }

    private ArrayList<CommandLauncher> getCommandLaunchers() {
        // Launchers are bucketed by context action group. A group is created as soon as one
        // launcher in it can run on this node, even if the OS check below then adds nothing to it.
        HashMap<String, ArrayList<CommandLauncher>> launcherGroups = new HashMap<String, ArrayList<CommandLauncher>>();
        Collection<? extends CommandLauncher> allLaunchers = Lookup.getDefault().lookupAll(CommandLauncher.class);
        for (CommandLauncher cl : allLaunchers) {
            if (cl.canBeLaunched(this)) {
                ArrayList<CommandLauncher> launchers;
                if (launcherGroups.containsKey(cl.getContextActionGroup())) {
                    launchers = launcherGroups.get(cl.getContextActionGroup());
                } else {
                    launchers = new ArrayList<CommandLauncher>();
                    launcherGroups.put(cl.getContextActionGroup(), launchers);
                }
                // A launcher is kept when it supports the running OS family or declares support
                // for other systems; the first matching branch wins.
                if (cl.isMacSupported() && Utilities.isMac()) {
                    launchers.add(cl);
                } else if (cl.isWindowsSupported() && Utilities.isWindows()) {
                    launchers.add(cl);
                } else if (cl.isUnixSupported() && Utilities.isUnix()) {
                    launchers.add(cl);
                } else if (cl.areOtherOSSupported()) {
                    launchers.add(cl);
                }
            }
        }
        ArrayList<String> groups = new ArrayList<String>();
        for (String group : launcherGroups.keySet()) {
            groups.add(group);
        }
        // Groups are ordered by String.compareTo, so "b" lands between "a" and "c". Before each
        // later group, a null is added as a break once the list already holds a launcher.
        Collections.sort(groups, new Comparator<String>() {
            public int compare(String group1, String group2) {
                return group1.compareTo(group2);
            }
        });
        ArrayList<CommandLauncher> launchers = new ArrayList<CommandLauncher>();
        for (String group : groups) {
            if (launchers.size() > 0) {
                launchers.add(null);
            }
            ArrayList<CommandLauncher> cls = launcherGroups.get(group);
            // Within a group, launchers are ordered by ascending getContextActionPosition; for
            // example, positions 20, 5, 10 become 5, 10, 20.
            Collections.sort(cls, new Comparator<CommandLauncher>() {
                public int compare(CommandLauncher launcher1, CommandLauncher launcher2) {
                    return Integer.valueOf(launcher1.getContextActionPosition()).compareTo(Integer.valueOf(launcher2.getContextActionPosition()));
                }
            });
            for (CommandLauncher cl : cls) {
                launchers.add(cl);
            }
        }
        return launchers;
    }

    /**
     * Picks a user-facing message: the throwable's own localized message, else its cause's. It
     * then drops a message that is only a class name and strips a leading "ClassName: " prefix.
     * Wrapping new IOException("disk full") in SafeMachineException gives the detail text
     * "java.io.IOException: disk full", because Throwable(Throwable) copies cause.toString(); the
     * cause-prefix branch turns that into "disk full". A message that is exactly
     * "java.io.IOException" returns null.
     */
    protected String getThrowableMessage(Throwable t) {
        String message;
        if (t.getLocalizedMessage() != null) {
            message = t.getLocalizedMessage();
        } else if (t.getCause() != null && t.getCause().getLocalizedMessage() != null) {
            message = t.getCause().getLocalizedMessage();
        } else {
            message = null;
        }
        if (message == null) {
            return null;
        } else if (message.equals(t.getClass().getName()) || (t.getCause() != null && message.equals(t.getCause().getClass().getName()))) {
            return null;
        } else {
            if (message.startsWith(t.getClass().getName() + ": ")) {
                return message.substring(t.getClass().getName().length() + 2);
            } else if (t.getCause() != null && message.startsWith(t.getCause().getClass().getName() + ": ")) {
                return message.substring(t.getCause().getClass().getName().length() + 2);
            } else {
                return message;
            }
        }
    }

    /**
     * Empties the explorer of every open DetailsTopComponent whose isParent(this) is true, so
     * those windows stop showing content under this node.
     */
    public void closeOpenedWindows() {
        for (TopComponent topComponent : TopComponent.getRegistry().getOpened()) {
            if (topComponent instanceof DetailsTopComponent) {
                DetailsTopComponent detailsTopComponent = (DetailsTopComponent) topComponent;
                if (detailsTopComponent.isParent(this)) {
                    detailsTopComponent.getExplorerManager().setRootContext(Node.EMPTY);
                }
            }
        }
    }

    @Override
    public boolean canRename() {
        return true;
    }

    protected abstract void renameTo(String name);

    @Override
    public boolean canCut() {
        return true;
    }

    @Override
    public boolean canCopy() {
        return true;
    }

    @Override
    public Transferable clipboardCut() throws IOException {
        // CLIPBOARD_CUT is the cut/move action code; createTask compares against the same value.
        return NodeTransfer.transferable(this, NodeTransfer.CLIPBOARD_CUT);
    }

    @Override
    public Transferable clipboardCopy() throws IOException {
        return NodeTransfer.transferable(this, NodeTransfer.COPY);
    }

    @Override
    protected void createPasteTypes(Transferable transferable, List list) {
        addPasteAction(transferable, list, NodeTransfer.CLIPBOARD_CUT);
        addPasteAction(transferable, list, NodeTransfer.COPY);
    }

    private void addPasteAction(Transferable transferable, List list, final int action) {
        // NodeTransfer.nodes returns null when the transferable holds no nodes for this action; in
        // that case no paste type is added.
        final Node[] nodes = NodeTransfer.nodes(transferable, action);
        if (nodes != null) {
            list.add(new PasteType() {

                public Transferable paste() throws IOException {
                    ArrayList<SafeMachineTask> tasks = new ArrayList<SafeMachineTask>();
                    for (int i = 0; i < nodes.length; i++) {
                        // Sources that are not SafeMachineNodes, and pairs for which createTask
                        // has no task, are skipped, so a paste may run fewer tasks than nodes, or
                        // none.
                        if (nodes[i] instanceof SafeMachineNode) {
                            SafeMachineTask task = createTask((SafeMachineNode) nodes[i], SafeMachineNode.this, action);
                            if (task != null) {
                                tasks.add(task);
                            }
                        }
                    }
                    SafeMachineTaskExecutor.getDefault().execute(tasks);
                    return null;
                }
            });
        }
    }

    @Override
    public PasteType getDropType(final Transferable transferable, final int action, int index) {
        return new PasteType() {

            public Transferable paste() throws IOException {
                ArrayList<SafeMachineNode> nodes = new ArrayList<SafeMachineNode>();
                try {
                    if (transferable instanceof ExTransferable.Single) {
                        SafeMachineNode node = getNode((ExTransferable.Single) transferable);
                        if (node != null) {
                            nodes.add(node);
                        }
                    } else if (transferable instanceof ExTransferable.Multi) {
                        // Only the first data flavor is read, both for a multi-transferable and
                        // for each of its single parts.
                        Object object = transferable.getTransferData(transferable.getTransferDataFlavors()[0]);
                        if (object instanceof MultiTransferObject) {
                            MultiTransferObject mto = (MultiTransferObject) object;
                            for (int i = 0; i < mto.getCount(); i++) {
                                Transferable t = mto.getTransferableAt(i);
                                if (t instanceof ExTransferable.Single) {
                                    SafeMachineNode node = getNode((ExTransferable.Single) t);
                                    if (node != null) {
                                        nodes.add(node);
                                    }
                                }
                            }
                        }
                    }
                    // If any dropped node lies under another dropped node, the whole drop is
                    // abandoned. Dragging folder A together with A's child B finds A among B's
                    // ancestors and returns before any task is built.
                    for (int i = 0; i < nodes.size(); i++) {
                        for (int j = 0; j < nodes.size(); j++) {
                            if (i != j && isParent(nodes.get(i), nodes.get(j))) {
                                return null;
                            }
                        }
                    }
                    ArrayList<SafeMachineTask> tasks = new ArrayList<SafeMachineTask>();
                    for (int i = 0; i < nodes.size(); i++) {
                        SafeMachineTask task = createTask(nodes.get(i), SafeMachineNode.this, action);
                        if (task != null) {
                            tasks.add(task);
                        }
                    }
                    SafeMachineTaskExecutor.getDefault().execute(tasks);
                    return null;
                } catch (Exception e) {
                    throw new SafeMachineException(e);
                }
            }

            // Walks getParentNode upward using equals, so it reports true for any ancestor, not
            // just the direct parent, and stops at the root.
            private boolean isParent(Node node, Node parent) {
                if (node.getParentNode() == null) {
                    return false;
                } else if (node.getParentNode().equals(parent)) {
                    return true;
                } else {
                    return isParent(node.getParentNode(), parent);
                }
            }

            private SafeMachineNode getNode(ExTransferable.Single transferable) {
                try {
                    Object object = transferable.getTransferData(transferable.getTransferDataFlavors()[0]);
                    if (!(object instanceof SafeMachineNode)) {
                        return null;
                    } else {
                        return (SafeMachineNode) object;
                    }
                } catch (Exception e) {
                    throw new SafeMachineException(e);
                }
            }
        };
    }

    private SafeMachineTask createTask(SafeMachineNode sourceNode, SafeMachineNode destinationNode, int action) {
        // For place-to-place and safe-to-safe, CLIPBOARD_CUT moves, COPY copies, and any other
        // action code moves only when both nodes share the same place or safe, copying otherwise.
        // Mixed pairs move only on CLIPBOARD_CUT and copy for every other code.
        if (destinationNode instanceof PlaceNode) {
            if (sourceNode instanceof PlaceNode) {
                if (action == NodeTransfer.CLIPBOARD_CUT) {
                    return new MovePlaceToPlaceTask((PlaceNode) sourceNode, (PlaceNode) destinationNode);
                } else if (action == NodeTransfer.COPY) {
                    return new CopyPlaceToPlaceTask((PlaceNode) sourceNode, (PlaceNode) destinationNode);
                } else if (((PlaceNode) sourceNode).getPlace().equals(((PlaceNode) destinationNode).getPlace())) {
                    return new MovePlaceToPlaceTask((PlaceNode) sourceNode, (PlaceNode) destinationNode);
                } else {
                    return new CopyPlaceToPlaceTask((PlaceNode) sourceNode, (PlaceNode) destinationNode);
                }
            } else if (sourceNode instanceof SafeNode) {
                if (action == NodeTransfer.CLIPBOARD_CUT) {
                    return new MoveSafeToPlaceTask((SafeNode) sourceNode, (PlaceNode) destinationNode);
                } else {
                    return new CopySafeToPlaceTask((SafeNode) sourceNode, (PlaceNode) destinationNode);
                }
            }
        } else if (destinationNode instanceof SafeNode) {
            if (sourceNode instanceof PlaceNode) {
                if (action == NodeTransfer.CLIPBOARD_CUT) {
                    return new MovePlaceToSafeTask((PlaceNode) sourceNode, (SafeNode) destinationNode);
                } else {
                    return new CopyPlaceToSafeTask((PlaceNode) sourceNode, (SafeNode) destinationNode);
                }
            } else if (sourceNode instanceof SafeNode) {
                if (action == NodeTransfer.CLIPBOARD_CUT) {
                    return new MoveSafeToSafeTask((SafeNode) sourceNode, (SafeNode) destinationNode);
                } else if (action == NodeTransfer.COPY) {
                    return new CopySafeToSafeTask((SafeNode) sourceNode, (SafeNode) destinationNode);
                } else if (((SafeNode) sourceNode).getSafe().equals(((SafeNode) destinationNode).getSafe())) {
                    return new MoveSafeToSafeTask((SafeNode) sourceNode, (SafeNode) destinationNode);
                } else {
                    return new CopySafeToSafeTask((SafeNode) sourceNode, (SafeNode) destinationNode);
                }
            }
        }
        // Any other destination or source kind yields null, which both paste paths skip.
        return null;
    }
}
