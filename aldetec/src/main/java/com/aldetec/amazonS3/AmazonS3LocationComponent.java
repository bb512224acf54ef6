/*
 * Swing panel that collects the three settings of an AmazonS3Location in a grid of labels and
 * fields. The constructor lays out one row per field, then a filler row that stretches. Any edit
 * in a field fires a "location" property change, so an observer can call getInvalidLocationMessage
 * again. That method reports the first blank field, and getProvidedLocation builds a new location
 * from the trimmed text.
 */
package com.aldetec.amazonS3;

import com.aldetec.common.Location;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.openide.util.NbBundle;

/**
 * UI component for an AmazonS3Location: access key ID, secret access key and bucket name.
 */
public class AmazonS3LocationComponent extends javax.swing.JPanel
{
	private JTextField accessKeyIDTextField = new JTextField();
	private JPasswordField secretAccessKeyField = new JPasswordField();
	private JTextField bucketNameTextField = new JTextField();

	public AmazonS3LocationComponent()
	{
		// Rows sit at gridy 0 to 2, and the empty label at row 3 takes all extra height through
		// weighty 1, which keeps the fields at the top.
		setLayout(new GridBagLayout());
		addField(0, "AmazonS3LocationComponent.accessKeyIDLabel.text", accessKeyIDTextField);
		addField(1, "AmazonS3LocationComponent.secretAccessKeyLabel.text", secretAccessKeyField);
		addField(2, "AmazonS3LocationComponent.bucketNameLabel.text", bucketNameTextField);
		GridBagConstraints filler = new GridBagConstraints();
		filler.gridy = 3;
		filler.weighty = 1;
		add(new JLabel(), filler);
	}

	public Location getProvidedLocation()
	{
		AmazonS3Location location = new AmazonS3Location();
		location.setAccessKeyID(accessKeyIDTextField.getText().trim());
		// Values are trimmed but not checked here, so blank fields come back as empty strings.
		location.setSecretAccessKey(new String(secretAccessKeyField.getPassword()).trim());
		location.setBucketName(bucketNameTextField.getText().trim());
		return location;
	}

	/**
	 * Null when every field is filled.
	 */
	public String getInvalidLocationMessage()
	{
		// Checks run in field order, so with all three fields blank the access key message is
		// returned. Whitespace alone counts as blank.
		if (accessKeyIDTextField.getText().trim().length() == 0)
			return "Provide Access Key ID";
		if (new String(secretAccessKeyField.getPassword()).trim().length() == 0)
			return "Provide Secret Access Key";
		if (bucketNameTextField.getText().trim().length() == 0)
			return "Provide Bucket Name";
		return null;
	}

	private void addField(int row, String labelKey, JTextComponent field)
	{
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = row;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(6, 6, 0, 6);
		// GridBagLayout copies the constraints on add, so c can be changed for the field after the
		// label is added.
		add(new JLabel(NbBundle.getMessage(AmazonS3LocationComponent.class, labelKey)), c);
		c.gridx = 1;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(field, c);
		// Every edit may change validity, so listeners are told the location may have changed.
		field.getDocument().addDocumentListener(new DocumentListener()
		{
			// Old and new values always differ, so PropertyChangeSupport never drops the event as
			// a no-op.
			public void insertUpdate(DocumentEvent e) { firePropertyChange("location", 0, 1); }
			public void removeUpdate(DocumentEvent e) { firePropertyChange("location", 0, 1); }
			public void changedUpdate(DocumentEvent e) { firePropertyChange("location", 0, 1); }
		});
	}
}
