/*
 * Test DialogDisplayer: notify records each message in a shared static list and answers OK, so
 * confirmations go ahead; createDialog refuses full dialogs.
 */
package com.aldetec.safeMachine;

import java.awt.Dialog;
import java.util.ArrayList;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/**
 * Test dialog displayer: records each message and answers OK, with no window.
 */
public class RecordingDialogDisplayer extends DialogDisplayer {

    /**
     * Static and never cleared here, so each test clears it before counting.
     */
    public static final ArrayList<Object> messages = new ArrayList<Object>();

    public Object notify(NotifyDescriptor descriptor) {
        messages.add(descriptor.getMessage());
        return NotifyDescriptor.OK_OPTION;
    }

    public Dialog createDialog(DialogDescriptor descriptor) {
        throw new UnsupportedOperationException();
    }
}
