/*
 * A modal dialog for listing, adding, editing and removing stored keys, with each change written
 * to KeyPersistenceManager at once. KeyListModel loads all keys, keeps them sorted by name and
 * saves before it fires any list event. KeyCellRenderer draws each row with one of two icons,
 * chosen by whether the persistence manager reports the key as valid. After an add or an edit,
 * checkKeyFile uses the KeyDialog's key definition to generate and save a secret key file, but
 * only if none exists yet. A key cannot be removed while any safe's key encryption refers to its
 * id, and the Remove button is enabled only while a row is selected.
 */
package com.aldetec.safeMachine;

import com.aldetec.common.ImageUtil;
import com.aldetec.safeMachine.persistence.Key;
import com.aldetec.safeMachine.persistence.KeyPersistenceManager;
import com.aldetec.safeMachine.persistence.Safe;
import com.aldetec.safeMachine.persistence.SafePersistenceManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.AbstractListModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

public class ManageKeysDialog extends javax.swing.JDialog {

    /**
     * Created in the constructor after initComponents; every add, edit and remove goes through it,
     * so the visible list and the stored keys change together.
     */
    private KeyListModel model;

    /**
     * Creates new form ManageKeysDialog
     */
    public ManageKeysDialog(Window parent) {
        super(parent);
        initComponents();
        setLocationRelativeTo(parent);
        
        // Enter triggers Done, which only hides the dialog.
        getRootPane().setDefaultButton(doneButton);

        // The model constructor loads every stored key and sorts them before the list first
        // paints.
        model = new KeyListModel();
        keyList.setModel(model);
        keyList.setCellRenderer(new KeyCellRenderer());

        // Called once here while nothing is selected, so Remove starts disabled; after this,
        // keyListValueChanged keeps it in step with the selection.
        setKeySelection();
    }

