/*
 * Modal dialog in which the user picks one object filter from a fixed list: "None" followed by
 * Windows, Mac and Unix filters. The constructor builds the components, puts Cancel before OK on
 * Mac, fills the list and preselects the current filter. OK or a double-click records the choice
 * and hides the dialog, while Cancel only hides it. Callers read setObjectFilter() to learn
 * whether a choice was confirmed, then getObjectFilter(), where null means "None".
 */
package com.aldetec.safeMachine;

import com.aldetec.safeMachine.persistence.MacObjectFilter;
import com.aldetec.safeMachine.persistence.ObjectFilter;
import com.aldetec.safeMachine.persistence.UnixObjectFilter;
import com.aldetec.safeMachine.persistence.WindowsObjectFilter;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.openide.util.NbBundle;
import org.openide.util.Utilities;

public class SetObjectFilterDialog extends JDialog {
    
    private ObjectFilter objectFilter;
    private boolean setObjectFilter;
    
    public SetObjectFilterDialog(Window parent, ObjectFilter objectFilter) {
        super(parent);
        initComponents();
        if (Utilities.isMac()) {
            // On Mac the Cancel button comes before OK
            controlPanel.remove(okPanel);
            controlPanel.remove(cancelPanel);
            controlPanel.add(cancelPanel);
            controlPanel.add(okPanel);
        } else {
            ((FlowLayout) okPanel.getLayout()).setHgap(5);
        }
        // Refreshes the control panel after its children were moved.
        controlPanel.updateUI();
        // Called after pack in initComponents, so the dialog's size is known when it is centred on
        // the parent.
        setLocationRelativeTo(parent);
        getRootPane().setDefaultButton(okButton);
        
        this.objectFilter = objectFilter;
        
        // The model must be filled before selecting. A null filter selects row 0 ("None"); any
        // other filter is matched against the rows with equals.
        initObjectFilters();
        if (objectFilter == null) {
            list.setSelectedIndex(0);
        } else {
            list.setSelectedValue(objectFilter, true);
        }
    }
    
    /**
     * True only after OK or a double-click; cancelling or closing the window leaves it false.
     */
    public boolean setObjectFilter() {
        return setObjectFilter;
    }
    
    public ObjectFilter getObjectFilter() {
        return objectFilter;
    }
    
    private void initComponents() {
        scrollPane = new JScrollPane();
        list = new JList<>();
        controlPanel = new JPanel();
        okPanel = new JPanel();
        okButton = new JButton();
        cancelPanel = new JPanel();
        cancelButton = new JButton();

        // Closing the window by its frame behaves like Cancel, since neither setObjectFilter nor
        // objectFilter changes.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(NbBundle.getMessage(SetObjectFilterDialog.class, "SetObjectFilterDialog.title")); // NOI18N
        // Application modality makes setVisible(true) block the caller until ok or cancel hides
        // the dialog.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

        // Interval selection allows several adjacent rows; getSelectedIndex and getSelectedValue
        // then report the first selected row.
        list.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                listMouseClicked(evt);
            }
        });
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                listValueChanged(evt);
            }
        });
        scrollPane.setViewportView(list);

        controlPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));

        okPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));

        okButton.setText(NbBundle.getMessage(SetObjectFilterDialog.class, "SetObjectFilterDialog.okButton.text")); // NOI18N
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });
        okPanel.add(okButton);

        controlPanel.add(okPanel);

        cancelPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));

        cancelButton.setText(NbBundle.getMessage(SetObjectFilterDialog.class, "SetObjectFilterDialog.cancelButton.text")); // NOI18N
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        cancelPanel.add(cancelButton);

        controlPanel.add(cancelPanel);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(scrollPane, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 302, Short.MAX_VALUE)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(controlPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(10, 10, 10))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 133, Short.MAX_VALUE)
                .addGap(18, 18, 18)
                .addComponent(controlPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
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

    private void listValueChanged(ListSelectionEvent evt) {
        setSelectedObjectFilter();
    }

    private void listMouseClicked(MouseEvent evt) {
        // A double-click confirms the row that the first click selected.
        if (evt.getClickCount() == 2) {
            ok();
        }
    }
    
    private void setSelectedObjectFilter() {
        // OK is enabled exactly when some row is selected.
        if (list.getSelectedIndex() == -1) {
            okButton.setEnabled(false);
        } else {
            okButton.setEnabled(true);
        }
    }
    
    private void ok() {
        setObjectFilter = true;
        // Row 0 holds the string "None", which cannot be cast to ObjectFilter, so it is mapped to
        // null instead.
        if (list.getSelectedIndex() == 0) {
            objectFilter = null;
        } else {
            objectFilter = (ObjectFilter) list.getSelectedValue();
        }
        // Hiding without disposing returns control to the blocked caller, which can still read
        // both getters.
        setVisible(false);
    }
    
    private void cancel() {
        setVisible(false);
    }
    
    private void initObjectFilters() {
        // The order fixes the indices: 0 None, 1 Windows, 2 Mac, 3 Unix. ok relies on row 0 being
        // "None". The filters are fresh instances, so preselection depends on their equals.
        DefaultListModel model = new DefaultListModel();
        model.addElement("None");
        model.addElement(new WindowsObjectFilter());
        model.addElement(new MacObjectFilter());
        model.addElement(new UnixObjectFilter());
        list.setModel(model);
    }
    
    private JButton cancelButton;
    private JPanel cancelPanel;
    private JPanel controlPanel;
    private JList list;
    private JButton okButton;
    private JPanel okPanel;
    private JScrollPane scrollPane;
    
}
