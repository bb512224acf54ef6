package com.aldetec.safeFS.devPay;

import java.awt.Dialog;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/**
 * Test double found through the default lookup: records the messages the component shows instead
 * of opening dialogs.
 */
public class RecordingDialogDisplayer extends DialogDisplayer {

    /**
     * Static, so tests clear it before use. It is copy-on-write so the test can read adds made on
     * any thread.
     */
    static final List<NotifyDescriptor> shown = new CopyOnWriteArrayList<>();

    @Override
    public Object notify(NotifyDescriptor descriptor) {
        shown.add(descriptor);
        // Every message is answered as if OK had been pressed.
        return NotifyDescriptor.OK_OPTION;
    }

    @Override
    public Dialog createDialog(DialogDescriptor descriptor) {
        // Only notify is supported, so a request for a full dialog fails the test.
        throw new UnsupportedOperationException();
    }
}
