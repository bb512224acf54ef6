/*
 * Shows a SafeMachineNode in an outline view inside a NetBeans window; setNode sets the title and
 * makes the node the ExplorerManager root context. The constructor binds copy, cut, paste and
 * delete to the manager and exposes the manager's selection through the window lookup, so global
 * actions act on the selected rows. The window closes itself when the root context is replaced by
 * AbstractNode.EMPTY. isParent lets callers find windows that show a given node or one of its
 * descendants.
 */
package com.aldetec.safeMachine;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ActionMap;
import javax.swing.JScrollPane;

import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

/**
 * Top component which displays the details of a node.
 */
public final class DetailsTopComponent extends TopComponent implements ExplorerManager.Provider {

    private static final String PREFERRED_ID = "DetailsTopComponent";
    private ExplorerManager manager;
    private JScrollPane detailsScrollPane;
    
    public DetailsTopComponent() {
        initComponents();        
        setName(NbBundle.getMessage(DetailsTopComponent.class, "CTL_DetailsTopComponent"));
        setToolTipText(NbBundle.getMessage(DetailsTopComponent.class, "HINT_DetailsTopComponent"));
        
        manager = new ExplorerManager();
        
        // add actions
        ActionMap map = getActionMap();
        map.put(javax.swing.text.DefaultEditorKit.copyAction, ExplorerUtils.actionCopy(manager));
        map.put(javax.swing.text.DefaultEditorKit.cutAction, ExplorerUtils.actionCut(manager));
        map.put(javax.swing.text.DefaultEditorKit.pasteAction, ExplorerUtils.actionPaste(manager));
        // The true argument asks ExplorerUtils to confirm before deleting.
        map.put("delete", ExplorerUtils.actionDelete(manager, true));
         
        // set the lookup
        associateLookup(ExplorerUtils.createLookup(manager, map));
                
        // if the root context disappear, then close the top component
        manager.addPropertyChangeListener( new PropertyChangeListener() {
    		public void propertyChange(PropertyChangeEvent pce){
    			// The manager fires "rootContext" on every setRootContext; a switch to the empty
    			// node means there is nothing left to show.
    			if (pce.getPropertyName().equals("rootContext") && pce.getNewValue().equals(AbstractNode.EMPTY)){
    				close();
    			}
    		}
    	});
            
    }

	/**
     * Checks whether the given node is the root context or one of its ancestors
     */
    public boolean isParent(SafeMachineNode parent ){
        if (manager.getRootContext().equals( parent )){
            return true;
        }
        return isParent( parent, manager.getRootContext() );
    }
    
    /**
     * Walks up from node through getParentNode, returning true at the first ancestor equal to
     * parent and false at a node with no parent; node itself is not compared. Example: for root R
     * whose parent is P whose parent is Q, isParent(Q, R) checks P, then Q, and returns true.
     */
    public boolean isParent(SafeMachineNode parent, Node node){
        if (node.getParentNode() == null){
            return false;
        }
        if (node.getParentNode().equals(parent)){
            return true;
        }    
        return isParent(parent, node.getParentNode());
    }
    
    public ExplorerManager getExplorerManager() {
        return manager;
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        
        // The outline view fills the whole window through the CENTER slot of the border layout.
        detailsScrollPane = new SafeMachineOutlineView();
        
        setLayout(new BorderLayout());

        add(detailsScrollPane,  BorderLayout.CENTER);
    }
      
    @Override
    public int getPersistenceType() {
        // The window is never saved, so it is not reopened after a restart and must be created
        // again with setNode.
        return TopComponent.PERSISTENCE_NEVER;
    }
    
    @Override
    public void componentOpened() {
    }
    
    @Override
    public void componentClosed() {
    }

    @Override
    protected String preferredID() {
        return PREFERRED_ID;
    }
          
    /**
     * Setting the root context fires the "rootContext" change that the listener above watches.
     */
    public void setNode(SafeMachineNode node){
        setDisplayName(node.getName());  
        manager.setRootContext(node);
    }

 
}