    // Close the dialog when the Escape key is pressed
    @Override
    protected JRootPane createRootPane() {
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        JRootPane rp = new JRootPane();
        ActionListener actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // Hides rather than disposes, the same as Done; WHEN_IN_FOCUSED_WINDOW makes
                // Escape work whichever child has the focus.
                setVisible(false);
            }
        };
        rp.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rp;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        scrollPane = new javax.swing.JScrollPane();
        keyList = new javax.swing.JList();
        addKeyButton = new javax.swing.JButton();
        removeKeyButton = new javax.swing.JButton();
        doneButton = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(org.openide.util.NbBundle.getMessage(ManageKeysDialog.class, "ManageKeysDialog.title")); // NOI18N
        setIconImage(null);
        // Modal, so the caller's setVisible(true) blocks until Escape, Done or the window's close
        // box ends the dialog.
        setModal(true);

        keyList.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                keyListMouseClicked(evt);
            }
        });
        keyList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                keyListValueChanged(evt);
            }
        });
        scrollPane.setViewportView(keyList);

        addKeyButton.setText(org.openide.util.NbBundle.getMessage(ManageKeysDialog.class, "ManageKeysDialog.addKeyButton.text")); // NOI18N
        addKeyButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addKeyButtonActionPerformed(evt);
            }
        });

        removeKeyButton.setText(org.openide.util.NbBundle.getMessage(ManageKeysDialog.class, "ManageKeysDialog.removeKeyButton.text")); // NOI18N
        removeKeyButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removeKeyButtonActionPerformed(evt);
            }
        });

        doneButton.setText(org.openide.util.NbBundle.getMessage(ManageKeysDialog.class, "ManageKeysDialog.doneButton.text")); // NOI18N
        doneButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                doneButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(addKeyButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(removeKeyButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 241, Short.MAX_VALUE)
                .addComponent(doneButton)
                .addContainerGap())
            .addComponent(scrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 532, Short.MAX_VALUE)
        );

        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(scrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 228, Short.MAX_VALUE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(addKeyButton)
                    .addComponent(doneButton)
                    .addComponent(removeKeyButton))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void addKeyButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_addKeyButtonActionPerformed
        addKey();
    }//GEN-LAST:event_addKeyButtonActionPerformed

    private void removeKeyButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_removeKeyButtonActionPerformed
        removeKey();
    }//GEN-LAST:event_removeKeyButtonActionPerformed

    private void doneButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_doneButtonActionPerformed
        done();
    }//GEN-LAST:event_doneButtonActionPerformed

    private void keyListMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_keyListMouseClicked
        // Only a click count of exactly 2 opens the editor, and the first click of the pair has
        // already selected the row; a rapid third click reports 3 and is ignored.
        if (evt.getClickCount() == 2) {
            editKey();
        }
    }//GEN-LAST:event_keyListMouseClicked

    private void keyListValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_keyListValueChanged
        setKeySelection();
    }//GEN-LAST:event_keyListValueChanged

    private void done() {
        setVisible(false);
    }

    private void setKeySelection() {
        // Any non-empty selection enables Remove, whether it holds one row or several.
        if (keyList.getSelectedIndices().length == 0) {
            removeKeyButton.setEnabled(false);
        } else {
            removeKeyButton.setEnabled(true);
        }
    }
    
    /**
     * Acts only when no file exists at key.getPath(); an existing file is kept as it is, even
     * after an edit changes the key definition.
     */
    private void checkKeyFile(Key key, KeyDialog dialog) {
        File file = new File(key.getPath());
        if (!file.exists()) {
            KeyPanel.KeyDefinition kd = dialog.getKeyDefinition();
            if (kd.isPasswordEncrypted()) {
                String password = dialog.getEncryptionPassword();
                // A null password throws SafeMachineException; by then addKey or editKey has
                // already saved the key through the model.
                if (password == null) {
                    throw new SafeMachineException("No password provided.");
                }
                // The password is registered for the key first and then passed to
                // generateSecretKey together with the PBE transformation and provider.
                KeyPersistenceManager.getDefault().setEncryptionPassword(key, password, false);
                KeyPersistenceManager.getDefault().saveSecretKey(key.getPath(), kd.getTransformation().generateSecretKey(key, kd.getSize(), kd.isPasswordEncrypted(), kd.getPBETransformation().getTransformation(), kd.getPBETransformation().getProvider(), password));
            } else {
                // Without password encryption, null is passed for the PBE transformation, the
                // provider and the password.
                KeyPersistenceManager.getDefault().saveSecretKey(key.getPath(), kd.getTransformation().generateSecretKey(key, kd.getSize(), false, null, null, null));
            }
        }
    }

    private void addKey() {
        KeyDialog dialog = new KeyDialog(this);
        dialog.setVisible(true);
        // getKey is read once setVisible returns; a null key leaves both the list and the stored
        // keys untouched.
        Key key = dialog.getKey();
        if (key != null) {
            // The selection is cleared before the sorted insert shifts rows, so old indices cannot
            // end up on a different key; the new key is then selected and scrolled into view.
            keyList.clearSelection();
            model.addKey(key);
            keyList.setSelectedValue(key, true);
            checkKeyFile(key, dialog);
        }
    }

    private void editKey() {
        // With several rows selected, getSelectedValue gives the first of them.
        KeyDialog dialog = new KeyDialog(this, (Key) keyList.getSelectedValue());
        dialog.setVisible(true);
        Key key = dialog.getKey();
        if (key != null) {
            keyList.clearSelection();
            // updateKey saves the key, re-sorts and repaints every row, because a rename can move
            // the key to any position.
            model.updateKey(key);
            keyList.setSelectedValue(key, true);
            checkKeyFile(key, dialog);
        }
    }

    private void removeKey() {
        NotifyDescriptor d;
        // The confirmation wording depends on how many rows are selected; with none selected the
        // method returns without asking.
        if (keyList.getSelectedIndices().length == 1) {
            d = new NotifyDescriptor.Confirmation("Are you sure you want to remove this key?", "Remove Key", NotifyDescriptor.OK_CANCEL_OPTION);
        } else if (keyList.getSelectedIndices().length > 1) {
            d = new NotifyDescriptor.Confirmation("Are you sure you want to remove the selected keys?", "Remove Keys", NotifyDescriptor.OK_CANCEL_OPTION);
        } else {
            return;
        }
        if (DialogDisplayer.getDefault().notify(d) == NotifyDescriptor.OK_OPTION) {
            // Safes are loaded once per removal and compared with each selected key by key id.
            ArrayList<Safe> safes = SafePersistenceManager.getDefault().loadAll();
            // Each pass takes the first key still selected. The loop ends because the list's UI
            // drops a removed row from the selection when removeKey fires intervalRemoved.
            while (keyList.getSelectedValue() != null) {
                Key key = (Key) keyList.getSelectedValue();
                for (Safe safe : safes) {
                    if (safe.getEncryption() instanceof Safe.KeyEncryption && ((Safe.KeyEncryption) safe.getEncryption()).getKeyId().equals(key.getId())) {
                        DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message("The key \"" + key.getName() + "\" is used and cannot be deleted.", NotifyDescriptor.ERROR_MESSAGE));
                        // Stops at the first key in use. For example, with A, B and C selected and
                        // only B used, A is removed, an error names B, and B and C stay selected.
                        return;
                    }
                }
                model.removeKey(key);
            }
        }
    }

    /**
     * Mutators call KeyPersistenceManager before touching the list, so a save or remove that
     * throws leaves the list as it was.
     */
    private class KeyListModel extends AbstractListModel {

        private ArrayList<Key> keys;

        public KeyListModel() {
            keys = KeyPersistenceManager.getDefault().loadAll();
            sortKeys();
        }

        public void addKey(Key key) {
            KeyPersistenceManager.getDefault().save(key);
            keys.add(key);
            sortKeys();
            // indexOf after sorting gives the row the key landed in; adding "B" to [A, C] yields
            // index 1.
            int index = keys.indexOf(key);
            fireIntervalAdded(this, index, index);
        }

        public void updateKey(Key key) {
            KeyPersistenceManager.getDefault().save(key);
            sortKeys();
            // The whole range is reported because re-sorting can move any row.
            fireContentsChanged(this, 0, keys.size() - 1);
        }

        public void removeKey(Key key) {
            KeyPersistenceManager.getDefault().remove(key);
            // The index is read before the list shrinks, so the event names the row that held the
            // key.
            int index = keys.indexOf(key);
            keys.remove(key);
            fireIntervalRemoved(this, index, index);
        }

        @Override
        public int getSize() {
            return keys.size();
        }

        @Override
        public Object getElementAt(int index) {
            return keys.get(index);
        }

        /**
         * String.compareTo orders names case-sensitively, so "Zeta" sorts before "alpha"; the sort
         * is stable for equal names.
         */
        private void sortKeys() {
            Collections.sort(keys, new Comparator<Key>() {
                @Override
                public int compare(Key key1, Key key2) {
                    return key1.getName().compareTo(key2.getName());
                }
            });
        }
    }

    /**
     * A single panel holding one label is reused for every row, so each call resets every label
     * property instead of carrying over state from the previous row.
     */
    private static class KeyCellRenderer extends javax.swing.JPanel implements ListCellRenderer {

        /**
         * Both icons are loaded once for the class and shared by every renderer.
         */
        private static final ImageIcon brokenKeyIcon = ImageUtil.createImageIcon(KeyCellRenderer.class, "images/BrokenKey.png");
        private static final ImageIcon keyIcon = ImageUtil.createImageIcon(KeyCellRenderer.class, "images/Key.png");
        private JLabel label;

        public KeyCellRenderer() {
            super();
            setLayout(new BorderLayout());
            label = new JLabel();
            add(label, BorderLayout.CENTER);
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
            Key key = (Key) value;
            label.setText(key.getName());
            // Validity is asked from the persistence manager each time a row is painted.
            label.setIcon(KeyPersistenceManager.getDefault().isValidKey(key) ? keyIcon : brokenKeyIcon);
            if (isSelected) {
                label.setBackground(list.getSelectionBackground());
                label.setForeground(list.getSelectionForeground());
            } else {
                label.setBackground(list.getBackground());
                label.setForeground(list.getForeground());
            }
            label.setEnabled(list.isEnabled());
            label.setFont(list.getFont());
            // Opaque so the background colour set above is actually painted.
            label.setOpaque(true);
            return this;
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton addKeyButton;
    private javax.swing.JButton doneButton;
    private javax.swing.JList keyList;
    private javax.swing.JButton removeKeyButton;
    private javax.swing.JScrollPane scrollPane;
    // End of variables declaration//GEN-END:variables
}
