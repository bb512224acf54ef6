/*
 * Swing form for the wizard's first step, with a text field for the safe's name and a combo box
 * for choosing an object filter. Any edit to the name, or any change of the combo selection, fires
 * a PROP_BASIC property change that BasicsWizardPanel listens to in order to revalidate. The combo
 * box starts with a None entry followed by Windows, Mac and Unix filters, and preselects the one
 * matching the running platform.
 */
package com.aldetec.safeMachine;

import com.aldetec.safeMachine.persistence.MacObjectFilter;
import com.aldetec.safeMachine.persistence.ObjectFilter;
import com.aldetec.safeMachine.persistence.UnixObjectFilter;
import com.aldetec.safeMachine.persistence.WindowsObjectFilter;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;
import org.openide.util.Utilities;

public final class BasicsVisualPanel extends JPanel {

    private JLabel nameLabel;
    private JTextField nameTextField;
    private JComboBox objectFilterComboBox;
    private JLabel objectFilterLabel;

    /**
     * PROP_BASIC is only a change signal. PROP_BASIC_NAME and PROP_BASIC_OBJECT_FILTER are the
     * keys under which the wizard panel stores the values in the WizardDescriptor.
     */
    public static final String PROP_BASIC = "basic";
    public static final String PROP_BASIC_NAME = "name";
    public static final String PROP_BASIC_OBJECT_FILTER = "objectFilter";

    public BasicsVisualPanel() {
        initComponents();
        // notify listeners whenever the safe name is edited
        nameTextField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                // The old and new values, 0 and 1, always differ, so the event is never dropped as
                // a no-change event and every edit reaches listeners.
                firePropertyChange(PROP_BASIC, 0, 1);
            }

            public void changedUpdate(DocumentEvent e) {
                firePropertyChange(PROP_BASIC, 0, 1);
            }

            public void removeUpdate(DocumentEvent e) {
                firePropertyChange(PROP_BASIC, 0, 1);
            }
        });

        initObjectFilter();
    }

    /**
     *
     * @return the name of the step seen in the tree on the left hand side of the
     * panel
     */
    @Override
    public String getName() {
        // This fixed, unlocalized string is what initPanels records as the step name.
        return "Basic Settings"; //NOI18N
    }

    public String getSafeName() {
        return nameTextField.getText();
    }

    /**
     * Index 0 holds the "None" string, so it maps to null, meaning no filter. Any other index
     * holds an ObjectFilter instance, which is cast and returned.
     */
    public ObjectFilter getObjectFilter() {
        if (objectFilterComboBox.getSelectedIndex() == 0) {
            return null;
        }

        return (ObjectFilter) objectFilterComboBox.getSelectedItem();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        nameLabel = new JLabel();
        nameTextField = new JTextField();
        objectFilterLabel = new JLabel();
        objectFilterComboBox = new JComboBox<>();

        Mnemonics.setLocalizedText(nameLabel, NbBundle.getMessage(BasicsVisualPanel.class, "BasicsVisualPanel.nameLabel.text")); // NOI18N

        nameTextField.setText(NbBundle.getMessage(BasicsVisualPanel.class, "BasicsVisualPanel.nameTextField.text")); // NOI18N

        Mnemonics.setLocalizedText(objectFilterLabel, NbBundle.getMessage(BasicsVisualPanel.class, "BasicsVisualPanel.objectFilterLabel.text")); // NOI18N

        objectFilterComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                objectFilterComboBoxItemStateChanged(evt);
            }
        });

        // GroupLayout places both labels in one column. The field and combo share a second column,
        // 18 pixels to the right, that prefers 414 pixels and stretches with the panel.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(objectFilterLabel)
                    .addComponent(nameLabel))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(nameTextField, GroupLayout.DEFAULT_SIZE, 414, Short.MAX_VALUE)
                    .addComponent(objectFilterComboBox, 0, 414, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(nameLabel)
                    .addComponent(nameTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(objectFilterLabel)
                    .addComponent(objectFilterComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(237, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * A combo change produces a deselection and a selection ItemEvent, so one change signals
     * PROP_BASIC twice.
     */
    private void objectFilterComboBoxItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_objectFilterComboBoxItemStateChanged
        firePropertyChange(PROP_BASIC, 0, 1);
    }//GEN-LAST:event_objectFilterComboBoxItemStateChanged

    /**
     * Called after the item listener is attached, so adding items and selecting the default also
     * fire PROP_BASIC. These events come before the wizard panel adds its listener after
     * construction, so they do not reach it.
     */
    private void initObjectFilter() {
        objectFilterComboBox.addItem("None");
        objectFilterComboBox.addItem(new WindowsObjectFilter());
        objectFilterComboBox.addItem(new MacObjectFilter());
        objectFilterComboBox.addItem(new UnixObjectFilter());

        // The running platform is checked in the order Windows, Mac, Unix; any other platform
        // falls back to None at index 0.
        if (Utilities.isWindows()) {
                        objectFilterComboBox.setSelectedIndex(1);
        }else  if (Utilities.isMac()) {
                        objectFilterComboBox.setSelectedIndex(2);
        }else  if (Utilities.isUnix()) {
            objectFilterComboBox.setSelectedIndex(3);
        }else {
            objectFilterComboBox.setSelectedIndex(0);
        }
    }
}
