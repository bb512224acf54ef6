/*
 * Exposes one Revision record's content and properties. Content lives at the S3 key made of the
 * owning file's node path plus the timestamp: reads stream the S3 object, and writes go through
 * AmazonS3OutputStream with a temporary file. Property edits change the record's list in place and
 * are persisted by the file's saveNode, unless bulk mode defers them. setFile must have been
 * called before streams or saves are used, and equality follows the wrapped record.
 */
package com.aldetec.safeFS.amazonS3;

import com.aldetec.amazonS3.AmazonS3OutputStream;
import com.aldetec.safeFS.SFSFileRevision;
import com.aldetec.safeFS.SFSProperty;
import com.aldetec.safeFS.SafeException;
import com.aldetec.safeFS.SafeSerializer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class AmazonS3FileRevision implements SFSFileRevision {

    private Revision revision;
    private AmazonS3File file;
    /**
     * While true, property edits only mark propertyUpdated instead of saving.
     */
    private boolean propertyBulkEnabled;
    private boolean propertyUpdated;

    public AmazonS3FileRevision(Revision revision) {
        this.revision = revision;
    }

    public Revision getRevision() {
        return revision;
    }

    /**
     * getTimestamp reads from the record, so replacing it also replaces the timestamp.
     */
    public void resetRevision(Revision revision) {
        this.revision = revision;
    }

    @Override
    public AmazonS3File getFile() {
        return file;
    }

    public void setFile(AmazonS3File file) {
        this.file = file;
    }

    @Override
    public long getTimestamp() {
        return revision.getTimestamp();
    }

    @Override
    public InputStream getInputStream() {
        try {
            return file.getFileSystem().getS3().getObject(file.getFileSystem().getBucketName(), file.getNodePath() + revision.getTimestamp()).getObjectContent();
        } catch (Exception e) {
            throw new SafeException(e);
        }
    }

    @Override
    public OutputStream getOutputStream() {
        try {
            // The temporary file is handed to AmazonS3OutputStream together with the same key that
            // getInputStream reads, and it is marked for deletion on JVM exit.
            File tempFile = File.createTempFile(AmazonS3AbstractObject.TMP_FILE_ROOT, null);
            tempFile.deleteOnExit();
            return new AmazonS3OutputStream(file.getFileSystem().getS3(), file.getFileSystem().getBucketName(), file.getNodePath() + revision.getTimestamp(),
                    tempFile);
        } catch (Exception e) {
            throw new SafeException(e);
        }
    }

    @Override
    public SFSProperty getProperty(Object key) {
        // Linear match with equals on the property id; null when absent.
        for (AmazonS3Property p : revision.getProperties()) {
            if (p.getId().equals(key))
                return p;
        }
        return null;
    }

    @Override
    public SFSProperty[] getProperties() {
        return revision.getProperties().toArray(new SFSProperty[revision.getProperties().size()]);
    }

    @Override
    public void setPropertyBulkEnabled(boolean enabled) {
        // Leaving bulk mode saves once, and only if something changed. For example, enabling it,
        // setting three properties and disabling it gives a single saveNode.
        if (!enabled && propertyBulkEnabled && propertyUpdated) {
            propertyBulkEnabled = false;
            saveProperties();
            propertyUpdated = false;
        } else {
            propertyBulkEnabled = enabled;
        }
    }

    @Override
    public void setProperty(Object key, Object value) {
        // Key and value are converted to bytes and back through SafeSerializer, and the results
        // are stored instead of the caller's objects.
        key = SafeSerializer.getDefault().transformToObject(SafeSerializer.getDefault().transformToByteArray(key));
        value = SafeSerializer.getDefault().transformToObject(SafeSerializer.getDefault().transformToByteArray(value));
        boolean propertyFound = false;
        for (AmazonS3Property p : revision.getProperties()) {
            if (p.getId().equals(key)) {
                p.setValue(value);
                propertyFound = true;
                break;
            }
        }
        // An unknown key is appended, and a known key has its value replaced; both paths save.
        if (!propertyFound)
            revision.getProperties().add(new AmazonS3Property(key, value));
        saveProperties();
    }

    @Override
    public void removeProperty(Object key) {
        for (AmazonS3Property p : revision.getProperties()) {
            if (p.getId().equals(key)) {
                // The loop breaks right after removing, so iteration does not continue over the
                // changed list.
                revision.getProperties().remove(p);
                saveProperties();
                break;
            }
        }
    }

    private void saveProperties() {
        if (propertyBulkEnabled)
            propertyUpdated = true;
        else
            file.saveNode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AmazonS3FileRevision other = (AmazonS3FileRevision) obj;
        // Equal when both wrap the same record or equal records, so two wrappers of one record
        // match in contains and remove.
        if (this.revision != other.revision && (this.revision == null || !this.revision.equals(other.revision))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Built only from the record, in line with equals.
        hash = 53 * hash + (this.revision != null ? this.revision.hashCode() : 0);
        return hash;
    }
}
