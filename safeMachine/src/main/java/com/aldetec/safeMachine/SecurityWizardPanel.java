/*
 * Acts as a wizard step that checks the security options chosen on a SecurityVisualPanel and
 * copies them into the wizard descriptor. getComponent builds the visual panel lazily and
 * registers a property listener on it. Each property change reruns checkValidity, caches the
 * result in valid, and notifies the change listeners so the wizard can refresh its buttons.
 * readSettings must supply the descriptor first; until then, property changes are ignored and
 * valid stays false. storeSettings writes the encryption mode and its parameters only when the
 * last check passed.
 */
package com.aldetec.safeMachine;

import com.aldetec.safeMachine.persistence.Key;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.WizardDescriptor;
import org.openide.util.HelpCtx;

public final class SecurityWizardPanel implements WizardDescriptor.Panel<WizardDescriptor> {
    
    /**
     * Guarded by its own monitor. Because it is a set, registering the same listener twice keeps a
     * single entry.
     */
    private final Set<ChangeListener> listeners = new HashSet<ChangeListener>(1);
    private SecurityVisualPanel component;
    private WizardDescriptor descriptor;
    /**
     * Holds the result of the last checkValidity run. It starts false, so the step reports invalid
     * until a property change arrives after readSettings.
     */
    private boolean valid;
    
    public SecurityVisualPanel getComponent() {
        if (component == null) {
            component = new SecurityVisualPanel();
            component.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    // checkValidity writes messages into the descriptor, so without this guard a
                    // change made before readSettings would throw a NullPointerException.
                    if (descriptor != null) {
                        valid = checkValidity();
                        fireChangeEvent();
                    }
                }
            });
        }
        
        return component;
    }
    
    public HelpCtx getHelp() {
        return HelpCtx.DEFAULT_HELP;
    }
    
    public boolean isValid() {
        return valid;
    }
    
    
    public final void addChangeListener(ChangeListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }
    
    public final void removeChangeListener(ChangeListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }
    
    /**
     * Copies the set under the lock and calls the listeners outside it. A listener may then add or
     * remove listeners during stateChanged without a ConcurrentModificationException.
     */
    protected final void fireChangeEvent() {
        Iterator<ChangeListener> it;
        synchronized (listeners) {
            it = new HashSet<ChangeListener>(listeners).iterator();
        }
        
        ChangeEvent ev = new ChangeEvent(this);
        while (it.hasNext()) {
            it.next().stateChanged(ev);
        }
    }
    
    /**
     * Only stores the descriptor; valid is not recomputed until the next property change.
     */
    public void readSettings(WizardDescriptor descriptor) {
        this.descriptor = descriptor;
    }
    
    public void storeSettings(WizardDescriptor descriptor) {
        // When the last check failed, nothing is written and the descriptor keeps whatever it held
        // before.
        if (valid) {
            // If both getters return true, key encryption wins.
            if (getComponent().getKeyEncryption()) {
                descriptor.putProperty(SecurityVisualPanel.PROP_ENCRYPTION, SecurityVisualPanel.KEY_ENCRYPTION);
                descriptor.putProperty(SecurityVisualPanel.PROP_KE_KEY, getComponent().getKEKey());
                descriptor.putProperty(SecurityVisualPanel.PROP_KE_KEY_DEFINITION, getComponent().getKEKeyDefinition());
                descriptor.putProperty(SecurityVisualPanel.PROP_KE_PBE_PASSWORD, getComponent().getKEEncryptionPassword());
            } else if (getComponent().getPasswordBasedEncryption()) {
                descriptor.putProperty(SecurityVisualPanel.PROP_ENCRYPTION, SecurityVisualPanel.PASSWORD_BASED_ENCRYPTION);
                descriptor.putProperty(SecurityVisualPanel.PROP_PBE_TRANSFORMATION, getComponent().getPBETransformation());
                descriptor.putProperty(SecurityVisualPanel.PROP_PBE_PASSWORD, getComponent().getPBEPassword());
            } else {
                descriptor.putProperty(SecurityVisualPanel.PROP_ENCRYPTION, SecurityVisualPanel.NO_ENCRYPTION);
            }
        }
    }
    
    /**
     * Runs the checks in order and stops at the first failure, setting an info message for missing
     * input or an error message for mismatched passwords. With neither key nor password-based
     * encryption chosen, it goes straight to success.
     */
    private boolean checkValidity() {
        if (getComponent().getKeyEncryption()) {
            Key key = getComponent().getKEKey();
            // Only a key without an id is checked; a key that already has an id passes.
            if (key.getId() == null) {
                if (key.getName() == null || key.getName().trim().length() == 0) {
                    descriptor.putProperty(WizardDescriptor.PROP_INFO_MESSAGE, "Provide name");
                    return false;
                }
                if (key.getPath() == null || key.getPath().trim().length() == 0) {
                    descriptor.putProperty(WizardDescriptor.PROP_INFO_MESSAGE, "Provide path");
                    return false;
                }
                // A path that names an existing directory is rejected; a missing path or an
                // existing file passes.
                if (new File(key.getPath()).isDirectory()) {
                    descriptor.putProperty(WizardDescriptor.PROP_INFO_MESSAGE, "Provide valid path");
                    return false;
                }
                // Key password fields are checked only when no secret key is present and the key
                // definition is password encrypted.
                if (getComponent().getSecretKey() == null && getComponent().getKEKeyDefinition().isPasswordEncrypted()) {
                    if (getComponent().getKEEncryptionPassword().trim().length() == 0) {
                        descriptor.putProperty(WizardDescriptor.PROP_INFO_MESSAGE, "Provide key password");
                        return false;
                    }
                    if (getComponent().getKEReEncryptionPassword().trim().length() == 0) {
                        descriptor.putProperty(WizardDescriptor.PROP_INFO_MESSAGE, "Retype key password");
                        return false;
                    }
                    // The comparison is exact with no trim, so "abc " and "abc" count as different
                    // even though both pass the emptiness checks.
                    if (!getComponent().getKEEncryptionPassword().equals(getComponent().getKEReEncryptionPassword())) {
                        descriptor.putProperty(WizardDescriptor.PROP_ERROR_MESSAGE, "Key passwords are different");
                        return false;
                    }
                }
            }
        } else if (getComponent().getPasswordBasedEncryption()) {
            // A password made only of spaces counts as missing, since it is trimmed before the
            // length test.
            if (getComponent().getPBEPassword().trim().length() == 0) {
                descriptor.putProperty(WizardDescriptor.PROP_INFO_MESSAGE, "Provide password");
                return false;
            }
            if (getComponent().getPBERePassword().trim().length() == 0) {
                descriptor.putProperty(WizardDescriptor.PROP_INFO_MESSAGE, "Retype password");
                return false;
            }
            if (!getComponent().getPBEPassword().equals(getComponent().getPBERePassword())) {
                descriptor.putProperty(WizardDescriptor.PROP_ERROR_MESSAGE, "Passwords are different");
                return false;
            }
        }
        
        descriptor.putProperty(WizardDescriptor.PROP_INFO_MESSAGE, null);
        return true;
    }
    
}
