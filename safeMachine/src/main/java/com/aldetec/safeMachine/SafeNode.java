package com.aldetec.safeMachine;

import com.aldetec.safeFS.SFSObject;
import com.aldetec.safeMachine.persistence.Safe;

import org.bushe.swing.event.EventBus;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;

/**
 * Node abstraction for a SFSObject. The Node object is used to interact 
 * with the representation of a SFSObject. A Node object also manages
 * the SFSObject's name in the UI.
 */
public abstract class SafeNode extends SafeMachineNode implements EnableVersioningCookie, RestoreCookie {

  /** Set while renameTo() is running so that the name changes it
   *  causes through setName() are ignored.
   */
  private boolean updatingName;

  private Safe safe;

  /**
   * Creates a new instance of SafeNode.
   */
  public SafeNode(Children children, Safe safe) {
    super(children);
    this.safe = safe;
    addNodeListener();
  }


  /**
   * Creates a new instance of SafeNode.
   */
  public SafeNode(SFSObject object, Safe safe) {
    this.safe = safe;

    setName(object.getName());

    addNodeListener();
  }

  /**
   * Creates a new instance of SafeNode.
   */
  public SafeNode(Children children, SFSObject object, Safe safe) {
    super(children);
    this.safe = safe;

    setName(object.getName());

    addNodeListener();
  }

  public Safe getSafe() {
    return safe;
  }
  
  /**
   * The key combines the root id and the object path, e.g. "[7]/docs/a.txt"; returns null if the
   * object is not loaded.
   */
  public Object getIndex() {
    // false keeps this lookup from loading the object.
    SFSObject object = (SFSObject)getObject(false);
    if (object == null) {
      return null;
    }
    return "[" + object.getFileSystem().getRoot().getId() + "]" + object.getPath();
  }

  /**
   * Renames the SFSObject represented by this Node to the specified
   * name.
   * @param name a name.
   */
  protected void renameTo(String name) {
    if (!updatingName) {
      updatingName = true;

      SFSObject object = (SFSObject)getObject();
      try {
        // Names are trimmed; a blank name restores the object's current name instead of renaming.
        name = name.trim();
        if (name.length() == 0) {
          setName(object.getName()); // resets to the current name
        }
        else if (name.equals(object.getName())) {
          // Only the length is compared; the name is reset when trimming changed it.
          if (getName().length() != name.length()) {
            setName(name); // sets to the given name
          }
        }
        else if (!object.isDeleted() && object.getParentObject().objectExists(name)) {
          setName(object.getName()); // resets to the current name

          NotifyDescriptor d = new NotifyDescriptor.Message("Could not rename \"" + object.getName() + "\" to \"" + name + "\": The new name is already used.", NotifyDescriptor.ERROR_MESSAGE);
          DialogDisplayer.getDefault().notify(d);
        }
        else {
          object.renameTo(name);
          if (getName().length() != name.length()) {
            setName(name); // sets to the given name
          }

          // Notify the parent node so its child nodes are updated.
          if (getParentNode() instanceof SafeMachineNode) {
            // The parent refreshes its children so ordering and state follow the new name.
            EventBus.publish(new NodeUpdatedEvent((SafeMachineNode)getParentNode()));
          }
        }
      }
      finally {
        updatingName = false;
      }
    }
  }

  /**
   * Creates the node properties sheet.
   * @see org.openide.nodes.PropertySupport
   * @return the node properties sheet.
   */
  protected Sheet createSheet() {
    Sheet sheet = Sheet.createDefault();
    Sheet.Set set = Sheet.createPropertiesSet();
    set.setName("default");
    try {
      // Read-only property: no setter, so the Name column cannot be edited through the sheet.
      Node.Property nameProperty = new PropertySupport.Reflection(this, String.class, "getDisplayName", null);
      nameProperty.setName("Name");
      set.put(nameProperty);
    } catch (NoSuchMethodException e) {
      throw new SafeMachineException(e);
    }
    sheet.put(set);
    return sheet;
  }

  public boolean canCut() {
    return true;
  }
  
  public boolean canDestroy() {
    return true;
  }

  public void destroy() {
    // Deletion runs asynchronously on the task executor thread; this returns at once.
    SafeMachineTaskExecutor.getDefault().execute(new DeleteSafeObjectTask(this));
  }

  public boolean canEnableVersioning() {
    if (((SFSObject)getObject()).isDeleted()) {
      return false;
    }
    
    return true;
  }

  public boolean isVersioningEnabled() {
    return ((SFSObject)getObject()).isVersioned();
  }

  public void enableVersioning(boolean enable) {
    SafeMachineTaskExecutor.getDefault().execute(new EnableVersioningTask(this, enable));
  }

  /**
   * Only a deleted object whose parent is versioned can be restored.
   */
  public boolean canRestore() {
    SFSObject object = (SFSObject)getObject();
    if (object.getParentObject() != null &&
        object.getParentObject().isVersioned() && 
        object.isDeleted()) {
      return true;
    }
    
    return false;
  }

  public void restore() {
    SafeMachineTaskExecutor.getDefault().execute(new RestoreSafeObjectTask(this));
  }

}
