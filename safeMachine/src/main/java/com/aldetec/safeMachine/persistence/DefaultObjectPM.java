/*
 * Stores and loads named objects as encrypted, serialized files in a "SafeMachine/" folder under
 * the NetBeans configuration root, one file per name. A single encryption factory, built in the
 * constructor, serves every read and write. An empty file means no object is stored, and IO
 * failures surface as unchecked PersistenceException.
 */
package com.aldetec.safeMachine.persistence;

import com.aldetec.safeFS.SafeEncryptionFactory;
import com.aldetec.safeFS.SafeSerializer;
import com.aldetec.safeMachine.persistence.encryption.PBEWithMD5AndDES;
import com.aldetec.util.Base64;

import java.io.IOException;

import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;

public class DefaultObjectPM extends ObjectPersistenceManager {

    private static final String SAFE_MACHINE_ROOT = "SafeMachine/";

    private SafeEncryptionFactory encryptionFactory;

    public DefaultObjectPM() {
        PBEWithMD5AndDES et = new PBEWithMD5AndDES();
        try {
            // Builds the single factory from default PBE parameters and a password decoded from a
            // constant. An IO failure here aborts construction.
            encryptionFactory = et.getEncryptionFactory(et.generateParameters(true), new String(Base64.decode("OTlmNmYwNTEtNGMyZS00MjI2LWE5NjUtNzcxNWVmNTRjYjk1")));
        } catch (IOException ie) {
            throw new PersistenceException(ie);
        }
    }

    public Object loadObject(String name) {
        try {
            // createData also creates the file when it is absent. A first load therefore finds a
            // zero-size file and returns null instead of failing.
            FileObject fileObject = FileUtil.createData(FileUtil.getConfigRoot(), SAFE_MACHINE_ROOT + name);
            if (fileObject.getSize() == 0) {
                return null;
            } else {
                return SafeSerializer.loadObject(fileObject.getInputStream(), encryptionFactory, false);
            }
        } catch (IOException ie) {
            throw new PersistenceException(ie);
        }
    }

    public void saveObject(Object object, String name) {
        try {
            FileObject fileObject = FileUtil.createData(FileUtil.getConfigRoot(), SAFE_MACHINE_ROOT + name);
            SafeSerializer.saveObject(object, fileObject.getOutputStream(), encryptionFactory, false);
        } catch (IOException ie) {
            throw new PersistenceException(ie);
        }
    }
}
