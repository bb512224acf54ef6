/*
 * Runs a four-step NetBeans wizard that collects a new safe's name, object filter, location and
 * encryption settings, then builds the safe and persists it. actionPerformed shows the dialog and,
 * only when the user finishes, hands the filled WizardDescriptor to addSafe. addSafe reads back
 * the properties the panels stored under their PROP_ keys. For key encryption a new key is saved
 * and, if its file is absent, a secret key is generated and written. Password-based encryption
 * records the transformation and applies the password after the safe is saved.
 */
package com.aldetec.safeMachine;

import com.aldetec.common.Location;
import com.aldetec.safeMachine.persistence.Key;
import com.aldetec.safeMachine.persistence.KeyPersistenceManager;
import com.aldetec.safeMachine.persistence.ObjectFilter;
import com.aldetec.safeMachine.persistence.PBEncryptionTransformation;
import com.aldetec.safeMachine.persistence.Safe;
import com.aldetec.safeMachine.persistence.SafePersistenceManager;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import org.openide.DialogDisplayer;
import org.openide.WizardDescriptor;
import org.openide.util.NbBundle;

public final class AddSafeWizardAction extends AbstractAction {

    public AddSafeWizardAction() {
        // The action's display name comes from the module's resource bundle under
        // CTL_AddSafeWizardAction.
        putValue(NAME, NbBundle.getMessage(AddSafeWizardAction.class, "CTL_AddSafeWizardAction"));
    }

    public void actionPerformed(ActionEvent e) {
        WizardDescriptor wizardDescriptor = new WizardDescriptor(getPanels());
        // {0} will be replaced by WizardDesriptor.Panel.getComponent().getName()
        wizardDescriptor.setTitleFormat(new MessageFormat("{0}"));
        wizardDescriptor.setTitle("Add Safe");
        Dialog dialog = DialogDisplayer.getDefault().createDialog(wizardDescriptor);
        // The wizard dialog is modal, so this call blocks until the wizard closes, and getValue
        // then reports how it ended. Any close other than Finish, such as Cancel or the window's
        // close button, creates nothing.
        dialog.setVisible(true);
        boolean cancelled = wizardDescriptor.getValue() != WizardDescriptor.FINISH_OPTION;
        if (!cancelled) {
            //getting the work done
            addSafe(wizardDescriptor);

        }
    }

