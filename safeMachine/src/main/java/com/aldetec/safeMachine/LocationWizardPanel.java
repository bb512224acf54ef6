/*
 * Wraps LocationVisualPanel as a wizard step. readSettings records the descriptor, then installs
 * the provider stored under PROP_PROVIDER, which fires PROP_LOCATION and so triggers the first
 * validity check. Validity follows the provider's getInvalidLocationMessage, with the message
 * shown as an info message. storeSettings writes the provider's Location under PROP_LOCATION only
 * while the step is valid.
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

/**
 * Wizard step after the provider choice. It shows the input component of the provider chosen in the
 * previous step and stores the resulting Location.
 */
public final class LocationWizardPanel implements WizardDescriptor.Panel<WizardDescriptor> {

  private final Set<ChangeListener> listeners = new HashSet<ChangeListener>(1);
  private LocationVisualPanel component;
  private WizardDescriptor descriptor;
  private boolean valid;

  // WizardDescriptor.Panel methods

  public LocationVisualPanel getComponent() {
    if (component == null) {
      component = new LocationVisualPanel();
      component.addPropertyChangeListener(new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent e) {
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

  public void readSettings(WizardDescriptor descriptor) {
    // Must precede setLocationProvider: the property change it fires is ignored while descriptor
    // is null, so this order makes the initial validity check run.
    this.descriptor = descriptor;
    getComponent().setLocationProvider(
        (LocationProvider) descriptor.getProperty(LocationProviderVisualPanel.PROP_PROVIDER));
  }

  public void storeSettings(WizardDescriptor descriptor) {
    if (valid) {
      // getLocation is called only after the provider reported no invalid-location message for
      // this same component.
      descriptor.putProperty(LocationProvider.PROP_LOCATION, getComponent().getLocationProvider()
          .getLocation(getComponent().getLocationComponent()));
    }
  }

  // Helper methods

  private boolean checkValidity() {
    LocationProvider provider = getComponent().getLocationProvider();
    if (provider == null) {
      // A missing provider is reported as an error message, while location problems below go out
      // as info messages.
      descriptor.putProperty(WizardDescriptor.PROP_ERROR_MESSAGE, "No provider found");
      return false;
    }
    String message = provider.getInvalidLocationMessage(getComponent().getLocationComponent());
    // A null message means the location is acceptable; clearing the info message removes any
    // earlier complaint.
    if (message == null) {
      descriptor.putProperty(WizardDescriptor.PROP_INFO_MESSAGE, null);
      return true;
    } else {
      descriptor.putProperty(WizardDescriptor.PROP_INFO_MESSAGE, message);
      return false;
    }
  }
}
