package com.aldetec.safeMachine;

import org.openide.explorer.view.BeanTreeView;

/**
 * TreeView used to display the Safes tree. 
 */
public class SafeMachineTreeView extends BeanTreeView {

  public SafeMachineTreeView() {
    // The root is hidden so each safe shows as a top-level entry.
    setRootVisible(false);
  }

}
