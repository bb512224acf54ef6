/*
 * Swing form for defining a key: a name, a file path, a key algorithm and size, and optional
 * password encryption with a password-based algorithm and a confirmation password. Name edits are
 * copied into the path for as long as the path still equals the last copied name. Every path edit
 * goes through PathTextField's document into updateKey. updateKey tries to load a stored secret
 * key at that path: if one exists, the form shows its settings read-only; otherwise the controls
 * are unlocked again. After edits, keyChanged hands each registered KeyChangeListener a freshly
 * built Key, and callers read the results through getKey, getKeyDefinition, the password getters
 * and getSecretKey.
 */
package com.aldetec.safeMachine;

import com.aldetec.common.PathUtil;
import com.aldetec.safeMachine.persistence.EncryptionTransformation;
import com.aldetec.safeMachine.persistence.EncryptionTransformationUtil;
import com.aldetec.safeMachine.persistence.Key;
import com.aldetec.safeMachine.persistence.KeyEncryptionTransformation;
import com.aldetec.safeMachine.persistence.KeyPersistenceManager;
import com.aldetec.safeMachine.persistence.PBEncryptionTransformation;
import com.aldetec.safeMachine.persistence.SafeSecretKey;
import com.aldetec.safeMachine.persistence.SupportedETransformation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import org.openide.util.NbBundle;
import org.openide.windows.WindowManager;

public class KeyPanel extends JPanel {
   /**
    * Full list of supported key algorithms, kept so updateKey can put it back after swapping in a
    * one-entry model for a key whose algorithm is not in it.
    */
   private ComboBoxModel algorithmModel;
   /**
    * Same role as algorithmModel, for the password-based encryption algorithms.
    */
   private ComboBoxModel encryptionAlgorithmModel;
   /**
    * Used by browsePath, and by getKey, whose file-system view resolves relative path text.
    */
   private JFileChooser pathFileChooser;
   /**
    * Notified through keyChanged; each listener receives its own Key built from the fields at that
    * moment.
    */
   private ArrayList<KeyChangeListener> listeners;
   /**
    * Identity of the key passed to setKey, handed back unchanged by getKey; stays null for a new
    * key.
    */
   private Object id;
   /**
    * Key loaded from the current path by updateKey, or null when the path does not name a loadable
    * key.
    */
   private SafeSecretKey secretKey;
   /**
    * Set while updateKey runs, so a nested call made during its own field changes returns at once.
    */
   private boolean editingPath;
   /**
    * Last name copied into the path; while the path text still equals it, name edits keep
    * rewriting the path.
    */
   private String previousName;

   public KeyPanel() {
      initComponents();

      // Created before any selection below, since combo box item events lead to keyChanged, which
      // walks this list.
      listeners = new ArrayList<KeyChangeListener>();

      // Only SupportedETransformation entries are offered, and the one with the lowest rank
      // becomes the default.
      algorithmModel = new DefaultComboBoxModel(getAlgorithms(KeyEncryptionTransformation.class));
      algorithmComboBox.setModel(algorithmModel);
      setDefaultAlgorithm(algorithmComboBox);

      encryptionAlgorithmModel = new DefaultComboBoxModel(
         getAlgorithms(PBEncryptionTransformation.class));
      encryptionAlgorithmComboBox.setModel(encryptionAlgorithmModel);
      setDefaultAlgorithm(encryptionAlgorithmComboBox);

      pathFileChooser = new JFileChooser();
      pathFileChooser.setDialogTitle("Path");
      pathFileChooser.setApproveButtonText("Select");
      pathFileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
      pathFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      pathFileChooser.setMultiSelectionEnabled(false);
      pathFileChooser.setFileHidingEnabled(true);

      // Name edits go to setPath, which either mirrors the name into the path or only notifies
      // listeners.
      nameTextField.getDocument().addDocumentListener(new DocumentListener() {
         @Override
         public void insertUpdate(DocumentEvent e) {
            setPath();
         }

         @Override
         public void changedUpdate(DocumentEvent e) {
            setPath();
         }

         @Override
         public void removeUpdate(DocumentEvent e) {
            setPath();
         }
      });

      // The path and both password fields notify listeners on every change; path edits also reach
      // updateKey through PathDocument.
      DocumentListener dl = new DocumentListener() {
         @Override
         public void insertUpdate(DocumentEvent e) {
            keyChanged();
         }

         @Override
         public void changedUpdate(DocumentEvent e) {
            keyChanged();
         }

         @Override
         public void removeUpdate(DocumentEvent e) {
            keyChanged();
         }
      };
      pathTextField.getDocument().addDocumentListener(dl);
      encryptionPasswordPasswordField.getDocument().addDocumentListener(dl);
      reEncryptionPasswordPasswordField.getDocument().addDocumentListener(dl);

      // Called directly because choosing a default may not change the selection and so may raise
      // no item event. These calls fill the size list and set the password controls' enabled
      // state; the encrypted box was ticked before its listener was added.
      setAlgorithm();
      setEncryption();

      nameTextField.requestFocus();

      // When nothing is stored yet, the first key gets a suggested name; otherwise the name starts
      // blank.
      if (KeyPersistenceManager.getDefault().loadAll().isEmpty()) {
         previousName = "My key"; //Don't localize.
      } else {
         previousName = "";
      }

      // Name and path both start equal to previousName, which is what lets setPath keep mirroring
      // the name into the path.
      nameTextField.setText(previousName);
      pathTextField.setText(previousName);
   }

