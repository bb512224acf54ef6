/*
 * Swing panel that turns a DevPay activation key into a DevPayLocation. Pressing Activate sends
 * the key and the subclass's product token to the license service. It stores the returned access
 * key ID, secret access key and user token, lists the account's buckets, and swaps the activation
 * panel for the bucket panel. In the bucket panel the user either lets a bucket name be generated
 * or picks, creates or deletes a bucket. Each S3 call opens its own client, which carries the
 * product and user tokens as a security header, and shuts it down afterwards. Every user change
 * fires a "location" property change so observers can re-read getInvalidLocationMessage and
 * getProvidedLocation.
 */
package com.aldetec.safeFS.devPay;

import com.amazonaws.Request;
import com.amazonaws.handlers.RequestHandler;
import com.amazonaws.ls.AmazonLS;
import com.amazonaws.ls.AmazonLSConfig;
import com.amazonaws.ls.http.AmazonLSQuery;
import com.amazonaws.ls.model.ActivateDesktopProduct;
import com.amazonaws.ls.model.ActivateDesktopProductResponse;
import com.amazonaws.ls.model.ActivateDesktopProductResult;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.util.TimingInfo;
import com.aldetec.amazonS3.AmazonS3ClientFactory;
import com.aldetec.amazonS3.AmazonS3Location;
import com.aldetec.common.Location;
import com.aldetec.safeFS.SafeUUID;
import com.aldetec.safeMachine.SafeMachineException;

import java.awt.Cursor;
import java.awt.SystemColor;
import java.net.URL;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.commons.vfs2.FileSystemOptions;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.HtmlBrowser;

/**
 * UI component for a DevPayLocation.
 *
 * @see DevPayLocation
 */
public abstract class DevPayLocationComponent extends javax.swing.JPanel {
/**
 * Set only by a successful activate(); while it or the secret is null, setCreateBucket keeps the
 * create button disabled.
 */
private String accessKeyID;
private String secretAccessKey;
/**
 * Read at request time by the handler that createConnection installs, so each client sends the
 * token stored when its request runs.
 */
private String userToken; 
/*****************************************************************************/
/** Creates new form */
public DevPayLocationComponent() {
 // Must run first, because every statement below uses components created there.
 initComponents();
 // Gives the read-only info pane the panel's background so it reads as part of the panel.
 infoEditorPane.setBackground(getBackground());
 activationKeyTextField.getDocument().addDocumentListener(new DocumentListener() {
  public void insertUpdate(DocumentEvent e) {
   setActivate();
   // The old and new values 0 and 1 always differ, so the event is always delivered rather than
   // suppressed as a no-op change.
   firePropertyChange("location", 0, 1);
  }
  public void changedUpdate(DocumentEvent e) {
   setActivate();
   firePropertyChange("location", 0, 1);
  }
  public void removeUpdate(DocumentEvent e) {
   setActivate();
   firePropertyChange("location", 0, 1);
  }
 });
 // The listener reacts only to later edits, so the button state for the initial bundle text is set
 // once here.
 setActivate();
 infoEditorPane.addHyperlinkListener(new HyperlinkListener() {
  public void hyperlinkUpdate(HyperlinkEvent e) {
   if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
    try {
     // Opens a fixed page in the platform browser. Any failure, including a malformed URL, is
     // rethrown unchecked as SafeMachineException.
     HtmlBrowser.URLDisplayer.getDefault().showURL(new URL("http://www.vendor.example/storage"));
    } catch (Exception ex) {
     throw new SafeMachineException(ex);
    }
   }
  }
 });
 // Stays hidden until activation succeeds; getInvalidLocationMessage treats its visibility as the
 // sign that activation has happened.
 bucketPanel.setVisible(false);
 bucketNameTextField.getDocument().addDocumentListener(new DocumentListener() {
  public void insertUpdate(DocumentEvent e) {
   setCreateBucket();
   firePropertyChange("location", 0, 1);
  }
  public void changedUpdate(DocumentEvent e) {
   setCreateBucket();
   firePropertyChange("location", 0, 1);
  }
  public void removeUpdate(DocumentEvent e) {
   setCreateBucket();
   firePropertyChange("location", 0, 1);
  }
 });
 // Sets the initial create-button state; with no credentials yet it is always disabled here.
 setCreateBucket();
}
/*****************************************************************************/
protected abstract DevPayLocation newLocation();
/**
 * Supplied by the subclass; sent both with the activation request and in the security header of
 * every S3 request.
 */
