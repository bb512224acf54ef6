package com.aldetec.safeMachine;

import com.aldetec.common.LocalLocation;
import com.aldetec.common.Location;
import com.aldetec.safeFS.SafeFileSystemManager;
import com.aldetec.safeFS.generic.GenericFileSystemManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Offers a folder of the local file system as the location of a safe or a place.
 */
public class LocalLocationProvider implements TypableLocationProvider {

  /**
   * One manager instance serves every local location this provider hands out.
   */
  private SafeFileSystemManager safeFileSystemManager = new GenericFileSystemManager();

  public String getProviderName() {
    return "Local Folder";
  }

  public int getProviderType() {
    return TYPE_ALL;
  }

  public Component newComponent() {
    return new LocalLocationComponent();
  }

  public Location getLocation(Component component) {
    // The component must be one made by newComponent, or the cast fails. The path is trimmed, so
    // surrounding spaces are dropped.
    return new LocalLocation(((LocalLocationComponent) component).getPath());
  }

  public String getInvalidLocationMessage(Component component) {
    // Only an empty or all-blank path is rejected; whether the folder exists is not checked here.
    // Null means valid.
    if (((LocalLocationComponent) component).getPath().length() == 0) {
      return "Type or choose a folder.";
    }
    return null;
  }

  public SafeFileSystemManager getSafeFileSystemManager(Location location) {
    if (location instanceof LocalLocation) {
      // Locations of any other kind are not handled by this provider and get null.
      return safeFileSystemManager;
    }
    return null;
  }

  public int getRank() {
    return RANK_HIGH;
  }

  public ImageIcon getIcon() {
    return null;
  }

  @Override
  public String toString() {
    return getProviderName();
  }

  /**
   * A folder path, typed or chosen; each change is fired as a location change.
   */
  private static class LocalLocationComponent extends JPanel {

    private JTextField pathTextField = new JTextField();

    public LocalLocationComponent() {
      setLayout(new BorderLayout());
      JPanel row = new JPanel(new BorderLayout(5, 0));
      add(row, BorderLayout.NORTH);
      row.add(new JLabel("Folder:"), BorderLayout.WEST);
      row.add(pathTextField, BorderLayout.CENTER);
      JButton browseButton = new JButton("Browse...");
      row.add(browseButton, BorderLayout.EAST);
      browseButton.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent e) {
          JFileChooser chooser = new JFileChooser(pathTextField.getText());
          chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
          if (chooser.showOpenDialog(LocalLocationComponent.this) == JFileChooser.APPROVE_OPTION) {
            // Setting the text goes through the document listener, so a chosen folder also fires a
            // location change, possibly as a removal followed by an insertion.
            pathTextField.setText(chooser.getSelectedFile().getPath());
          }
        }
      });
      pathTextField.getDocument().addDocumentListener(new DocumentListener() {

        public void insertUpdate(DocumentEvent e) {
          // The old and new values differ so the event is always delivered; listeners re-read the
          // path.
          firePropertyChange(PROP_LOCATION, 0, 1);
        }

        public void removeUpdate(DocumentEvent e) {
          firePropertyChange(PROP_LOCATION, 0, 1);
        }

        public void changedUpdate(DocumentEvent e) {
          firePropertyChange(PROP_LOCATION, 0, 1);
        }
      });
    }

    public String getPath() {
      return pathTextField.getText().trim();
    }
  }
}