   public SafeSecretKey getSecretKey() {
      return secretKey;
   }

   /**
    * Size stays 0 when no size is selected. The PBE algorithm is set only when the encrypted box
    * is ticked; otherwise it stays null and passwordEncrypted stays false.
    */
   public KeyDefinition getKeyDefinition() {
      KeyDefinition keyDefinition = new KeyDefinition();

      keyDefinition.setTransformation(
         (KeyEncryptionTransformation)algorithmComboBox.getSelectedItem());

      if (sizeComboBox.getSelectedItem() != null)
         keyDefinition.setSize((Integer)sizeComboBox.getSelectedItem());

      if (encryptedCheckBox.isSelected()) {
         keyDefinition.setPasswordEncrypted(true);
         keyDefinition.setPBETransformation(
            (PBEncryptionTransformation)encryptionAlgorithmComboBox.getSelectedItem());
      }

      return keyDefinition;
   }

   /**
    * Returns the typed password as a String, or null when encryption is off, so callers can tell
    * no password from an empty one.
    */
   public String getEncryptionPassword() {
      if (encryptedCheckBox.isSelected())
         return new String(encryptionPasswordPasswordField.getPassword());
      else
         return null;
   }

   /**
    * Confirmation entry, read the same way; this panel does not compare the two passwords.
    */
   public String getReEncryptionPassword() {
      if (encryptedCheckBox.isSelected())
         return new String(reEncryptionPasswordPasswordField.getPassword());
      else
         return null;
   }

   /**
    * Builds a new Key on each call. The path text is trimmed and resolved to an absolute path
    * through the chooser's file-system view, while the name is taken as typed.
    */
   public Key getKey() {
      Key key = new Key();

      key.setId(id);
      key.setName(nameTextField.getText());
      key.setPath(PathUtil.getAbsolutePath(
         pathTextField.getText().trim(), pathFileChooser.getFileSystemView()));

      return key;
   }

   /**
    * The name is set before the path: the name change may rewrite the path through setPath, and
    * the later path assignment then wins. The path change also runs updateKey, which may load the
    * stored key and lock the form onto it.
    */
   public void setKey(Key key) {
      this.id = key.getId();
      nameTextField.setText(key.getName());
      pathTextField.setText(key.getPath());
   }

