package com.aldetec.safeMachine;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.openide.util.Lookup;

/**
 * UI component for a URLLocation: the protocol, the server and the folder on it.
 *
 * @see URLLocation
 */
public class URLLocationComponent extends JPanel {

  private JComboBox protocolComboBox;
  private JTextField hostTextField;
  private JTextField portTextField;
  private JTextField pathTextField;
  private JTextField userTextField;
  private JPasswordField passwordField;

  public URLLocationComponent() {
    initComponents();
    // The registered protocol providers, the highest rank (the smallest number) first.
    ArrayList<URLProtocolProvider> providers = new ArrayList<URLProtocolProvider>(
        Lookup.getDefault().lookupAll(URLProtocolProvider.class));
    Collections.sort(providers, new Comparator<URLProtocolProvider>() {

      public int compare(URLProtocolProvider provider1, URLProtocolProvider provider2) {
        return provider1.getRank() - provider2.getRank();
      }
    });
    protocolComboBox.setModel(new DefaultComboBoxModel(providers.toArray()));
    setDefaultPort();
  }

  public URLLocation getProvidedLocation() {
    try {
      return new URLLocation(getProtocolProvider().getProtocol(), toURI().toString());
    } catch (URISyntaxException e) {
      throw new SafeMachineException(e);
    }
  }

  /**
   * Null when the entries make a location.
   */
  public String getInvalidLocationMessage() {
    if (getProtocolProvider() == null)
      return "No protocol found";
    if (hostTextField.getText().trim().length() == 0)
      return "Provide a host";
    try {
      int port = Integer.parseInt(portTextField.getText().trim());
      if (port < 1 || port > 65535)
        return "Provide a port from 1 to 65535";
    } catch (NumberFormatException e) {
      return "Provide a port from 1 to 65535";
    }
    try {
      toURI();
    } catch (URISyntaxException e) {
      return e.getMessage();
    }
    return null;
  }

  private URLProtocolProvider getProtocolProvider() {
    return (URLProtocolProvider) protocolComboBox.getSelectedItem();
  }

  /**
   * The URL VFS resolves, e.g. "ftp://user:password@host:21/folder"; the user name and password
   * are quoted where they hold characters a URL does not allow there.
   */
  private URI toURI() throws URISyntaxException {
    String userInfo = null;
    String user = userTextField.getText().trim();
    if (user.length() > 0) {
      String password = new String(passwordField.getPassword());
      userInfo = password.length() == 0 ? user : user + ":" + password;
    }
    String path = pathTextField.getText().trim();
    if (!path.startsWith("/"))
      path = "/" + path;
    return new URI(getProtocolProvider().getProtocol().toLowerCase(Locale.ENGLISH), userInfo,
        hostTextField.getText().trim(), Integer.parseInt(portTextField.getText().trim()), path,
        null, null);
  }

  private void setDefaultPort() {
    URLProtocolProvider provider = getProtocolProvider();
    if (provider != null)
      portTextField.setText(String.valueOf(provider.getDefaultPort()));
  }

  private void initComponents() {
    protocolComboBox = new JComboBox();
    hostTextField = new JTextField();
    portTextField = new JTextField(5);
    pathTextField = new JTextField();
    userTextField = new JTextField();
    passwordField = new JPasswordField();
    // Named so that the fields can be found in the component tree.
    protocolComboBox.setName("protocol");
    hostTextField.setName("host");
    portTextField.setName("port");
    pathTextField.setName("path");
    userTextField.setName("user");
    passwordField.setName("password");

    protocolComboBox.addItemListener(new ItemListener() {

      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
          setDefaultPort();
          firePropertyChange(LocationProvider.PROP_LOCATION, 0, 1);
        }
      }
    });
    DocumentListener documentListener = new DocumentListener() {

      public void insertUpdate(DocumentEvent e) {
        firePropertyChange(LocationProvider.PROP_LOCATION, 0, 1);
      }

      public void removeUpdate(DocumentEvent e) {
        firePropertyChange(LocationProvider.PROP_LOCATION, 0, 1);
      }

      public void changedUpdate(DocumentEvent e) {
        firePropertyChange(LocationProvider.PROP_LOCATION, 0, 1);
      }
    };
    hostTextField.getDocument().addDocumentListener(documentListener);
    portTextField.getDocument().addDocumentListener(documentListener);
    pathTextField.getDocument().addDocumentListener(documentListener);
    userTextField.getDocument().addDocumentListener(documentListener);
    passwordField.getDocument().addDocumentListener(documentListener);

    setLayout(new GridBagLayout());
    addRow(0, "Protocol:", protocolComboBox);
    addRow(1, "Host:", hostTextField);
    addRow(2, "Port:", portTextField);
    addRow(3, "Path:", pathTextField);
    addRow(4, "User name:", userTextField);
    addRow(5, "Password:", passwordField);
    // Keeps the rows at the top.
    GridBagConstraints filler = new GridBagConstraints();
    filler.gridy = 6;
    filler.weighty = 1;
    add(new JPanel(), filler);
  }

  private void addRow(int row, String label, JComponent field) {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridy = row;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.insets = new Insets(5, 5, 0, 5);
    add(new JLabel(label), constraints);
    constraints.gridx = 1;
    constraints.weightx = 1;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    add(field, constraints);
  }
}
