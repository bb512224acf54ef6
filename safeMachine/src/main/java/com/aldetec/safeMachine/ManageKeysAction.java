/*
 * Opens the key-management dialog, owned by the application's main window, each time the action
 * fires, building a fresh dialog for every invocation.
 */
package com.aldetec.safeMachine;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.openide.windows.WindowManager;

public final class ManageKeysAction implements ActionListener {

  public void actionPerformed(ActionEvent e) {
    ManageKeysDialog dialog = new ManageKeysDialog(WindowManager.getDefault().getMainWindow());
    dialog.setVisible(true);
  }
}
