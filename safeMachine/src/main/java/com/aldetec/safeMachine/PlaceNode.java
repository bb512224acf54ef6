/*
 * Base node for file system objects inside a Place: it names itself after the object's base name,
 * indexes itself by the object's URL, moves the underlying file when the node is renamed, and
 * hands deletion to a DeletePlaceObjectTask. Subclasses supply the object through getObject.
 */
package com.aldetec.safeMachine;

import com.aldetec.safeMachine.persistence.Place;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.bushe.swing.event.EventBus;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;

public abstract class PlaceNode extends SafeMachineNode {

    /**
     * Guards renameTo against re-entry while a rename is under way.
     */
    private boolean updatingName;
    private Place place;
    
    public PlaceNode(Children children, Place place) {
        super(children);
        this.place = place;
        addNodeListener();
    }
    
    public PlaceNode(FileObject fileObject, Place place) {
        this.place = place;
        // Uses the base name, which in VFS includes the extension, e.g. "notes.txt".
        setName(fileObject.getName().getBaseName());
        addNodeListener();
    }
    
    public PlaceNode(Children children, FileObject fileObject, Place place) {
        super(children);
        this.place = place;
        setName(fileObject.getName().getBaseName());
        addNodeListener();
    }
    
    public Place getPlace() {
        return place;
    }

    @Override
    public Object getIndex() {
        try {
            // No object yields a null index; any failure to get the URL is rethrown as
            // SafeMachineException.
            FileObject fileObject = (FileObject)getObject(false);
            if (fileObject == null) {
                return null;
            } else {
                return fileObject.getURL();
            }
        } catch (Exception e) {
            throw new SafeMachineException(e);
        }
    }
    
    @Override
    protected void renameTo(String name) {
        
        // A nested call during a rename returns at once instead of renaming again.
        if (updatingName) {
            return;
        } else {
            updatingName = true;
        }

        FileObject file = (FileObject)getObject();
        try {

            // Trimmed first: "  report.txt " becomes "report.txt", and an all-blank name just
            // restores the node's name from the file.
            name = name.trim();
            if (name.length() == 0) {
                setName(file.getName().getBaseName());
            } else {
                
                // Unchanged file name: no file operation, and the node name is only reset when its
                // length differs.
                if (name.equals(file.getName().getBaseName())) {
                    if (this.getName().length() != name.length()) {
                        setName(name);
                    }
                } else {
                    // Names with a path separator are refused so the move cannot leave the parent
                    // directory; the node name reverts and an error dialog is shown.
                    if (name.contains("/") || name.contains("\\")) {
                        setName(file.getName().getBaseName());
                        NotifyDescriptor d = new NotifyDescriptor.Message("Could not rename \"" + file.getName().getBaseName() + "\" to \"" + name + "\": / and \\ are not allowed in filenames.", NotifyDescriptor.ERROR_MESSAGE);
                        DialogDisplayer.getDefault().notify(d);
                    } else {
                        // The target is resolved in the same parent, and the move happens only if
                        // getChild finds no existing entry of that name.
                        FileObject newFile = file.getParent().resolveFile(name);
                        if (file.getParent().getChild(name) == null) {
                            file.moveTo(newFile);
                            if (this.getName().length() != name.length()) {
                                setName(name);
                            }
                            if (this.getParentNode() instanceof SafeMachineNode) {
                                // Only the parent is announced, because its listing is the one
                                // holding the renamed entry.
                                EventBus.publish(new NodeUpdatedEvent((SafeMachineNode)this.getParentNode()));
                            }
                        } else {
                            setName(file.getName().getBaseName());
                            NotifyDescriptor d = new NotifyDescriptor.Message("Could not rename \"" + file.getName().getBaseName() + "\" to \"" + name + "\": The new name is already used.", NotifyDescriptor.ERROR_MESSAGE);
                            DialogDisplayer.getDefault().notify(d);
                        }
                    }
                }
                
            }

        } catch (FileSystemException e) {
            throw new SafeMachineException(e);
        } finally {
            updatingName = false;
        }
        
    }
    
    @Override
    protected Sheet createSheet() {
        Sheet sheet = Sheet.createDefault();
        // The set is named "default" so subclasses such as PlaceFileNode can fetch and extend it.
        Sheet.Set set = Sheet.createPropertiesSet();
        set.setName("default");
        
        try {
            Node.Property nameProperty = new PropertySupport.Reflection(this, String.class, "getDisplayName", null);
            nameProperty.setName("Name");
            set.put(nameProperty);
        } catch (NoSuchMethodException e) {
            throw new SafeMachineException(e);
        }
        
        sheet.put(set);
        return sheet;
    }
    
    @Override
    public boolean canDestroy() {
        return true;
    }
    
    @Override
    public void destroy() {
        // Deletion is handed to a DeletePlaceObjectTask on the default executor rather than done
        // here.
        SafeMachineTaskExecutor.getDefault().execute(new DeletePlaceObjectTask(this));
    }
}