protected abstract String getProductToken();
/*****************************************************************************/
public Location getProvidedLocation() {
 // The subclass decides the concrete location type; this method fills in the stored credentials
 // and tokens, which are null before activation.
 DevPayLocation location = newLocation();
 location.setAccessKeyID(accessKeyID);
 location.setSecretAccessKey(secretAccessKey);
 location.setProductToken(getProductToken());
 location.setUserToken(userToken);
 // With automatic creation, each call yields a new SafeUUID id as the bucket name, and the bucket
 // is only made when the file system manager finds it missing. Otherwise the selected list entry
 // is used, which may be null.
 if (createAutomaticallyBucketCheckBox.isSelected())
  location.setBucketName(new SafeUUID().getId());
 else
  location.setBucketName((String) bucketList.getSelectedValue());
 return location;
}
/*****************************************************************************/
public String getInvalidLocationMessage() {
 // Checks run in order: a blank key comes first, then the bucket choice once activated, then
 // "Activate" for a key that was entered but not yet used. A null result means the location is
 // usable.
 if (activationKeyTextField.getText().trim().length() == 0)
  return "Provide Activation Key";
 if (bucketPanel.isVisible()) {
  // For example, after activation with the checkbox cleared and no row selected, the result is
  // "Select bucket"; selecting a row makes it null.
  if (!createAutomaticallyBucketCheckBox.isSelected() && bucketList.getSelectedValue() == null)
   return "Select bucket";
  else
   return null;
 }
 return "Activate";
}
/*****************************************************************************/
private void initComponents() {
 activationPanel = new javax.swing.JPanel();
 activationKeyLabel = new javax.swing.JLabel();
 activationKeyTextField = new javax.swing.JTextField();
 activateButton = new javax.swing.JButton();
 infoScrollPane = new javax.swing.JScrollPane();
 infoEditorPane = new javax.swing.JEditorPane();
 bucketPanel = new javax.swing.JPanel();
 createAutomaticallyBucketCheckBox = new javax.swing.JCheckBox();
 bucketsLabel = new javax.swing.JLabel();
 bucketScrollPane = new javax.swing.JScrollPane();
 bucketList = new javax.swing.JList();
 bucketNameLabel = new javax.swing.JLabel();
 bucketNameTextField = new javax.swing.JTextField();
 createBucketButton = new javax.swing.JButton();
 deleteBucketButton = new javax.swing.JButton();

 // Each visible text and the info pane's content type and text come from the class's resource
 // bundle, under keys named after the component.
 activationKeyLabel.setText(org.openide.util.NbBundle.getMessage(DevPayLocationComponent.class, "DevPayLocationComponent.activationKeyLabel.text")); // NOI18N

 activationKeyTextField.setText(org.openide.util.NbBundle.getMessage(DevPayLocationComponent.class, "DevPayLocationComponent.activationKeyTextField.text")); // NOI18N

 activateButton.setText(org.openide.util.NbBundle.getMessage(DevPayLocationComponent.class, "DevPayLocationComponent.activateButton.text")); // NOI18N
 activateButton.addActionListener(new java.awt.event.ActionListener() {
  public void actionPerformed(java.awt.event.ActionEvent evt) {
   activateButtonActionPerformed(evt);
  }
 });

 infoScrollPane.setBorder(null);

 infoEditorPane.setContentType(org.openide.util.NbBundle.getMessage(DevPayLocationComponent.class, "DevPayLocationComponent.infoEditorPane.contentType")); // NOI18N
 infoEditorPane.setEditable(false);
 infoEditorPane.setText(org.openide.util.NbBundle.getMessage(DevPayLocationComponent.class, "DevPayLocationComponent.infoEditorPane.text")); // NOI18N
 infoEditorPane.setDisabledTextColor(SystemColor.textText);
 infoScrollPane.setViewportView(infoEditorPane);

 GroupLayout activationPanelLayout = new GroupLayout(activationPanel);
 activationPanel.setLayout(activationPanelLayout);
 activationPanelLayout.setHorizontalGroup(
  activationPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
  .addGroup(GroupLayout.Alignment.TRAILING, activationPanelLayout.createSequentialGroup()
   .addContainerGap()
   .addGroup(activationPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
    .addComponent(infoScrollPane, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 430, Short.MAX_VALUE)
    .addGroup(activationPanelLayout.createSequentialGroup()
     .addComponent(activationKeyLabel)
     .addGap(18, 18, 18)
     .addComponent(activationKeyTextField, GroupLayout.DEFAULT_SIZE, 214, Short.MAX_VALUE)
     .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
     .addComponent(activateButton)))
   .addContainerGap())
 );
 activationPanelLayout.setVerticalGroup(
  activationPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
  .addGroup(activationPanelLayout.createSequentialGroup()
   .addContainerGap()
   .addGroup(activationPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
    .addComponent(activationKeyLabel)
    .addComponent(activationKeyTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
    .addComponent(activateButton))
   .addGap(18, 18, 18)
   .addComponent(infoScrollPane, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
   .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
 );

 createAutomaticallyBucketCheckBox.setText(org.openide.util.NbBundle.getMessage(DevPayLocationComponent.class, "DevPayLocationComponent.createAutomaticallyBucketCheckBox.text")); // NOI18N
 createAutomaticallyBucketCheckBox.addItemListener(new java.awt.event.ItemListener() {
  public void itemStateChanged(java.awt.event.ItemEvent evt) {
   createAutomaticallyBucketCheckBoxItemStateChanged(evt);
  }
 });

 bucketsLabel.setText(org.openide.util.NbBundle.getMessage(DevPayLocationComponent.class, "DevPayLocationComponent.bucketsLabel.text")); // NOI18N

 // Single selection keeps getSelectedValue down to one bucket name for getProvidedLocation and
 // deleteBucket.
 bucketList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
 bucketList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
  public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
   bucketListValueChanged(evt);
  }
 });
 bucketScrollPane.setViewportView(bucketList);

 bucketNameLabel.setText(org.openide.util.NbBundle.getMessage(DevPayLocationComponent.class, "DevPayLocationComponent.bucketNameLabel.text")); // NOI18N

 bucketNameTextField.setText(org.openide.util.NbBundle.getMessage(DevPayLocationComponent.class, "DevPayLocationComponent.bucketNameTextField.text")); // NOI18N

 createBucketButton.setText(org.openide.util.NbBundle.getMessage(DevPayLocationComponent.class, "DevPayLocationComponent.createBucketButton.text")); // NOI18N
 createBucketButton.addActionListener(new java.awt.event.ActionListener() {
  public void actionPerformed(java.awt.event.ActionEvent evt) {
   createBucketButtonActionPerformed(evt);
  }
 });

 deleteBucketButton.setText(org.openide.util.NbBundle.getMessage(DevPayLocationComponent.class, "DevPayLocationComponent.deleteBucketButton.text")); // NOI18N
 deleteBucketButton.addActionListener(new java.awt.event.ActionListener() {
  public void actionPerformed(java.awt.event.ActionEvent evt) {
   deleteBucketButtonActionPerformed(evt);
  }
 });

 GroupLayout bucketPanelLayout = new GroupLayout(bucketPanel);
 bucketPanel.setLayout(bucketPanelLayout);
 bucketPanelLayout.setHorizontalGroup(
  bucketPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
  .addGroup(bucketPanelLayout.createSequentialGroup()
   .addContainerGap()
   .addGroup(bucketPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
    .addComponent(bucketScrollPane, GroupLayout.DEFAULT_SIZE, 430, Short.MAX_VALUE)
    .addComponent(createAutomaticallyBucketCheckBox)
    .addGroup(GroupLayout.Alignment.TRAILING, bucketPanelLayout.createSequentialGroup()
     .addComponent(bucketNameLabel)
     .addGap(18, 18, 18)
     .addComponent(bucketNameTextField, GroupLayout.DEFAULT_SIZE, 49, Short.MAX_VALUE)
     .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
     .addComponent(createBucketButton)
     .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
     .addComponent(deleteBucketButton))
    .addComponent(bucketsLabel))
   .addContainerGap())
 );
 bucketPanelLayout.setVerticalGroup(
  bucketPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
  .addGroup(GroupLayout.Alignment.TRAILING, bucketPanelLayout.createSequentialGroup()
   .addContainerGap()
   .addComponent(createAutomaticallyBucketCheckBox)
   .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
   .addComponent(bucketsLabel)
   .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
   .addComponent(bucketScrollPane, GroupLayout.DEFAULT_SIZE, 23, Short.MAX_VALUE)
   .addGap(18, 18, 18)
   .addGroup(bucketPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
    .addComponent(deleteBucketButton)
    .addComponent(createBucketButton)
    .addComponent(bucketNameTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
    .addComponent(bucketNameLabel))
   .addContainerGap())
 );

 // The activation panel stays at its preferred height on top, and the bucket panel takes the
 // remaining vertical space.
 GroupLayout layout = new GroupLayout(this);
 this.setLayout(layout);
 layout.setHorizontalGroup(
  layout.createParallelGroup(GroupLayout.Alignment.LEADING)
  .addComponent(activationPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
  .addComponent(bucketPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
 );
 layout.setVerticalGroup(
  layout.createParallelGroup(GroupLayout.Alignment.LEADING)
  .addGroup(layout.createSequentialGroup()
   .addComponent(activationPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
   .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
   .addComponent(bucketPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
 );
}
/*****************************************************************************/
private void createBucketButtonActionPerformed(java.awt.event.ActionEvent evt) {
 // Each UI handler performs its action first and then fires the change, so observers see the state
 // that results from it.
 createBucket();
 firePropertyChange("location", 0, 1);
}
/*****************************************************************************/
private void deleteBucketButtonActionPerformed(java.awt.event.ActionEvent evt) {
 deleteBucket();
 firePropertyChange("location", 0, 1);
}
/*****************************************************************************/
private void bucketListValueChanged(
    javax.swing.event.ListSelectionEvent evt) {
 setBucket();
 firePropertyChange("location", 0, 1);
}
/*****************************************************************************/
private void activateButtonActionPerformed(java.awt.event.ActionEvent evt) {
 activate();
 firePropertyChange("location", 0, 1);
}
/*****************************************************************************/
private void createAutomaticallyBucketCheckBoxItemStateChanged(
    java.awt.event.ItemEvent evt) {
 setCreateAutomaticallyBucket();
 firePropertyChange("location", 0, 1);
}
/*****************************************************************************/
private void setActivate() {
 // Whitespace-only keys count as empty, matching the check in getInvalidLocationMessage.
 if (activationKeyTextField.getText().trim().length() == 0)
  activateButton.setEnabled(false);
 else
  activateButton.setEnabled(true);
}
/*****************************************************************************/
private void activate() {
 // Wait cursor for the network calls; the finally restores the default whether activation succeeds
 // or fails.
 setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
 try {
  AmazonLSConfig config = new AmazonLSConfig();
  config.setServiceURL("https://ls.amazonaws.com");
  AmazonLS service = new AmazonLSQuery("dummy", "dummy", config);
  ActivateDesktopProduct action = new ActivateDesktopProduct();
  // The entered key is sent untrimmed, together with this product's token.
  ActivateDesktopProductResponse response =
      service.activateDesktopProduct(action.
        withActivationKey(activationKeyTextField.getText()).
        withProductToken(getProductToken()));
  ActivateDesktopProductResult activateDesktopProductResult =
      response.getActivateDesktopProductResult();
  // These three values become the credentials and user token for every later S3 call made by this
  // component and for the location it provides.
  accessKeyID = activateDesktopProductResult.getAWSAccessKeyId();
  secretAccessKey = activateDesktopProductResult.getSecretAccessKey();
  userToken = activateDesktopProductResult.getUserToken();
  // If listing fails, the exception is caught below; the credentials stay stored, but the
  // activation panel remains visible.
  listBuckets();
  // With no buckets, automatic creation is turned on. Otherwise the first bucket is preselected,
  // for example with buckets [a, b] the list selects "a".
  if (bucketList.getModel().getSize() == 0) {
   createAutomaticallyBucketCheckBox.setSelected(true);
  } else { 
   createAutomaticallyBucketCheckBox.setSelected(false);
   bucketList.setSelectedIndex(0);
  }
  // Swapping panels makes getInvalidLocationMessage move from "Activate" to the bucket checks.
  activationPanel.setVisible(false);
  bucketPanel.setVisible(true);
  createAutomaticallyBucketCheckBox.requestFocus();
 } catch (Exception e) {
  // Any failure, such as a rejected key or a network error, is shown as an error dialog with the
  // exception's message.
  NotifyDescriptor d = new NotifyDescriptor.Message(e.getMessage(), NotifyDescriptor.ERROR_MESSAGE);
  DialogDisplayer.getDefault().notify(d);
 } finally {
  setCursor(Cursor.getDefaultCursor());
 }
}
/*****************************************************************************/
private void setCreateAutomaticallyBucket() {
 // Automatic mode disables every manual bucket control. Clearing the name field also runs the
 // field's listener, which keeps the create button off.
 if (createAutomaticallyBucketCheckBox.isSelected()) {
  bucketList.setEnabled(false);
  bucketNameTextField.setText("");
  bucketNameTextField.setEnabled(false);
  createBucketButton.setEnabled(false);
  deleteBucketButton.setEnabled(false);
 } else {
  bucketList.setEnabled(true);
  bucketNameTextField.setEnabled(true);
  // Leaving automatic mode re-derives both buttons from the credentials, the name field and the
  // current selection instead of just enabling them.
  setCreateBucket();
  setBucket();
 }
}
/*****************************************************************************/
private void setCreateBucket() {
 // Creating a bucket needs stored credentials and a non-blank name, for example "  " leaves the
 // button disabled.
 if (accessKeyID == null || secretAccessKey == null)
  createBucketButton.setEnabled(false);
 else {
  if (bucketNameTextField.getText().trim().length() > 0)
   createBucketButton.setEnabled(true);
  else
   createBucketButton.setEnabled(false);
 }
}
/*****************************************************************************/
private void setBucket() {
 // Delete is enabled only while a bucket row is selected.
 if (bucketList.getSelectedValue() == null)
  deleteBucketButton.setEnabled(false);
 else
  deleteBucketButton.setEnabled(true);
}
/*****************************************************************************/
private void listBuckets() {
 // Opens its own client and shuts it down in the finally; listing errors propagate to the caller,
 // which shows them.
 setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
 AmazonS3Client s3 = null;
 try {
  s3 = createConnection();
  DefaultListModel model = new DefaultListModel();
  for (Bucket bucket : s3.listBuckets()) 
   model.addElement(bucket.getName());
  // Replacing the model drops any previous selection, so callers reselect afterwards if needed.
  bucketList.setModel(model);
 } finally {
  if (s3 != null)
   s3.shutdown();
  setCursor(Cursor.getDefaultCursor());
 }
}
/*****************************************************************************/
private void createBucket() {
 setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
 AmazonS3Client s3 = null;
 try {
  s3 = createConnection();
  // Uses the field text as typed; a failure such as an invalid or taken name is shown as an error
  // dialog below.
  s3.createBucket(bucketNameTextField.getText());
  listBuckets();
  // Selects and scrolls to the new bucket in the refreshed list. Clearing the field afterwards
  // disables the create button through the field's listener.
  bucketList.setSelectedValue(bucketNameTextField.getText(), true);
  bucketNameTextField.setText("");
 } catch (RuntimeException e) {
  NotifyDescriptor d = new NotifyDescriptor.Message(e.getMessage(), NotifyDescriptor.ERROR_MESSAGE);
  DialogDisplayer.getDefault().notify(d);
 } finally {
  if (s3 != null)
   s3.shutdown();
  setCursor(Cursor.getDefaultCursor());
 }
}
/*****************************************************************************/
private void deleteBucket() {
 // The first confirmation covers deleting the bucket; nothing is contacted if it is cancelled.
 NotifyDescriptor d = new NotifyDescriptor.Confirmation("Are you sure you want to delete this Bucket?", "Delete Bucket", NotifyDescriptor.OK_CANCEL_OPTION);
 if (DialogDisplayer.getDefault().notify(d) == NotifyDescriptor.OK_OPTION) {
  setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  AmazonS3Client s3 = null;
  try {
   String bucketName = (String) bucketList.getSelectedValue();
   s3 = createConnection();
   // Only the first page of object summaries is fetched here; further pages are followed in the
   // loop below.
   ObjectListing ol = s3.listObjects(bucketName);
   if (ol.getObjectSummaries().size() > 0) {
    d = new NotifyDescriptor.Confirmation("This Bucket is not empty. Do you want to delete the content of this bucket?", "Delete Bucket", NotifyDescriptor.OK_CANCEL_OPTION);
    // Returning here still runs the finally, so the client is shut down and the cursor restored.
    if (DialogDisplayer.getDefault().notify(d) != NotifyDescriptor.OK_OPTION)
     return;
    for (S3ObjectSummary os : ol.getObjectSummaries())
     deleteObject(s3, bucketName, os);
    // Continues while the listing reports more keys, deleting each page as it arrives, so all
    // listed objects are removed before the bucket.
    while (ol.isTruncated()) {
     ol = s3.listNextBatchOfObjects(ol);
     for (S3ObjectSummary os : ol.getObjectSummaries())
      deleteObject(s3, bucketName, os);     
    }
   } 
   s3.deleteBucket(bucketName);
   // Refreshing the list clears the selection, which disables the delete button.
   listBuckets();
  } catch (RuntimeException e) {
   d = new NotifyDescriptor.Message(e.getMessage(), NotifyDescriptor.ERROR_MESSAGE);
   DialogDisplayer.getDefault().notify(d);
  } finally {
   if (s3 != null)
    s3.shutdown();
   setCursor(Cursor.getDefaultCursor());
  }
 }
}
/*****************************************************************************/
private void deleteObject(
    AmazonS3Client s3, String bucketName, S3ObjectSummary os) {
 // Deletes one object per request, by its key.
 s3.deleteObject(bucketName, os.getKey());
}
/*****************************************************************************/
private AmazonS3Client createConnection() {
 // Uses the default options of a new AmazonS3Location together with the credentials stored by
 // activate. The caller owns the returned client and shuts it down.
 AmazonS3Client s3 = AmazonS3ClientFactory.createConnection(
     accessKeyID, secretAccessKey, (FileSystemOptions) new AmazonS3Location().getOptions());
 s3.addRequestHandler(new RequestHandler() {
  public void beforeRequest(Request<?> request) {
   // Same header format as the file system manager: product token, comma, user token.
   request.addHeader(
       "x-amz-security-token", getProductToken() + "," + userToken);
  }
  public void afterResponse(Request<?> request, Object o, TimingInfo info) {
  }
  public void afterError(Request<?> request, Exception e) {
  }
 });
 return s3;
}
/*****************************************************************************/
private javax.swing.JButton activateButton;
private javax.swing.JLabel activationKeyLabel;
/**
 * Its trimmed text decides whether Activate is enabled and whether the location is reported as
 * missing a key.
 */
private javax.swing.JTextField activationKeyTextField;
private javax.swing.JPanel activationPanel;
/**
 * Holds bucket names as Strings, filled by listBuckets.
 */
private javax.swing.JList bucketList;
private javax.swing.JLabel bucketNameLabel;
private javax.swing.JTextField bucketNameTextField;
private javax.swing.JPanel bucketPanel;
private javax.swing.JScrollPane bucketScrollPane;
private javax.swing.JLabel bucketsLabel;
/**
 * When selected, the provided location gets a generated bucket name instead of the list selection.
 */
private javax.swing.JCheckBox createAutomaticallyBucketCheckBox;
private javax.swing.JButton createBucketButton;
private javax.swing.JButton deleteBucketButton;
private javax.swing.JEditorPane infoEditorPane;
private javax.swing.JScrollPane infoScrollPane;
/*****************************************************************************/
}
