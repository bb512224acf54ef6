/*
 * Shows the LocationProviders from the default Lookup as a single-selection list of names and
 * icons, filtered by provider type and sorted by rank, then name. The filtered, sorted list is
 * built once, when the panel is constructed. Each selection change fires a PROP_PROVIDER property
 * change, and listeners then call getLocationProvider to read the current choice, which is null
 * while nothing is selected.
 */
package com.aldetec.safeMachine;

import com.aldetec.common.ImageUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.AbstractListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.openide.util.Lookup;

public class LocationProviderVisualPanel extends JPanel {

  public static final String PROP_PROVIDER = "provider";

  private int providerType;

  /**
   * Providers implementing TypableLocationProvider are listed only if their type is TYPE_ALL or
   * equals this value. All other providers are always listed.
   */
  public LocationProviderVisualPanel(int providerType) {
    initComponents();
    // Must be assigned before the model is built on the next line, because the model's constructor
    // reads it to filter providers.
    this.providerType = providerType;
    list.setModel(new LocationProviderListModel());
    list.setCellRenderer(new LocationProviderCellRenderer());
  }

  @Override
  public String getName() {
    return "Provider";
  }

  public LocationProvider getLocationProvider() {
    // The cast holds because the model holds only LocationProvider objects; null comes back while
    // no row is selected.
    return (LocationProvider) list.getSelectedValue();
  }

  private void initComponents() {

    scrollPane1 = new JScrollPane();
    list = new JList();

    setLayout(new BorderLayout(5, 5));

    // Single selection keeps getSelectedValue unambiguous, so exactly one provider or none is ever
    // reported.
    list.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
    list.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent evt) {
        listValueChanged(evt);
      }
    });

    scrollPane1.setViewportView(list);

    add(scrollPane1, BorderLayout.CENTER);
  }

  private void listValueChanged(ListSelectionEvent evt) {
    setProvider();
  }

  private void setProvider() {
    // The old and new values differ (0 and 1) so PropertyChangeSupport does not drop the event as
    // unchanged; listeners ignore these values and query the selection themselves.
    firePropertyChange(PROP_PROVIDER, 0, 1);
  }

  private class LocationProviderListModel extends AbstractListModel {

    /**
     * Snapshot taken in the constructor; providers added to the Lookup later are not shown, and
     * the list never fires content-change events.
     */
    private ArrayList<LocationProvider> providers;

    public LocationProviderListModel() {
      ArrayList<LocationProvider> allProviders = new ArrayList<LocationProvider>(
          Lookup.getDefault().lookupAll(LocationProvider.class));
      providers = new ArrayList<LocationProvider>();
      for (LocationProvider provider : allProviders) {
        if (provider instanceof TypableLocationProvider) {
          TypableLocationProvider typableProvider = (TypableLocationProvider) provider;
          // TYPE_ALL providers are offered for every panel type
          if (typableProvider.getProviderType() == TypableLocationProvider.TYPE_ALL
              || typableProvider.getProviderType() == providerType) {
            providers.add(provider);
          }
        } else {
          providers.add(provider);
        }
      }
      // Sorting happens once, after filtering, so list indices stay stable for getElementAt.
      Collections.sort(providers, new Comparator<LocationProvider>() {

        public int compare(LocationProvider provider1, LocationProvider provider2) {
          // Keys are compared as text built from rank and name, e.g. RANK_HIGH with "Local" gives
          // "1Local", which sorts before RANK_MEDIUM with "Archive" ("2Archive"); equal ranks fall
          // back to alphabetical name order.
          return (provider1.getRank() + provider1.getProviderName()).compareTo(provider2.getRank()
              + provider2.getProviderName());
        }
      });
    }

    public int getSize() {
      return providers.size();
    }

    public Object getElementAt(int index) {
      return providers.get(index);
    }
  }

  private static class LocationProviderCellRenderer extends JPanel implements ListCellRenderer {

    /**
     * Loaded once and shared by all cells, shown for any provider whose getIcon returns null.
     */
    private static final ImageIcon defaultIcon = ImageUtil.createImageIcon(
        LocationProviderCellRenderer.class, "images/DefaultLocation.png");

    private JLabel label;

    public LocationProviderCellRenderer() {
      setLayout(new BorderLayout());
      label = new JLabel();
      add(label, BorderLayout.CENTER);
    }

    public Component getListCellRendererComponent(JList list, Object value, int index,
        boolean isSelected, boolean cellHasFocus) {

      // Every value comes from LocationProviderListModel, so the cast holds.
      LocationProvider provider = (LocationProvider) value;

      label.setText(provider.getProviderName());
      if (provider.getIcon() == null) {
        label.setIcon(defaultIcon);
      } else {
        label.setIcon(provider.getIcon());
      }

      // Colours are copied from the list so the selected row follows the look and feel's selection
      // highlight.
      if (isSelected) {
        label.setBackground(list.getSelectionBackground());
        label.setForeground(list.getSelectionForeground());
      } else {
        label.setBackground(list.getBackground());
        label.setForeground(list.getForeground());
      }
      label.setEnabled(list.isEnabled());
      label.setFont(list.getFont());
      // A JLabel is not opaque by default and would not paint the background colour set above
      // without this.
      label.setOpaque(true);

      // One panel instance is reconfigured and returned for every row; the list paints it once per
      // cell, so no state may be kept between calls.
      return this;
    }
  }

  // Variables declaration - do not modify
  private javax.swing.JList list;
  private javax.swing.JScrollPane scrollPane1;
  // End of variables declaration
}
