/*
 * Checks the "Server" provider's component: its protocol list, the port filled in when a protocol
 * is chosen, and the messages for a missing host and a bad port.
 */
package com.aldetec.vfs.provider;

import static org.junit.Assert.*;

import com.aldetec.safeMachine.LocationProvider;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

import org.junit.Test;
import org.openide.util.Lookup;

/**
 * The entries of the "Server" location provider.
 */
public class ServerLocationComponentTest {

    @Test
    public void listsProtocolsByRankWithTheirDefaultPortAndNamesWhatIsMissing() {
        // If several providers are named "Server", the last one found is used.
        LocationProvider provider = null;
        for (LocationProvider p : Lookup.getDefault().lookupAll(LocationProvider.class)) {
            if (p.getProviderName().equals("Server")) {
                provider = p;
            }
        }
        Component component = provider.newComponent();
        JComboBox protocols = (JComboBox) AbstractServerTest.find(component, "protocol");
        JTextComponent port = (JTextComponent) AbstractServerTest.find(component, "port");
        assertEquals(3, protocols.getItemCount());
        assertEquals("Web Folder", protocols.getItemAt(0).toString());
        assertEquals("80", port.getText());
        // Choosing the third entry replaces the port text with 22, as the first entry had given
        // 80.
        protocols.setSelectedIndex(2);
        assertEquals("SFTP", protocols.getItemAt(2).toString());
        assertEquals("22", port.getText());

        // With the host still empty its message comes first. Once a host is set, the text "x"
        // gives the port message, and port 22 clears all messages.
        assertEquals("Provide a host", provider.getInvalidLocationMessage(component));
        ((JTextComponent) AbstractServerTest.find(component, "host")).setText("127.0.0.1");
        port.setText("x");
        assertEquals("Provide a port from 1 to 65535", provider.getInvalidLocationMessage(component));
        port.setText("22");
        assertNull(provider.getInvalidLocationMessage(component));
    }
}
