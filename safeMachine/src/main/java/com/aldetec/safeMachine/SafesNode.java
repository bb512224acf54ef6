/*
 * Top node labelled "Safes". Its children come from a synchronous SafesChildFactory, and its only
 * context action is AddSafeWizardAction.
 */
package com.aldetec.safeMachine;

import javax.swing.Action;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;

/**
 * Safes root node.
 */
public class SafesNode extends AbstractNode {
  
  public SafesNode() {
    super(Children.create(new SafesChildFactory(), false));
    setDisplayName("Safes");
  }

  public Action[] getActions(boolean popup) {
    return new Action[] {new AddSafeWizardAction()};
  }

}
