package com.aldetec.safeMachine;

import org.openide.util.NbBundle;

/**
 * Helper class providing access to the messages of the bundle.
 */
class Bundle {
    /**
     * Looks up the action label by the key "CTL_UserGuideAction" in this package's bundle.
     */
    static String CTL_UserGuideAction() {
        return NbBundle.getMessage(Bundle.class, "CTL_UserGuideAction");
    }
    private Bundle() {}
}
