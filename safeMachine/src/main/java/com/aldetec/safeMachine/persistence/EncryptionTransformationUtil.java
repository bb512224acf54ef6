/*
 * Finds registered encryption transformations of a given interface type through the NetBeans
 * default Lookup. It returns either all of them sorted by display name, or the one that matches a
 * transformation string and provider.
 */
package com.aldetec.safeMachine.persistence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.openide.util.Lookup;

public class EncryptionTransformationUtil {

    /**
     * Returns the first match in display-name order whose transformation string equals the
     * argument and whose provider matches. A null provider matches only a transformation with a
     * null provider. Returns null when nothing matches.
     */
    public static EncryptionTransformation getEncryptionTransformation(String transformation, String provider,
            Class<? extends EncryptionTransformation> type) {
        
        EncryptionTransformation[] transformations = getEncryptionTransformations(type);
        for (EncryptionTransformation t : transformations) {
            if (t.getTransformation().equals(transformation)) {
                if (t.getProvider() == null) {
                    if (provider == null) {
                        return t;
                    }
                } else if (t.getProvider().equals(provider)) {
                    return t;
                }
            }
        }

        return null;
    }

    public static EncryptionTransformation[] getEncryptionTransformations(Class<? extends EncryptionTransformation> type) {
        ArrayList<EncryptionTransformation> transformations = new ArrayList<EncryptionTransformation>(Lookup.getDefault().lookupAll(type));
        // String.compareTo is case-sensitive, so display names starting with uppercase letters
        // sort before those starting with lowercase ones.
        Collections.sort(transformations, new Comparator<EncryptionTransformation>() {
            public int compare(EncryptionTransformation transformation1, EncryptionTransformation transformation2) {
                return transformation1.getDisplayName().compareTo(transformation2.getDisplayName());
            }
        });
        return transformations.toArray(new EncryptionTransformation[transformations.size()]);
    }

}
