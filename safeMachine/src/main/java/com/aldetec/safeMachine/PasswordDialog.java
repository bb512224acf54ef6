/*
 * Modal dialog that asks for a password and a remember choice. The constructor builds the widgets,
 * orders the OK and Cancel buttons for the platform, and keeps OK enabled only while the field
 * holds non-blank text. Callers show it with setVisible(true), which blocks because the dialog is
 * modal, then read getPassword, which is null unless OK closed it, and getRemember. OK, Cancel and
 * Escape only hide the dialog, so its state stays readable afterwards.
 */
package com.aldetec.safeMachine;

import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.openide.util.NbBundle;
import org.openide.util.Utilities;

public class PasswordDialog extends JDialog {

    /**
     * True only after OK was pressed; Cancel resets it to false, while Escape and closing the
     * window leave it as it was, starting from false.
     */
    private boolean passwordSet;
    
    public PasswordDialog(Window parent) {
        super(parent);
        initComponents();
        // On macOS the panels are removed and re-added so Cancel sits left of OK; the 5-pixel
        // horizontal gap goes on whichever panel comes first so the two buttons don't touch.
        if (Utilities.isMac()) {
            controlPanel.remove(okPanel);
            controlPanel.remove(cancelPanel);
            controlPanel.add(cancelPanel);
            controlPanel.add(okPanel);
            ((FlowLayout)cancelPanel.getLayout()).setHgap(5);
        } else {
            ((FlowLayout)okPanel.getLayout()).setHgap(5);
        }
        controlPanel.updateUI();
        // Runs after pack in initComponents, so the dialog's final size is known when centering it
        // on the parent.
        setLocationRelativeTo(parent);
        // Enter presses OK, but only while setPassword has left it enabled.
        this.getRootPane().setDefaultButton(okButton);
        // Sets the initial OK state from the text the field was given from the resource bundle,
        // before any edits arrive.
        setPassword();
        // Re-evaluates on every insertion, removal or attribute change, so OK tracks the text as
        // it is typed.
        passwordField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                setPassword();
            }
            public void changedUpdate(DocumentEvent e) {
                setPassword();
            }
            public void removeUpdate(DocumentEvent e) {
                setPassword();
            }
        });
    }
    
    /**
     * Returns the text exactly as typed, without trimming, so " pw " stays " pw "; null means the
     * user did not confirm with OK.
     */
    public String getPassword() {
        if (passwordSet) {
            return new String(passwordField.getPassword());
        } else {
            return null;
        }
    }
    
    public boolean getRemember() {
        return rememberCheckBox.isSelected();
    }
    
    /**
     * JDialog calls this during its own construction, before initComponents runs, so the Escape
     * binding exists from the start; WHEN_IN_FOCUSED_WINDOW makes it fire whichever component has
     * focus.
     */
    protected JRootPane createRootPane() {
        KeyStroke escapeStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        JRootPane rootPane = new JRootPane();
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                PasswordDialog.this.setVisible(false);
            }
        };
        rootPane.registerKeyboardAction(actionListener, escapeStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }
    
    private void initComponents() {

        passwordLabel = new JLabel();
        passwordField = new JPasswordField();
        controlPanel = new JPanel();
        okPanel = new JPanel();
        okButton = new JButton();
        cancelPanel = new JPanel();
        cancelButton = new JButton();
        rememberCheckBox = new JCheckBox();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(NbBundle.getMessage(PasswordDialog.class, "PasswordDialog.title")); // NOI18N
        setModal(true);
        setResizable(false);

        passwordLabel.setText(NbBundle.getMessage(PasswordDialog.class, "PasswordDialog.passwordLabel.text")); // NOI18N

        passwordField.setText(NbBundle.getMessage(PasswordDialog.class, "PasswordDialog.passwordField.text")); // NOI18N

        // Buttons are right-aligned with no built-in gaps; spacing between them comes only from
        // the hgap set in the constructor.
        controlPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));

        okPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));

        okButton.setText(NbBundle.getMessage(PasswordDialog.class, "PasswordDialog.okButton.text")); // NOI18N
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });
        okPanel.add(okButton);

        controlPanel.add(okPanel);

        cancelPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));

        cancelButton.setText(NbBundle.getMessage(PasswordDialog.class, "PasswordDialog.cancelButton.text")); // NOI18N
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        cancelPanel.add(cancelButton);

        controlPanel.add(cancelPanel);

        rememberCheckBox.setText(NbBundle.getMessage(PasswordDialog.class, "PasswordDialog.rememberCheckBox.text")); // NOI18N

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, the checkbox sits left and the button panel right with a stretchable gap
        // between them, while the password field stretches to fill the row beside its label.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(rememberCheckBox)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 152, Short.MAX_VALUE)
                        .addComponent(controlPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(passwordLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(passwordField, GroupLayout.DEFAULT_SIZE, 287, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Vertically, field and label share a baseline on the top row, and a stretchable gap
        // separates them from the checkbox and buttons on the bottom row.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(passwordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(passwordLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 16, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(rememberCheckBox)
                    .addComponent(controlPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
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
    
    private void ok() {
        // The flag is recorded before hiding, because hiding returns control to the blocked
        // caller, which then reads getPassword.
        passwordSet = true;
        setVisible(false);
    }
    
    private void cancel() {
        passwordSet = false;
        setVisible(false);
    }    

    private void setPassword() {
        // Whitespace-only text counts as empty: "   " trims to length 0 and disables OK, while " a
        // " enables it.
        if (new String(passwordField.getPassword()).trim().length() == 0) {
            okButton.setEnabled(false);
        } else {
            okButton.setEnabled(true);
        }
    }
    
    private JButton cancelButton;
    private JPanel cancelPanel;
    private JPanel controlPanel;
    private JButton okButton;
    private JPanel okPanel;
    private JPasswordField passwordField;
    private JLabel passwordLabel;
    private JCheckBox rememberCheckBox;
}