   private void initComponents() {

      keyDefinitionPanel = new JPanel();
      nameLabel = new JLabel();
      nameTextField = new JTextField();
      pathLabel = new JLabel();
      pathTextField = new PathTextField();
      browseButton = new JButton();
      algorithmLabel = new JLabel();
      algorithmComboBox = new JComboBox<KeyEncryptionTransformation>();
      sizeLabel = new JLabel();
      sizeComboBox = new JComboBox<Integer>();
      encryptedCheckBox = new JCheckBox();
      encryptionAlgorithmLabel = new JLabel();
      encryptionAlgorithmComboBox = new JComboBox<PBEncryptionTransformation>();
      encryptionPasswordLabel = new JLabel();
      reEncryptionPasswordLabel = new JLabel();
      encryptionPasswordPasswordField = new JPasswordField();
      reEncryptionPasswordPasswordField = new JPasswordField();

      nameLabel.setText(NbBundle.getMessage(KeyPanel.class, "KeyPanel.nameLabel.text")); // NOI18N

      nameTextField.setText(NbBundle.getMessage(KeyPanel.class, "KeyPanel.nameTextField.text")); // NOI18N

      pathLabel.setText(NbBundle.getMessage(KeyPanel.class, "KeyPanel.pathLabel.text")); // NOI18N

      pathTextField.setText(NbBundle.getMessage(KeyPanel.class, "KeyPanel.pathTextField.text")); // NOI18N

      browseButton.setText(NbBundle.getMessage(KeyPanel.class, "KeyPanel.browseButton.text")); // NOI18N
      browseButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            browseButtonActionPerformed(evt);
         }
      });

      algorithmLabel.setText(NbBundle.getMessage(KeyPanel.class, "KeyPanel.algorithmLabel.text")); // NOI18N

      algorithmComboBox.addItemListener(new ItemListener() {
         @Override
         public void itemStateChanged(ItemEvent evt) {
            algorithmComboBoxItemStateChanged(evt);
         }
      });

      sizeLabel.setText(NbBundle.getMessage(KeyPanel.class, "KeyPanel.sizeLabel.text")); // NOI18N

      encryptedCheckBox.setSelected(true);
      encryptedCheckBox.setText(NbBundle.getMessage(KeyPanel.class, "KeyPanel.encryptedCheckBox.text")); // NOI18N
      encryptedCheckBox.addItemListener(new ItemListener() {
         @Override
         public void itemStateChanged(ItemEvent evt) {
            encryptedCheckBoxItemStateChanged(evt);
         }
      });

      encryptionAlgorithmLabel.setText(NbBundle.getMessage(KeyPanel.class, "KeyPanel.encryptionAlgorithmLabel.text")); // NOI18N

      encryptionPasswordLabel.setText(NbBundle.getMessage(KeyPanel.class, "KeyPanel.encryptionPasswordLabel.text")); // NOI18N

      reEncryptionPasswordLabel.setText(NbBundle.getMessage(KeyPanel.class, "KeyPanel.reEncryptionPasswordLabel.text")); // NOI18N

      encryptionPasswordPasswordField.setText(NbBundle.getMessage(KeyPanel.class, "KeyPanel.encryptionPasswordPasswordField.text")); // NOI18N

      reEncryptionPasswordPasswordField.setText(NbBundle.getMessage(KeyPanel.class, "KeyPanel.reEncryptionPasswordPasswordField.text")); // NOI18N

      // Two columns: labels on the left, then a 22-pixel gap, then the fields; the path field and
      // the browse button share a row.
      GroupLayout keyDefinitionPanelLayout = new GroupLayout(keyDefinitionPanel);
      keyDefinitionPanel.setLayout(keyDefinitionPanelLayout);
      keyDefinitionPanelLayout.setHorizontalGroup(
         keyDefinitionPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addGroup(GroupLayout.Alignment.TRAILING, keyDefinitionPanelLayout.createSequentialGroup()
            .addContainerGap()
            .addGroup(keyDefinitionPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
               .addComponent(pathLabel)
               .addComponent(algorithmLabel)
               .addComponent(sizeLabel)
               .addComponent(nameLabel)
               .addComponent(encryptionAlgorithmLabel)
               .addComponent(encryptionPasswordLabel)
               .addComponent(reEncryptionPasswordLabel))
            .addGap(22, 22, 22)
            .addGroup(keyDefinitionPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
               .addGroup(keyDefinitionPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                  .addComponent(encryptionPasswordPasswordField, GroupLayout.DEFAULT_SIZE, 158, Short.MAX_VALUE)
                  .addComponent(reEncryptionPasswordPasswordField))
               .addComponent(encryptionAlgorithmComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
               .addGroup(GroupLayout.Alignment.TRAILING, keyDefinitionPanelLayout.createSequentialGroup()
                  .addComponent(pathTextField, GroupLayout.DEFAULT_SIZE, 132, Short.MAX_VALUE)
                  .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                  .addComponent(browseButton))
               .addComponent(sizeComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
               .addComponent(algorithmComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
               .addComponent(nameTextField, GroupLayout.DEFAULT_SIZE, 208, Short.MAX_VALUE)
               .addComponent(encryptedCheckBox, GroupLayout.DEFAULT_SIZE, 208, Short.MAX_VALUE))
            .addContainerGap())
      );
      // Rows from top to bottom: name, path with browse button, algorithm, size, encrypted box,
      // PBE algorithm, password, confirmation.
      keyDefinitionPanelLayout.setVerticalGroup(
         keyDefinitionPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addGroup(keyDefinitionPanelLayout.createSequentialGroup()
            .addContainerGap()
            .addGroup(keyDefinitionPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
               .addComponent(nameLabel)
               .addComponent(nameTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(keyDefinitionPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
               .addComponent(pathTextField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
               .addComponent(pathLabel)
               .addComponent(browseButton))
            .addGap(9, 9, 9)
            .addGroup(keyDefinitionPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
               .addComponent(algorithmLabel)
               .addComponent(algorithmComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addGap(8, 8, 8)
            .addGroup(keyDefinitionPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
               .addComponent(sizeLabel)
               .addComponent(sizeComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addGap(10, 10, 10)
            .addComponent(encryptedCheckBox)
            .addGap(11, 11, 11)
            .addGroup(keyDefinitionPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
               .addComponent(encryptionAlgorithmLabel)
               .addComponent(encryptionAlgorithmComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addGap(14, 14, 14)
            .addGroup(keyDefinitionPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
               .addComponent(encryptionPasswordLabel)
               .addComponent(encryptionPasswordPasswordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(keyDefinitionPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
               .addComponent(reEncryptionPasswordLabel)
               .addComponent(reEncryptionPasswordPasswordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
      );

      // The inner panel fills the width between container gaps and keeps its preferred height.
      GroupLayout layout = new GroupLayout(this);
      this.setLayout(layout);
      layout.setHorizontalGroup(
         layout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addComponent(keyDefinitionPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addContainerGap())
      );
      layout.setVerticalGroup(
         layout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addComponent(keyDefinitionPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
      );
   }

   private void algorithmComboBoxItemStateChanged(ItemEvent evt) {
      setAlgorithm();
   }

   private void browseButtonActionPerformed(ActionEvent evt) {
      browsePath();
   }

   private void encryptedCheckBoxItemStateChanged(ItemEvent evt) {
      setEncryption();
   }

   /**
    * Rebuilds the size list from the selected key algorithm, sorted ascending, and selects the
    * largest. Example: sizes {256, 128, 192} give [128, 192, 256] with 256 selected. With no
    * algorithm selected the old list stays, and listeners are notified in every case.
    */
   private void setAlgorithm() {
      if (algorithmComboBox.getSelectedItem() != null) {
         int[] keySizes = ((KeyEncryptionTransformation)
            algorithmComboBox.getSelectedItem()).getKeySizes();
         ArrayList<Integer> sizes = new ArrayList<Integer>();

         for (int keySize : keySizes)
            sizes.add(keySize);

         Collections.sort(sizes, new Comparator<Integer>() {
            @Override
            public int compare(Integer size1, Integer size2) {
               return size1.compareTo(size2);
            } });

         sizeComboBox.setModel(new DefaultComboBoxModel(
            sizes.toArray(new Integer[sizes.size()])));

         // An algorithm with no key sizes leaves an empty list with nothing selected.
         if (sizes.size() > 0)
            sizeComboBox.setSelectedItem(sizes.get(sizes.size() - 1));
      }

      keyChanged();
   }

   private void setEncryption() {
      if (encryptedCheckBox.isSelected()) {
         encryptionAlgorithmComboBox.setEnabled(true);
         encryptionPasswordPasswordField.setEnabled(true);
         reEncryptionPasswordPasswordField.setEnabled(true);
      } else {
         encryptionAlgorithmComboBox.setEnabled(false);
         encryptionPasswordPasswordField.setEnabled(false);
         reEncryptionPasswordPasswordField.setEnabled(false);

         // Turning encryption off resets the PBE algorithm to its default and wipes both
         // passwords, so ticking the box again starts fresh. Clearing the fields also raises
         // document events that notify listeners.
         setDefaultAlgorithm(encryptionAlgorithmComboBox);
         encryptionPasswordPasswordField.setText("");
         reEncryptionPasswordPasswordField.setText("");
      }

      keyChanged();
   }

   private void browsePath() {
      // Blank path text keeps the chooser's previous directory; otherwise the chooser starts from
      // the typed path, which is used untrimmed and unresolved.
      if (pathTextField.getText().trim().length() != 0)
         pathFileChooser.setCurrentDirectory(new File(pathTextField.getText()));

      // The dialog is parented to the main window. A chosen file's path replaces the text, which
      // runs updateKey through PathDocument.
      if (pathFileChooser.showOpenDialog(
         WindowManager.getDefault().getMainWindow()) == JFileChooser.APPROVE_OPTION)
         pathTextField.setText(pathFileChooser.getSelectedFile().getPath());
   }

   public void addKeyChangeListener(KeyChangeListener listener) {
      listeners.add(listener);
   }

   public void removeKeyChangeListener(KeyChangeListener listener) {
      listeners.remove(listener);
   }

   /**
    * Uses an index loop over the list. getKey is called once per listener, so no two listeners
    * share a Key instance.
    */
   private void keyChanged() {
      for (int i = 0; i < listeners.size(); i++)
         listeners.get(i).updateKey(getKey());
   }

   /**
    * Mirrors the name into the path only while the path still equals the last mirrored name.
    * Example: previousName and path are 'My key'; typing 's' makes the name 'My keys', so
    * previousName and path both become 'My keys'. Once the user edits the path to something else,
    * name edits only notify listeners. In the mirroring branch, notification comes from the path
    * field's own listener.
    */
   private void setPath() {
      if (pathTextField.getText().equals(previousName)) {
         previousName = nameTextField.getText();
         pathTextField.setText(nameTextField.getText());
      } else
         keyChanged();
   }

   /**
    * Runs on every path edit: it looks for a stored key at the path and switches the form between
    * free editing and a locked view of that key's settings.
    */
   private void updateKey() {
      if (!editingPath) {
         editingPath = true;

         try {
            Key key = getKey();
            // Null covers both a key the manager rejects and one whose load failed.
            secretKey = getSecretKey(key);

            // No key at the path: put back the full lists if a one-entry list was shown, and
            // unlock the algorithm and size.
            if (secretKey == null) {
               // Models are compared by identity; only a one-entry model installed for an unlisted
               // algorithm differs from the stored one.
               if (algorithmComboBox.getModel() != algorithmModel) {
                  algorithmComboBox.setModel(algorithmModel);
                  setAlgorithm();
                  // setAlgorithm fills the sizes first. Selecting the default then raises an item
                  // event only if the selection changes, and that event refreshes the sizes again.
                  setDefaultAlgorithm(algorithmComboBox);
               }

               if (encryptionAlgorithmComboBox.getModel() != encryptionAlgorithmModel) {
                  encryptionAlgorithmComboBox.setModel(encryptionAlgorithmModel);
                  setDefaultAlgorithm(encryptionAlgorithmComboBox);
               }

               algorithmComboBox.setEnabled(true);
               sizeComboBox.setEnabled(true);

               // The box is disabled only by the locked branch below, so this detects leaving a
               // loaded key; setEncryption then re-enables the password controls to match the box.
               if (!encryptedCheckBox.isEnabled()) {
                  encryptedCheckBox.setEnabled(true);
                  setEncryption();
               }
             } else {
                // Existing key: show its stored algorithm, size and encryption settings.
                int index = indexOfAlgorithm(secretKey.getTransformation(), secretKey.getProvider(),
                   algorithmModel);

                // Algorithm not among the supported entries: show a one-entry list holding the
                // matching transformation, which getUnknownAlgorithm finds among all registered
                // transformations of the type.
                if (index == -1) {
                   algorithmComboBox.setModel(new DefaultComboBoxModel<EncryptionTransformation>(
                      new EncryptionTransformation[] {
                      getUnknownAlgorithm(secretKey.getTransformation(), secretKey.getProvider(),
                      KeyEncryptionTransformation.class) }));

                   // Replacing a model raises no item event, so the sizes are rebuilt directly.
                   setAlgorithm();
                } else {
                   algorithmComboBox.setModel(algorithmModel);
                   // Sizes are rebuilt here, and again by setSelectedIndex's item event when the
                   // index differs from the current selection.
                   setAlgorithm();

                   algorithmComboBox.setSelectedIndex(index);
                }

                // Must come after the algorithm is chosen, since setAlgorithm preselects the
                // largest size. Example: a stored size of 128 under sizes [128, 192, 256] would
                // otherwise show 256. A stored size of 0 or less keeps the largest.
                if (secretKey.getSize() > 0)
                   sizeComboBox.setSelectedItem(secretKey.getSize());

                // Changing the box here runs setEncryption through its item listener; the controls
                // are disabled afterwards in any case.
                encryptedCheckBox.setSelected(secretKey.isPasswordEncrypted());

                if (secretKey.isPasswordEncrypted()) {
                   index = indexOfAlgorithm(secretKey.getPBETransformation(),
                      secretKey.getPBEProvider(), encryptionAlgorithmModel);

                   if (index == -1) {
                      encryptionAlgorithmComboBox.setModel(new DefaultComboBoxModel<EncryptionTransformation>(
                         new EncryptionTransformation[] {
                         getUnknownAlgorithm(secretKey.getPBETransformation(),
                         secretKey.getPBEProvider(), PBEncryptionTransformation.class) }));
                   } else {
                      encryptionAlgorithmComboBox.setModel(encryptionAlgorithmModel);
                      encryptionAlgorithmComboBox.setSelectedIndex(index);
                   }
                } else {
                   // Unencrypted key: the PBE list goes back to the full list with its default
                   // selected.
                   encryptionAlgorithmComboBox.setModel(encryptionAlgorithmModel);
                   setDefaultAlgorithm(encryptionAlgorithmComboBox);
                }

                // Passwords are blanked, since the loaded key's settings are only shown, not
                // entered.
                encryptionPasswordPasswordField.setText("");
                reEncryptionPasswordPasswordField.setText("");

                // Every setting control is locked; only the name, path and browse button stay
                // editable.
                algorithmComboBox.setEnabled(false);
                sizeComboBox.setEnabled(false);
                encryptedCheckBox.setEnabled(false);
                encryptionAlgorithmComboBox.setEnabled(false);
                encryptionPasswordPasswordField.setEnabled(false);
                reEncryptionPasswordPasswordField.setEnabled(false);
             }

             // Listeners are told in both branches, even when the checks above changed nothing.
             keyChanged();
          } finally {
             // Reset in finally, so an exception during the update does not leave every later path
             // edit ignored.
             editingPath = false;
          }
       }
    }

   /**
    * Returns null when the manager rejects the key or when loading throws, so an unreadable file
    * is treated like an absent key.
    */
   private SafeSecretKey getSecretKey(Key key) {
      if (KeyPersistenceManager.getDefault().isValidKey(key)) {
         try {
            return KeyPersistenceManager.getDefault().loadSecretKey(key.getPath());
         } catch (Exception e) {
            return null;
         }
      } else
         return null;
   }

   /**
    * Returns the index of the first entry whose transformation equals the given one and whose
    * provider matches; a null provider matches only null. Example: with entries ('X', null) and
    * ('X', 'P'), the query ('X', 'P') gives 1, ('X', null) gives 0 and ('Y', null) gives -1.
    */
   private int indexOfAlgorithm(String transformation, String provider, ComboBoxModel model) {
      for (int i = 0; i < model.getSize(); i++) {
         EncryptionTransformation t = (EncryptionTransformation)model.getElementAt(i);

         if (t.getTransformation().equals(transformation)) {
            if (t.getProvider() == null) {
               if (provider == null)
                  return i;
            } else if (t.getProvider().equals(provider))
               return i;
         }
      }

      return -1;
   }

   /**
    * Selects the entry with the lowest rank; on a tie the earlier entry stays, because only a
    * strictly lower rank replaces it. Example: ranks 3, 1, 1 select the second entry. An empty
    * model leaves the selection untouched.
    */
   private void setDefaultAlgorithm(JComboBox comboBox) {
      EncryptionTransformation defaultTransformation = null;

      for (int i = 0; i < comboBox.getModel().getSize(); i++) {
         EncryptionTransformation transformation =
            (EncryptionTransformation)comboBox.getModel().getElementAt(i);
         if (defaultTransformation == null)
            defaultTransformation = transformation;
         else
            if (defaultTransformation.getRank() > transformation.getRank())
               defaultTransformation = transformation;
      }

      if (defaultTransformation != null)
         comboBox.setSelectedItem(defaultTransformation);
   }

   /**
    * Keeps only SupportedETransformation instances from the registered transformations of the
    * given type, in their original order.
    */
   private EncryptionTransformation[] getAlgorithms(
      Class<? extends EncryptionTransformation> type) {
      EncryptionTransformation[] transformations = EncryptionTransformationUtil.
         getEncryptionTransformations(type);
      ArrayList<EncryptionTransformation> supported = new ArrayList<EncryptionTransformation>();

      for (EncryptionTransformation t : transformations) {
         if (t instanceof SupportedETransformation)
            supported.add(t);
      }

      return supported.toArray(new EncryptionTransformation[supported.size()]);
   }

   /**
    * Same matching as indexOfAlgorithm, but over every registered transformation of the type
    * rather than only supported ones; returns null when none matches.
    */
   private EncryptionTransformation getUnknownAlgorithm(String transformation, String provider,
      Class<? extends EncryptionTransformation> type) {
      EncryptionTransformation[] transformations = EncryptionTransformationUtil.
         getEncryptionTransformations(type);

      for (EncryptionTransformation t : transformations) {
         if (t.getTransformation().equals(transformation)) {
            if (t.getProvider() == null) {
               if (provider == null)
                  return t;
            } else if (t.getProvider().equals(provider))
               return t;
         }
      }

      return null;
   }

   /**
    * Text field whose document triggers updateKey on every change.
    */
   public class PathTextField extends JTextField {
      /**
       * Each insert or remove runs updateKey after the text has changed, so updateKey sees the new
       * path. Replacing all the text, as setText does, can run it once for the removal and once
       * for the insertion.
       */
      public class PathDocument extends PlainDocument {
         public PathDocument() {
         }

         @Override
         public void insertString(int offset, String text, AttributeSet attributes)
            throws BadLocationException {
            super.insertString(offset, text, attributes);
            updateKey();
         }

         @Override
         public void remove(int offset, int length) throws BadLocationException {
            super.remove(offset, length);
            updateKey();
         }
      }

      /**
       * Installs PathDocument as the document the field creates for itself.
       */
      @Override
      protected Document createDefaultModel() {
         return new PathDocument();
      }

   }

   /**
    * Plain holder for the choices collected by getKeyDefinition.
    */
   public class KeyDefinition implements Serializable {
      private KeyEncryptionTransformation transformation;
      /**
       * 0 when no size was selected.
       */
      private int size;
      private boolean passwordEncrypted;
      /**
       * null unless passwordEncrypted is true.
       */
      private PBEncryptionTransformation pbeTransformation;

      public KeyEncryptionTransformation getTransformation() {
         return transformation;
      }

      public void setTransformation(KeyEncryptionTransformation transformation) {
         this.transformation = transformation;
      }

      public int getSize() {
         return size;
      }

      public void setSize(int size) {
         this.size = size;
      }

      public boolean isPasswordEncrypted() {
         return passwordEncrypted;
      }

      public void setPasswordEncrypted(boolean passwordEncrypted) {
         this.passwordEncrypted = passwordEncrypted;
      }

      public PBEncryptionTransformation getPBETransformation() {
         return pbeTransformation;
      }

      public void setPBETransformation(PBEncryptionTransformation pbeTransformation) {
         this.pbeTransformation = pbeTransformation;
      }
   }

   // Variables declaration
   private JComboBox algorithmComboBox;
   private JLabel algorithmLabel;
   private JButton browseButton;
   private JCheckBox encryptedCheckBox;
   private JComboBox encryptionAlgorithmComboBox;
   private JLabel encryptionAlgorithmLabel;
   private JLabel encryptionPasswordLabel;
   private JPasswordField encryptionPasswordPasswordField;
   private JPanel keyDefinitionPanel;
   private JLabel nameLabel;
   private JTextField nameTextField;
   private JLabel pathLabel;
   /**
    * Holds a PathTextField, so typed and programmatic edits both reach updateKey.
    */
   private JTextField pathTextField;
   private JLabel reEncryptionPasswordLabel;
   private JPasswordField reEncryptionPasswordPasswordField;
   private JComboBox sizeComboBox;
   private JLabel sizeLabel;
   // End of variables declaration
}
