/*
 * Checks the DevPay location component as the Add Safe wizard meets it. The test finds the
 * provider through the default lookup and walks the component tree for the activation key field
 * and the Activate button. It checks that the button is enabled only once a key is typed. It then
 * clicks the button and checks that the refusal is shown through RecordingDialogDisplayer and that
 * the location stays invalid.
 */
package com.aldetec.safeFS.devPay;

import com.aldetec.safeFS.devPay.basic.BasicDevPayLocationProvider;
import com.aldetec.safeMachine.LocationProvider;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.Test;
import org.openide.NotifyDescriptor;
import org.openide.util.Lookup;

import static org.junit.Assert.*;

public class DevPayLocationComponentTest {

    @Test
    public void activationIsRefusedAndLocationStaysInvalid() {
        // the Add Safe wizard finds the provider through the default lookup
        LocationProvider provider = null;
        // If several providers match, the last one is kept.
        for (LocationProvider p : Lookup.getDefault().lookupAll(LocationProvider.class)) {
            if (p instanceof BasicDevPayLocationProvider) {
                provider = p;
            }
        }
        assertNotNull("Safe Machine Storage is registered as a LocationProvider", provider);
        Component component = provider.newComponent();
        assertEquals("Provide Activation Key", provider.getInvalidLocationMessage(component));

        List<Component> all = new ArrayList<>();
        collect(component, all);
        JTextField activationKey = null;
        JButton activate = null;
        for (Component c : all) {
            // The first text field in depth-first order is taken as the activation key field.
            if (activationKey == null && c instanceof JTextField) {
                activationKey = (JTextField) c;
            }
            // The button is found by its text, not by its position.
            if (c instanceof JButton && "Activate".equals(((JButton) c).getText())) {
                activate = (JButton) c;
            }
        }
        // With the key field empty, activation cannot start.
        assertFalse(activate.isEnabled());
        activationKey.setText("AAAA-BBBB-CCCC");
        assertTrue(activate.isEnabled());

        // The recorder's list is static, so it is cleared to count only this click's messages.
        RecordingDialogDisplayer.shown.clear();
        activate.doClick();

        // the licence service refuses: its message is shown and the location is not activated
        assertEquals(1, RecordingDialogDisplayer.shown.size());
        NotifyDescriptor shown = RecordingDialogDisplayer.shown.get(0);
        assertEquals(NotifyDescriptor.ERROR_MESSAGE, shown.getMessageType());
        assertTrue(String.valueOf(shown.getMessage()).contains("Activation refused"));
        // Without activation, the component reports "Activate" as its reason for invalidity.
        assertEquals("Activate", provider.getInvalidLocationMessage(component));
    }

    private static void collect(Component c, List<Component> all) {
        all.add(c);
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                collect(child, all);
            }
        }
    }
}
