/*
 * Node for a single file in a place, showing a file icon, command launcher actions plus cut, copy,
 * paste and delete, and read-only Size and LastModified properties next to the inherited Name.
 * Both property getters report 0 when the file is gone or its content can't be read.
 */
package com.aldetec.safeMachine;

import com.aldetec.safeMachine.persistence.Place;

import java.util.ArrayList;

import javax.swing.Action;

import org.apache.commons.vfs2.FileObject;
import org.openide.actions.CopyAction;
import org.openide.actions.CutAction;
import org.openide.actions.DeleteAction;
import org.openide.actions.PasteAction;
import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;

public class PlaceFileNode extends PlaceNode {

    private FileObject file;
    
    public PlaceFileNode(FileObject file, Place place) {
        super(file, place);
        this.file = file;
        setIconBaseWithExtension("com/aldetec/safeMachine/images/File.png");
    }
    
    @Override
    public Object getObject(boolean initialize) {
        return file;
    }
    
    /**
     * Any failure, including a file removed between the exists check and the read, yields 0
     * instead of an exception.
     */
    public long getFileSize() {
        try {
            if (!file.exists()) {
                return 0;
            } else {
                return file.getContent().getSize();
            }
        } catch (Exception e) {
            return 0;
        }
    }
    
    public long getLastModified() {
        try {
            if (!file.exists()) {
                return 0;
            } else {
                return file.getContent().getLastModifiedTime();
            }
        } catch (Exception e) {
            return 0;
        }
    }
    
    @Override
    public Action[] getActions(boolean popup) {
        ArrayList<Action> actions = new ArrayList<Action>();
        addCommandLauncherActions(actions);
        actions.add(CutAction.get(CutAction.class));
        actions.add(CopyAction.get(CopyAction.class));
        actions.add(PasteAction.get(PasteAction.class));
        actions.add(DeleteAction.get(DeleteAction.class));
        return actions.toArray(new Action[actions.size()]);
    }
    
    @Override
    protected Sheet createSheet() {
        Sheet sheet = super.createSheet();
        // Looks up the "default" set created by PlaceNode.createSheet, so the new properties join
        // the Name property.
        Sheet.Set set = sheet.get("default");
        
        try {
            // A null setter makes each property read-only; the reflected getter names must match
            // the methods above, or construction fails and is rethrown as SafeMachineException.
            Node.Property p = new PropertySupport.Reflection(this, Long.class, "getFileSize", null);
            p.setName("Size");
            set.put(p);
            p = new PropertySupport.Reflection(this, Long.class, "getLastModified", null);
            p.setName("LastModified");
            set.put(p);
        } catch (Exception e) {
            throw new SafeMachineException(e);
        }
        
        sheet.put(set);
        return sheet;
    }
    
}
