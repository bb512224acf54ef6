/*
 * Wizard-step controller for the basic settings, linking BasicsVisualPanel to the
 * WizardDescriptor. Its visual panel is built lazily. Each PROP_BASIC change from that panel
 * recomputes validity and notifies the wizard's change listeners, which then query isValid.
 * storeSettings copies the name and object filter into the descriptor only while the step is
 * valid.
 */
package com.aldetec.safeMachine;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.WizardDescriptor;
import org.openide.util.HelpCtx;

public final class BasicsWizardPanel implements WizardDescriptor.Panel<WizardDescriptor> {

    /**
     * The visual component that displays this panel. If you need to access the
     * component from this class, just use getComponent().
     */
    private BasicsVisualPanel component;
    private WizardDescriptor descriptor;
    /**
     * Starts false and changes only when the visual panel reports a change after readSettings, so
     * an untouched step stays invalid.
     */
    private boolean valid;

    // The visual component is created lazily, on first request.
    public BasicsVisualPanel getComponent() {
        if (component == null) {
            component = new BasicsVisualPanel();
            component.addPropertyChangeListener(new PropertyChangeListener() {

                public void propertyChange(PropertyChangeEvent e) {
                    // Events before readSettings are ignored, because checkValidity writes its
                    // message into the descriptor.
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
        // Show no Help button for this panel:
        return HelpCtx.DEFAULT_HELP;
    }

    public boolean isValid() {
        return valid;
    }
    private final Set<ChangeListener> listeners = new HashSet<ChangeListener>(1);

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

    protected final void fireChangeEvent() {
        Iterator<ChangeListener> it;
        synchronized (listeners) {
            // Listeners are copied under the lock and called outside it, so a listener may add or
            // remove listeners during notification without a ConcurrentModificationException.
            it = new HashSet<ChangeListener>(listeners).iterator();
        }
        ChangeEvent ev = new ChangeEvent(this);
        while (it.hasNext()) {
            it.next().stateChanged(ev);
        }
    }

    // The settings object is the WizardDescriptor; information entered by the
    // user is stored with WizardDescriptor.putProperty.
    public void readSettings(WizardDescriptor wizard) {
        this.descriptor = wizard;
    }

    public void storeSettings(WizardDescriptor wizard) {
        if (valid) {
            wizard.putProperty(BasicsVisualPanel.PROP_BASIC_NAME, getComponent().getSafeName());
            wizard.putProperty(BasicsVisualPanel.PROP_BASIC_OBJECT_FILTER, getComponent().getObjectFilter());

        }

    }

    private boolean checkValidity() {
        // A null, empty or whitespace-only name is invalid and shows a hint in the wizard; for
        // example, "  " trims to "" and fails.
        if ((getComponent().getSafeName() == null) || (getComponent().getSafeName().trim().isEmpty())) {
            descriptor.putProperty(WizardDescriptor.PROP_INFO_MESSAGE, "Provide name");
            return false;
        }
        // Clearing the message removes an earlier hint once the name becomes valid.
        descriptor.putProperty(WizardDescriptor.PROP_INFO_MESSAGE, null);
        return true;
    }
}