    /**
     * Builds a Safe from the wizard properties and saves it. Throws SafeMachineException if the
     * stored encryption type matches none of the three known values.
     */
    void addSafe(WizardDescriptor wizardDescriptor) {
        String pbePassword = null;

        Safe safe = new Safe();

        //setting the basic properties
        safe.setName((String) wizardDescriptor.getProperty(BasicsVisualPanel.PROP_BASIC_NAME));
        safe.setObjectFilter((ObjectFilter) wizardDescriptor.getProperty(BasicsVisualPanel.PROP_BASIC_OBJECT_FILTER));

        //location
        safe.setLocation((Location) wizardDescriptor.getProperty(LocationProvider.PROP_LOCATION));

        //encryption
        String encType = (String) wizardDescriptor.getProperty(SecurityVisualPanel.PROP_ENCRYPTION);
        // NO_ENCRYPTION leaves the safe with a null encryption.
        if (encType.equals(SecurityVisualPanel.NO_ENCRYPTION)) {
            safe.setEncryption(null);
        } else if (encType.equals(SecurityVisualPanel.KEY_ENCRYPTION)) {
            Safe.KeyEncryption encryption = null;
            Key keKey = (Key) wizardDescriptor.getProperty(SecurityVisualPanel.PROP_KE_KEY);
            KeyPanel.KeyDefinition keKeyDefinition = (KeyPanel.KeyDefinition) wizardDescriptor.getProperty(SecurityVisualPanel.PROP_KE_KEY_DEFINITION);

            encryption = new Safe.KeyEncryption();

            // A key without an id has not been persisted yet. It is saved here first, and its id
            // is read after this branch.
            if (keKey.getId() == null) {
                KeyPersistenceManager.getDefault().save(keKey);

                File keyFile = new File(keKey.getPath());

                // Secret key material is generated only when no file exists at the key's path; an
                // existing file is left untouched.
                if (!keyFile.exists()) {
                    String password = null;
             
                    // For a password-protected key, the password is registered with the manager
                    // first. The key is then generated with the PBE transformation and provider
                    // taken from the key definition.
                    if (keKeyDefinition.isPasswordEncrypted()) {
                        password = (String) wizardDescriptor.getProperty(SecurityVisualPanel.PROP_KE_PBE_PASSWORD);
              
                        // Save the key encrypted
                        KeyPersistenceManager.getDefault().setEncryptionPassword(keKey, password, true);
                        
                        KeyPersistenceManager.getDefault().saveSecretKey(keKey.getPath(), keKeyDefinition.getTransformation()
                                .generateSecretKey(keKey, keKeyDefinition.getSize(), keKeyDefinition.isPasswordEncrypted(),
                                keKeyDefinition.getPBETransformation().getTransformation(), keKeyDefinition.getPBETransformation()
                                .getProvider(), password));
                    }
                    else{
                                            // Without password protection, the key is generated
                                            // with no PBE transformation, provider or password,
                                            // since password is still null here.
                                            KeyPersistenceManager.getDefault().saveSecretKey(keKey.getPath(), keKeyDefinition.getTransformation()
                                .generateSecretKey(keKey, keKeyDefinition.getSize(), keKeyDefinition.isPasswordEncrypted(),
                                null, null, password));
                    }    
                }
            }

            // In both key cases the safe refers to its key only by id.
            encryption.setKeyId(keKey.getId());
            safe.setEncryption(encryption);
        } else if (encType.equals(SecurityVisualPanel.PASSWORD_BASED_ENCRYPTION)) {
            Safe.PasswordBasedEncryption encryption = null;

            PBEncryptionTransformation pbeTransformation = (PBEncryptionTransformation) wizardDescriptor.getProperty(SecurityVisualPanel.PROP_PBE_TRANSFORMATION);

            encryption = new Safe.PasswordBasedEncryption();

            // Only the transformation and provider go into the safe's encryption settings; the
            // password is held apart in pbePassword.
            encryption.setTransformation(pbeTransformation.getTransformation());
            encryption.setProvider(pbeTransformation.getProvider());

            pbePassword = (String) wizardDescriptor.getProperty(SecurityVisualPanel.PROP_PBE_PASSWORD);
            safe.setEncryption(encryption);
        } else {
            throw new SafeMachineException("Unknown encryption type.");
        }
        
        // The safe is saved before the password is set, so setPassword receives the already saved
        // safe.
        SafePersistenceManager.getDefault().save(safe);
        
        // pbePassword is assigned only on the password-based branch, so safes with other
        // encryption types get no password.
        if (pbePassword != null){
       SafePersistenceManager.getDefault().setPassword(safe, pbePassword, true);
        }
    }

    private WizardDescriptor.Panel[] getPanels() {
        WizardDescriptor.Panel[] panels;

        // The array order is the order of the wizard steps: basics, location provider, location,
        // then security.
        panels = new WizardDescriptor.Panel[]{
            new BasicsWizardPanel(),
            new LocationProviderWizardPanel(TypableLocationProvider.TYPE_SAFE),
            new LocationWizardPanel(),
            new SecurityWizardPanel()
        };
        return initPanels(panels);
    }

    /**
     * Marks each panel's component with its step index and the step names, so the wizard shows a
     * numbered list of steps.
     */
    static WizardDescriptor.Panel[] initPanels(WizardDescriptor.Panel[] panels) {
        String[] steps = new String[panels.length];
        for (int i = 0; i < panels.length; i++) {
            Component c = panels[i].getComponent();
            // Default step name to component name of panel.
            steps[i] = c.getName();
            if (c instanceof JComponent) {
                // assume Swing components
                JComponent jc = (JComponent) c;

                // Every panel receives the same steps array instance, so names filled in later
                // iterations also show in earlier panels. With four panels the array ends holding
                // all four component names, and index i marks the current step.
                jc.putClientProperty("WizardPanel_contentSelectedIndex", new Integer(i));
                // Sets steps names for a panel
                jc.putClientProperty("WizardPanel_contentData", steps);
                // Turn on subtitle creation on each step
                jc.putClientProperty("WizardPanel_autoWizardStyle", Boolean.TRUE);
                // Show steps on the left side with the image on the background
                jc.putClientProperty("WizardPanel_contentDisplayed", Boolean.TRUE);
                // Turn on numbering of all steps
                jc.putClientProperty("WizardPanel_contentNumbered", Boolean.TRUE);
            }
        }
        return panels;
    }
}
