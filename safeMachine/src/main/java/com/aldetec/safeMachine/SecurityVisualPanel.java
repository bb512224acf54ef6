/*
 * Swing panel for choosing how something is protected: no encryption, encryption with a stored or
 * newly defined key, or password-based encryption. The three radio buttons select a card in
 * encryptionPanel through setEncryption, and the key combo box lists the keys held by
 * KeyPersistenceManager, with a New entry always first that shows the KeyPanel for defining a key.
 * Each user change, including typing in either password field, fires PROP_ENCRYPTION so that a
 * listener can re-read the getters. Both setKEKey and setEncryption set warningPanel's visibility,
 * so setEncryption is called last to make the chosen mode decide the result.
 */
package com.aldetec.safeMachine;

import com.aldetec.safeMachine.persistence.EncryptionTransformationUtil;
import com.aldetec.safeMachine.persistence.Key;
import com.aldetec.safeMachine.persistence.KeyListener;
import com.aldetec.safeMachine.persistence.KeyPersistenceManager;
import com.aldetec.safeMachine.persistence.PBEncryptionTransformation;
import com.aldetec.safeMachine.persistence.SafeSecretKey;

import java.awt.CardLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class SecurityVisualPanel extends JPanel {

    /**
     * The only property this class fires. Listeners get 0 and 1 as the old and new values, which
     * carry no meaning; they only make the two values differ so that every event is delivered.
     */
    public final static String PROP_ENCRYPTION = "encryption";

    public final static String PROP_KE_KEY = "keKey";
    public final static String PROP_KE_KEY_DEFINITION = "keKeyDefinition";
    public final static String PROP_KE_PBE_PASSWORD = "kePBEPassword";

    public final static String PROP_PBE_TRANSFORMATION = "pbeTransformation";
    public final static String PROP_PBE_PASSWORD = "pbePassword";

    /**
     * KEY_ENCRYPTION and NO_ENCRYPTION are also the card names that setEncryption shows, so they
     * must match the names under which the cards are added in initComponents.
     */
    public final static String KEY_ENCRYPTION = "keyEncryption";
    public final static String NO_ENCRYPTION = "noEncryption";
    public final static String PASSWORD_BASED_ENCRYPTION = "passowrdBasedEncryption";


    /** Creates new form SecurityVisualPanel */
    public SecurityVisualPanel() {
        // Must run first, because every component field is null until initComponents creates it.
        initComponents();
        // The model must be filled before setDefaultPBEAlgorithm, which scans it for the lowest
        // rank.
        pbeAlgorithmComboBox.setModel(new DefaultComboBoxModel<>(
                EncryptionTransformationUtil.getEncryptionTransformations(PBEncryptionTransformation.class)));
        setDefaultPBEAlgorithm();
        // Loading the keys first gives the combo box a model whose first entry, New, is selected,
        // which is the index setKEKey reads next.
        loadKEKeys();
        setKEKey();
        // Edits to a new key's definition change what getKEKey returns, so they are reported like
        // any other change.
        keKeyPanel.addKeyChangeListener(new KeyChangeListener() {
            @Override
            public void updateKey(Key key) {
                firePropertyChange(PROP_ENCRYPTION, 0 ,1);
            }
        });
        // Runs after setKEKey so that the warning visibility follows the selected mode rather than
        // only the key selection.
        setEncryption();
        // One listener is shared by both password fields. Any insert, removal or attribute change
        // in either field fires PROP_ENCRYPTION, so a listener can compare the password with its
        // repeat on every keystroke.
        DocumentListener dl=new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                firePropertyChange(PROP_ENCRYPTION, 0, 1);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                firePropertyChange(PROP_ENCRYPTION, 0, 1);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                firePropertyChange(PROP_ENCRYPTION, 0, 1);
            }
        };
        // Attached only after initComponents, so the initial text set from the bundle there
        // reaches neither field's listener.
        pbePasswordPasswordField.getDocument().addDocumentListener(dl);
        pbeRePasswordPasswordField.getDocument().addDocumentListener(dl);
        // Keeps the key list in step with stored keys. A reload installs a new model, which
        // selects its first entry, so after any save or removal the selection falls back to the
        // New placeholder; a new model fires no item event, so the panels are set here.
        KeyPersistenceManager.getDefault().addKeyListener(new KeyListener() {
            @Override
            public void saveKey(Key key) {
                // Same refresh as removeKey: reload the list, show or hide the key panel for the
                // new selection, then settle the card and warning.
                loadKEKeys();
                setKEKey();
                setEncryption();
            }

            @Override
            public void removeKey(Key key) {
                loadKEKeys();
                setKEKey();
                setEncryption();
            }

            @Override
            public void setKeyEncryptionPassword(Key key, String encryptionPassword) {

            }
        });
    }

    @Override
    public String getName() {
        return "Security";
    }

    /**
     * The three buttons share buttonGroup and one starts selected, so exactly one of these three
     * getters returns true.
     */
    public boolean getNoEncryption() {
        return noEncryptionRadioButton.isSelected();
    }

    public boolean getKeyEncryption() {
        return keyEncryptionRadioButton.isSelected();
    }

    public boolean getPasswordBasedEncryption() {
        return passwordBasedEncryptionRadioButton.isSelected();
    }

    public Key getKEKey() {
        // Index 0 is always the New placeholder from loadKEKeys, so the key is the one being
        // defined in keKeyPanel. Any other index is a stored key taken straight from the model,
        // and with nothing selected (index -1) the cast item is null.
        if (keKeyComboBox.getSelectedIndex() == 0) {
            return keKeyPanel.getKey();
        } else {
            return (Key) keKeyComboBox.getSelectedItem();
        }
    }

    /**
     * This and the next three getters read keKeyPanel whatever the combo selection, including when
     * setKEKey has hidden the panel because a stored key is selected.
     */
    public KeyPanel.KeyDefinition getKEKeyDefinition() {
        return keKeyPanel.getKeyDefinition();
    }

    public SafeSecretKey getSecretKey() {
        return keKeyPanel.getSecretKey();
    }

    public String getKEEncryptionPassword() {
        return keKeyPanel.getEncryptionPassword();
    }

    public String getKEReEncryptionPassword() {
        return keKeyPanel.getReEncryptionPassword();
    }

    public PBEncryptionTransformation getPBETransformation() {
        // The combo box holds only the transformations loaded in the constructor, so the cast
        // holds. It is null if that list was empty.
        return (PBEncryptionTransformation) pbeAlgorithmComboBox.getSelectedItem();
    }

    public String getPBEPassword() {
        // getPassword returns a char array; the result is a new String built from it, and an empty
        // field gives an empty string.
        return new String(pbePasswordPasswordField.getPassword());
    }

    public String getPBERePassword() {
        return new String(pbeRePasswordPasswordField.getPassword());
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroup = new javax.swing.ButtonGroup();
        selectionPanel = new javax.swing.JPanel();
        noEncryptionRadioButton = new javax.swing.JRadioButton();
        keyEncryptionRadioButton = new javax.swing.JRadioButton();
        passwordBasedEncryptionRadioButton = new javax.swing.JRadioButton();
        encryptionPanel = new javax.swing.JPanel();
        keyEncryptionPanel = new javax.swing.JPanel();
        keKeyLabel = new javax.swing.JLabel();
        keKeyComboBox = new javax.swing.JComboBox<Key>();
        keKeyPanel = new com.aldetec.safeMachine.KeyPanel();
        pbEncryptionPanel = new javax.swing.JPanel();
        pbeAlgorithmLabel = new javax.swing.JLabel();
        pbeAlgorithmComboBox = new javax.swing.JComboBox<PBEncryptionTransformation>();
        pbePasswordLabel = new javax.swing.JLabel();
        pbePasswordPasswordField = new javax.swing.JPasswordField();
        pbeRePasswordLabel = new javax.swing.JLabel();
        pbeRePasswordPasswordField = new javax.swing.JPasswordField();
        noEncryptionPanel = new javax.swing.JPanel();
        warningPanel = new javax.swing.JPanel();
        warningLabel = new javax.swing.JLabel();

        // Width is unbounded while height is capped, so the panel does not stretch vertically
        // inside the BoxLayout.
        setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 370));
        // Preferred height 380 is above the 370 maximum set just before.
        setPreferredSize(new java.awt.Dimension(460, 380));
        // Children stack top to bottom in the order they are added: selection row, encryption
        // cards, then the warning.
        setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS));

        buttonGroup.add(noEncryptionRadioButton);
        org.openide.awt.Mnemonics.setLocalizedText(noEncryptionRadioButton, org.openide.util.NbBundle.getMessage(SecurityVisualPanel.class, "SecurityVisualPanel.noEncryptionRadioButton.text")); // NOI18N
        noEncryptionRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                noEncryptionRadioButtonActionPerformed(evt);
            }
        });

        buttonGroup.add(keyEncryptionRadioButton);
        org.openide.awt.Mnemonics.setLocalizedText(keyEncryptionRadioButton, org.openide.util.NbBundle.getMessage(SecurityVisualPanel.class, "SecurityVisualPanel.keyEncryptionRadioButton.text")); // NOI18N
        keyEncryptionRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                keyEncryptionRadioButtonActionPerformed(evt);
            }
        });

        buttonGroup.add(passwordBasedEncryptionRadioButton);
        // Password-based encryption is the starting mode, so the first setEncryption call in the
        // constructor shows the pbEncryption card.
        passwordBasedEncryptionRadioButton.setSelected(true);
        org.openide.awt.Mnemonics.setLocalizedText(passwordBasedEncryptionRadioButton, org.openide.util.NbBundle.getMessage(SecurityVisualPanel.class, "SecurityVisualPanel.passwordBasedEncryptionRadioButton.text")); // NOI18N
        passwordBasedEncryptionRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                passwordBasedEncryptionRadioButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout selectionPanelLayout = new javax.swing.GroupLayout(selectionPanel);
        selectionPanel.setLayout(selectionPanelLayout);
        selectionPanelLayout.setHorizontalGroup(
            selectionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(selectionPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(noEncryptionRadioButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(keyEncryptionRadioButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(passwordBasedEncryptionRadioButton)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        selectionPanelLayout.setVerticalGroup(
            selectionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(selectionPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(selectionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(noEncryptionRadioButton)
                    .addComponent(keyEncryptionRadioButton)
                    .addComponent(passwordBasedEncryptionRadioButton))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        add(selectionPanel);

        // Until setEncryption runs, a CardLayout shows the first card added, which is the
        // key-encryption card.
        encryptionPanel.setLayout(new java.awt.CardLayout());

        org.openide.awt.Mnemonics.setLocalizedText(keKeyLabel, org.openide.util.NbBundle.getMessage(SecurityVisualPanel.class, "SecurityVisualPanel.keKeyLabel.text")); // NOI18N

        // JComboBox reports a change of selection as a DESELECTED and a SELECTED event, so
        // setKEKey runs twice per change. It reads only the current index, so the second run
        // repeats the first, including its property change.
        keKeyComboBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                keKeyComboBoxItemStateChanged(evt);
            }
        });

        javax.swing.GroupLayout keyEncryptionPanelLayout = new javax.swing.GroupLayout(keyEncryptionPanel);
        keyEncryptionPanel.setLayout(keyEncryptionPanelLayout);
        keyEncryptionPanelLayout.setHorizontalGroup(
            keyEncryptionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, keyEncryptionPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(keyEncryptionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(keKeyPanel, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 445, Short.MAX_VALUE)
                    .addGroup(keyEncryptionPanelLayout.createSequentialGroup()
                        .addComponent(keKeyLabel)
                        .addGap(18, 18, 18)
                        .addComponent(keKeyComboBox, 0, 401, Short.MAX_VALUE)))
                .addContainerGap())
        );
        keyEncryptionPanelLayout.setVerticalGroup(
            keyEncryptionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(keyEncryptionPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(keyEncryptionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(keKeyLabel)
                    .addComponent(keKeyComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(keKeyPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The card names used at this add and the next two are the strings setEncryption passes to
        // CardLayout.show, so they must be changed together.
        encryptionPanel.add(keyEncryptionPanel, "keyEncryption");

        org.openide.awt.Mnemonics.setLocalizedText(pbeAlgorithmLabel, org.openide.util.NbBundle.getMessage(SecurityVisualPanel.class, "SecurityVisualPanel.pbeAlgorithmLabel.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(pbePasswordLabel, org.openide.util.NbBundle.getMessage(SecurityVisualPanel.class, "SecurityVisualPanel.pbePasswordLabel.text")); // NOI18N

        // The field starts with text from the resource bundle rather than being empty.
        pbePasswordPasswordField.setText(org.openide.util.NbBundle.getMessage(SecurityVisualPanel.class, "SecurityVisualPanel.pbePasswordPasswordField.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(pbeRePasswordLabel, org.openide.util.NbBundle.getMessage(SecurityVisualPanel.class, "SecurityVisualPanel.pbeRePasswordLabel.text")); // NOI18N

        pbeRePasswordPasswordField.setText(org.openide.util.NbBundle.getMessage(SecurityVisualPanel.class, "SecurityVisualPanel.pbeRePasswordPasswordField.text")); // NOI18N

        javax.swing.GroupLayout pbEncryptionPanelLayout = new javax.swing.GroupLayout(pbEncryptionPanel);
        pbEncryptionPanel.setLayout(pbEncryptionPanelLayout);
        pbEncryptionPanelLayout.setHorizontalGroup(
            pbEncryptionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pbEncryptionPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pbEncryptionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(pbeRePasswordLabel)
                    .addComponent(pbePasswordLabel)
                    .addComponent(pbeAlgorithmLabel))
                .addGap(14, 14, 14)
                .addGroup(pbEncryptionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(pbeAlgorithmComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(pbeRePasswordPasswordField)
                    .addComponent(pbePasswordPasswordField, javax.swing.GroupLayout.PREFERRED_SIZE, 148, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(216, Short.MAX_VALUE))
        );
        // Forces the two password fields to one width, taken from the 148 pixel size given to the
        // first field.
        pbEncryptionPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {pbePasswordPasswordField, pbeRePasswordPasswordField});

        pbEncryptionPanelLayout.setVerticalGroup(
            pbEncryptionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pbEncryptionPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pbEncryptionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(pbeAlgorithmLabel)
                    .addComponent(pbeAlgorithmComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(pbEncryptionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(pbePasswordLabel)
                    .addComponent(pbePasswordPasswordField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(pbEncryptionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(pbeRePasswordLabel)
                    .addComponent(pbeRePasswordPasswordField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(240, Short.MAX_VALUE))
        );

        encryptionPanel.add(pbEncryptionPanel, "pbEncryption");

        // Empty card shown when no encryption is chosen. Its gaps give it a preferred size of 485
        // by 363 while still letting it grow.
        javax.swing.GroupLayout noEncryptionPanelLayout = new javax.swing.GroupLayout(noEncryptionPanel);
        noEncryptionPanel.setLayout(noEncryptionPanelLayout);
        noEncryptionPanelLayout.setHorizontalGroup(
            noEncryptionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 485, Short.MAX_VALUE)
        );
        noEncryptionPanelLayout.setVerticalGroup(
            noEncryptionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 363, Short.MAX_VALUE)
        );

        encryptionPanel.add(noEncryptionPanel, "noEncryption");

        add(encryptionPanel);

        // CardLayout with a single card acts as a container that puts a 10 pixel margin on each
        // side of the warning label.
        warningPanel.setLayout(new java.awt.CardLayout(10, 10));

        org.openide.awt.Mnemonics.setLocalizedText(warningLabel, org.openide.util.NbBundle.getMessage(SecurityVisualPanel.class, "SecurityVisualPanel.warningLabel.text")); // NOI18N
        // A fixed preferred size of 70 by 50 for the label.
        warningLabel.setPreferredSize(new java.awt.Dimension(70, 50));
        warningPanel.add(warningLabel, "card2");

        add(warningPanel);
    }// </editor-fold>//GEN-END:initComponents

    private void noEncryptionRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_noEncryptionRadioButtonActionPerformed
        // All three radio buttons go through setEncryption, which reads the group state itself
        // instead of the event.
        setEncryption();
    }//GEN-LAST:event_noEncryptionRadioButtonActionPerformed

    private void keyEncryptionRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_keyEncryptionRadioButtonActionPerformed
        setEncryption();
    }//GEN-LAST:event_keyEncryptionRadioButtonActionPerformed

    private void passwordBasedEncryptionRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_passwordBasedEncryptionRadioButtonActionPerformed
        setEncryption();
    }//GEN-LAST:event_passwordBasedEncryptionRadioButtonActionPerformed

    private void keKeyComboBoxItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_keKeyComboBoxItemStateChanged
        // Picking New shows the key definition panel and picking a stored key hides it.
        setKEKey();
    }//GEN-LAST:event_keKeyComboBoxItemStateChanged

    /**
     * Maps the current mode to a card and a warning state. Key encryption with New selected shows
     * the warning, and with a stored key hides it; password-based always shows it; no encryption
     * always hides it. Example: key mode with index 2 selected shows the keyEncryption card and
     * hides the warning.
     */
    private void setEncryption() {
        if (keyEncryptionRadioButton.isSelected()) {
            ((CardLayout) encryptionPanel.getLayout()).show(encryptionPanel, KEY_ENCRYPTION);
            if (keKeyComboBox.getSelectedIndex() == 0) {
                warningPanel.setVisible(true);
            } else {
                warningPanel.setVisible(false);
            }
        } else if (passwordBasedEncryptionRadioButton.isSelected()) {
            ((CardLayout) encryptionPanel.getLayout()).show(encryptionPanel, "pbEncryption");
            warningPanel.setVisible(true);
        } else {
            ((CardLayout) encryptionPanel.getLayout()).show(encryptionPanel, NO_ENCRYPTION);
            warningPanel.setVisible(false);
        }
        // Fired on every call, even when nothing changed, because the 0 and 1 values always
        // differ.
        firePropertyChange(PROP_ENCRYPTION, 0, 1);
    }

    private void loadKEKeys() {
        // The returned list is changed in place below by sorting and inserting the placeholder.
        ArrayList<Key> keys = KeyPersistenceManager.getDefault().loadAll();
        // String.compareTo orders by character code and is case sensitive, and a key with a null
        // name makes it throw. Example: names "beta" and "Alpha" sort as Alpha, beta.
        Collections.sort(keys, new Comparator<Key>() {
            @Override
            public int compare(Key key1, Key key2) {
                return key1.getName().compareTo(key2.getName());
            }
        });
        // First entry stands for creating a new key
        Key key = new Key();
        key.setName("New");
        // Inserted after sorting so that it stays at index 0 whatever its name. The example list
        // becomes New, Alpha, beta.
        keys.add(0, key);

        // A new DefaultComboBoxModel built from a non-empty array selects its first item, so every
        // reload selects New and drops the earlier selection.
        keKeyComboBox.setModel(new DefaultComboBoxModel<Key>(keys.toArray(new Key[keys.size()])));
    }

    private void setKEKey() {
        // Sets the warning as well, but when the mode is not key encryption the following
        // setEncryption call overrides it.
        if (keKeyComboBox.getSelectedIndex() == 0) {
            keKeyPanel.setVisible(true);
            warningPanel.setVisible(true);
        } else {
            keKeyPanel.setVisible(false);
            warningPanel.setVisible(false);
        }
        // The selected key changed, so getKEKey may now return something else.
        firePropertyChange(PROP_ENCRYPTION, 0, 1);
    }

    // Selects the algorithm with the lowest rank
    private void setDefaultPBEAlgorithm() {
        PBEncryptionTransformation defaultPBEAlgorithm = null;
        // Keeps the first item with the strictly lowest rank, because ties do not replace it.
        // Example: ranks 3, 1, 1 select the second item.
        for (int i = 0; i < pbeAlgorithmComboBox.getModel().getSize(); i++) {
            PBEncryptionTransformation algorithm = (PBEncryptionTransformation) pbeAlgorithmComboBox.getModel().getElementAt(i);
            if (defaultPBEAlgorithm == null) {
                defaultPBEAlgorithm = algorithm;
            } else if (defaultPBEAlgorithm.getRank() > algorithm.getRank()) {
                defaultPBEAlgorithm = algorithm;
            }
        }
        // With an empty model nothing is found and the selection is left as it was.
        if (defaultPBEAlgorithm != null) {
            pbeAlgorithmComboBox.setSelectedItem(defaultPBEAlgorithm);
        }
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroup;
    private javax.swing.JPanel encryptionPanel;
    /**
     * Raw type holding Key objects, with the New placeholder at index 0 after each loadKEKeys.
     */
    private javax.swing.JComboBox keKeyComboBox;
    private javax.swing.JLabel keKeyLabel;
    private com.aldetec.safeMachine.KeyPanel keKeyPanel;
    private javax.swing.JPanel keyEncryptionPanel;
    private javax.swing.JRadioButton keyEncryptionRadioButton;
    private javax.swing.JPanel noEncryptionPanel;
    private javax.swing.JRadioButton noEncryptionRadioButton;
    private javax.swing.JRadioButton passwordBasedEncryptionRadioButton;
    private javax.swing.JPanel pbEncryptionPanel;
    /**
     * Raw type holding PBEncryptionTransformation objects, cast back in getPBETransformation and
     * setDefaultPBEAlgorithm.
     */
    private javax.swing.JComboBox pbeAlgorithmComboBox;
    private javax.swing.JLabel pbeAlgorithmLabel;
    private javax.swing.JLabel pbePasswordLabel;
    private javax.swing.JPasswordField pbePasswordPasswordField;
    private javax.swing.JLabel pbeRePasswordLabel;
    private javax.swing.JPasswordField pbeRePasswordPasswordField;
    private javax.swing.JPanel selectionPanel;
    private javax.swing.JLabel warningLabel;
    /**
     * Shown or hidden by setEncryption and setKEKey; nothing else changes its visibility after
     * construction.
     */
    private javax.swing.JPanel warningPanel;
    // End of variables declaration//GEN-END:variables
}
