/*
 * A modal dialog around a KeyPanel, used to create or edit an encryption Key. Every key change
 * runs validateKey, which enables OK only when all input rules pass. OK copies the name and path
 * into the edited Key, or into a new one. Cancel, Escape and closing the window all set the key to
 * null, so after the dialog hides, a null getKey means it was cancelled. Callers read
 * getKeyDefinition and getEncryptionPassword separately, since ok copies only the name and path.
 */
package com.aldetec.safeMachine;

import com.aldetec.safeMachine.persistence.Key;

import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

import org.openide.util.Utilities;

/***********************************************************
 *
 * Description: Dialog for creating or editing an encryption key
 *
 ***********************************************************/
public class KeyDialog extends JDialog {
    
    /**
     * The key being edited. It is null for a new key until OK creates one, and null again after
     * any cancel.
     */
    private Key key;
    
    public KeyDialog(Window parent) {
        super(parent);
        initComponents();
        
        // On Mac, Cancel is moved before OK in the right-aligned row, so OK ends up at the far
        // right. Elsewhere the order is OK then Cancel. The 5-pixel gap goes on the panel that
        // comes first, to separate the two buttons.
        if (Utilities.isMac()){
            controlPanel.remove(okPanel);
            controlPanel.remove(cancelPanel);
            
            controlPanel.add(cancelPanel);
            controlPanel.add(okPanel);
            
            ((FlowLayout)cancelPanel.getLayout()).setHgap(5);
                     
        }else{
            ((FlowLayout)okPanel.getLayout()).setHgap(5);
        }
        // Refreshes the control panel after its children were reordered.
        controlPanel.updateUI();
        
        setLocationRelativeTo(parent);
        // Enter presses OK, but only while validation has left it enabled.
        getRootPane().setDefaultButton(okButton);
        
        keyPanel.addKeyChangeListener(new KeyChangeListener(){
            public void updateKey(Key key) {
                validateKey();
            }
        });
        
        // Runs once at construction so OK starts disabled for an empty form.
        validateKey();
    }
   
    /**
     * key is set after this(parent), so ok updates this given object instead of creating a new
     * one.
     */
    public KeyDialog(Window parent, Key key){
        this(parent);
        this.key = key;
        keyPanel.setKey(key);
    }
    
    public Key getKey(){
        return key;
    }
    
    public KeyPanel.KeyDefinition getKeyDefinition(){
        return keyPanel.getKeyDefinition();
    }
    
    public String getEncryptionPassword(){
        return keyPanel.getEncryptionPassword();
    }  
    
    /**
     * Escape cancels, as the Cancel button does.
     */
    protected JRootPane createRootPane() {
  	  // Binding WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child has focus.
  	  KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
  	  JRootPane rootPane = new JRootPane();
  	  ActionListener actionListener = new ActionListener() {
  	    public void actionPerformed(ActionEvent actionEvent) {
  	      cancel();
  	    }
  	  };
  	  rootPane.registerKeyboardAction(actionListener, stroke,
  	      JComponent.WHEN_IN_FOCUSED_WINDOW);
  	  return rootPane;
  	}
      
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        keyPanel = new KeyPanel();
        controlPanel = new JPanel();
        okPanel = new JPanel();
        okButton = new JButton();
        cancelPanel = new JPanel();
        cancelButton = new JButton();

        // Closing the window cancels, then disposes the dialog.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                cancel();
            }
        });
        setTitle(org.openide.util.NbBundle.getMessage(KeyDialog.class, "KeyDialog.title")); // NOI18N
        // Application modal: setVisible(true) blocks the caller until ok or cancel hides the
        // dialog.
        setModalityType(java.awt.Dialog.ModalityType.APPLICATION_MODAL);

        // Right aligned with zero gaps, so the only spacing between the buttons is the hgap set in
        // the constructor.
        controlPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 0, 0));

        okPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 0, 0));

        okButton.setText(org.openide.util.NbBundle.getMessage(KeyDialog.class, "KeyDialog.okButton.text")); // NOI18N
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });
        okPanel.add(okButton);

        controlPanel.add(okPanel);

        cancelPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 0, 0));

        cancelButton.setText(org.openide.util.NbBundle.getMessage(KeyDialog.class, "KeyDialog.cancelButton.text")); // NOI18N
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        cancelPanel.add(cancelButton);

        controlPanel.add(cancelPanel);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The key panel stretches with the width (preferred 550) and the button row stays at the
        // right edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(keyPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 550, Short.MAX_VALUE)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(controlPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(keyPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(controlPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        pack();
    }
    
    private void okButtonActionPerformed(ActionEvent evt) {
        ok();        
    }
    
    private void cancelButtonActionPerformed(ActionEvent evt) {
        cancel();
    }
    
    private void cancel() {
        // Clearing key in edit mode leaves the caller's original Key unchanged, but getKey then
        // returns null.
        key = null;
        setVisible(false);
    }
    
    private void ok() {
        // Only the name and path are copied from the panel's key into the stored one.
        Key k = keyPanel.getKey();
        if (key == null){
            key = new Key();
        }
        key.setName(k.getName());
        key.setPath(k.getPath());
        setVisible(false);        
    }
    
    private void validateKey() {
        Key k = keyPanel.getKey();
        // Rules are checked in order, and the first failure disables OK and stops. For example, a
        // name of "  " trims to length 0 and disables OK before any other check runs.
        if (k.getName().trim().length() == 0) {
            okButton.setEnabled(false);
            return;
        }
        KeyPanel.KeyDefinition kd = keyPanel.getKeyDefinition();
        if (kd.getSize() == 0) {
            okButton.setEnabled(false);
            return;
        }
        if (k.getPath() == null || k.getPath().trim().length() == 0) {
            okButton.setEnabled(false);
            return;
        }
        // A path that names an existing directory is rejected; a path to a missing file is
        // allowed.
        if (new File(k.getPath()).isDirectory()) {
            okButton.setEnabled(false);
            return;
        }
        // Passwords are checked only for a password-encrypted definition when the panel holds no
        // secret key yet. For example, "abc" typed again as "abd" leaves OK disabled.
        if (keyPanel.getSecretKey() == null && kd.isPasswordEncrypted()) {
            if (keyPanel.getEncryptionPassword().trim().length() == 0) {
                okButton.setEnabled(false);
                return;
            }
            if (keyPanel.getReEncryptionPassword().trim().length() == 0) {
                okButton.setEnabled(false);
                return;
            }
            if (!keyPanel.getEncryptionPassword().equals(
                    keyPanel.getReEncryptionPassword())) {
                okButton.setEnabled(false);
                return;
            }
        }
        okButton.setEnabled(true);
    }
 
    /**
     * These components are created in initComponents, before the constructor reads them.
     */
    private javax.swing.JButton cancelButton;
    private javax.swing.JPanel cancelPanel;
    private javax.swing.JPanel controlPanel;
    private com.aldetec.safeMachine.KeyPanel keyPanel;
    private javax.swing.JButton okButton;
    private javax.swing.JPanel okPanel;
    
}
