/*
 * Hosts the input component of the current LocationProvider. Each provider's component is created
 * once and reused when that provider is chosen again, so entered values survive switching back and
 * forth. Every provider switch, and every property change of a hosted component, is re-fired as
 * PROP_LOCATION so listeners can revalidate.
 */
package com.aldetec.safeMachine;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

import javax.swing.JPanel;

public final class LocationVisualPanel extends JPanel {

  /**
   * Keyed by provider instance, so reuse depends on the providers' equals and hashCode; components
   * are never removed.
   */
  private HashMap<LocationProvider, Component> components;
  private LocationProvider locationProvider;
  private Component locationComponent;
  private JPanel locationPanel;

  /** Creates new form LocationVisualPanel */
  public LocationVisualPanel() {
    initComponents();
    components = new HashMap<LocationProvider, Component>();
  }

  @Override
  public String getName() {
    return "Location";
  }

  public LocationProvider getLocationProvider() {
    return locationProvider;
  }

  public void setLocationProvider(LocationProvider locationProvider) {
    this.locationProvider = locationProvider;
    setProvider();
  }

  public Component getLocationComponent() {
    return locationComponent;
  }

  private void initComponents() {

    locationPanel = new JPanel();

    setLayout(new BorderLayout());

    locationPanel.setLayout(new BorderLayout());
    add(locationPanel, BorderLayout.CENTER);
  }

  private void setProvider() {
    if (components.containsKey(locationProvider)) {
      locationComponent = components.get(locationProvider);
    } else {
      locationComponent = locationProvider.newComponent();
      locationComponent.addPropertyChangeListener(new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent e) {
          firePropertyChange(LocationProvider.PROP_LOCATION, 0, 1);
        }
      });
      components.put(locationProvider, locationComponent);
    }
    // Clearing first matters because BorderLayout.CENTER shows only the last component added
    // there.
    locationPanel.removeAll();
    locationPanel.add(locationComponent, BorderLayout.CENTER);
    locationPanel.repaint();
    // Fired even when a cached component is reused, so validity is rechecked against the newly
    // selected provider.
    firePropertyChange(LocationProvider.PROP_LOCATION, 0, 1);
  }
}
