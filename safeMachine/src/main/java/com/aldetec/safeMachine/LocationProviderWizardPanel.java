/*
 * Wraps LocationProviderVisualPanel as a wizard step. The visual panel is created lazily, and each
 * of its PROP_PROVIDER events recomputes validity, sets or clears the info message and notifies
 * change listeners. readSettings must run first, because events are ignored until a descriptor is
 * known. storeSettings copies the selected provider into the descriptor only while the step is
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

/**
 * Wizard step choosing the location provider. The chosen provider is stored under PROP_PROVIDER,
 * where the location step reads it.
 */
public class LocationProviderWizardPanel implements WizardDescriptor.Panel<WizardDescriptor> {

  /**
   * Copied before notifying in fireChangeEvent, so a listener may add or remove listeners during
   * its callback without a ConcurrentModificationException.
   */
  private final Set<ChangeListener> listeners = new HashSet<ChangeListener>(1);
  private LocationProviderVisualPanel component;
  private WizardDescriptor descriptor;
  /**
   * Cached result of the last checkValidity; false until the first selection event, so the wizard
   * cannot advance before a provider is picked.
   */
  private boolean valid;
  private int providerType;

  public LocationProviderWizardPanel(int providerType) {
    this.providerType = providerType;
  }

  // WizardDescriptor.Panel methods

  public LocationProviderVisualPanel getComponent() {
    if (component == null) {
      component = new LocationProviderVisualPanel(providerType);
      component.addPropertyChangeListener(new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent e) {
          // checkValidity writes messages into the descriptor, so selection events arriving before
          // readSettings are skipped.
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
      // The copy is made under the lock and the listeners are notified outside it, so a slow
      // listener does not block add or remove calls.
      it = new HashSet<ChangeListener>(listeners).iterator();
    }
    ChangeEvent ev = new ChangeEvent(this);
    while (it.hasNext()) {
      it.next().stateChanged(ev);
    }
  }

  public void readSettings(WizardDescriptor descriptor) {
    this.descriptor = descriptor;
  }

  public void storeSettings(WizardDescriptor descriptor) {
    // While invalid nothing is written, so any earlier PROP_PROVIDER value in the descriptor stays
    // unchanged.
    if (valid) {
      descriptor.putProperty(LocationProviderVisualPanel.PROP_PROVIDER, getComponent()
          .getLocationProvider());
    }
  }

  // Helper methods

  private boolean checkValidity() {
    if (getComponent().getLocationProvider() == null) {
      descriptor.putProperty(WizardDescriptor.PROP_INFO_MESSAGE, "Select a provider");
      return false;
    }
    descriptor.putProperty(WizardDescriptor.PROP_INFO_MESSAGE, null);
    return true;
  }
}
