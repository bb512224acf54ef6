package com.aldetec.safeMachine;

import java.awt.BorderLayout;
import java.util.logging.Logger;

import javax.swing.ActionMap;
import javax.swing.JScrollPane;

import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * Top component which shows the safes tree.
 */
public final class SafesTopComponent extends TopComponent implements ExplorerManager.Provider, Lookup.Provider {

    /**
     * Shared instance, created lazily by getDefault or adopted from the first component the window
     * system restores through readProperties.
     */
    private static SafesTopComponent instance;
    private static final String PREFERRED_ID = "SafesTopComponent";

    private ExplorerManager manager;
    private JScrollPane treeScrollPane;

    public SafesTopComponent() {
        initComponents();
        setName(NbBundle.getMessage(SafesTopComponent.class, "CTL_SafesTopComponent"));
        setToolTipText(NbBundle.getMessage(SafesTopComponent.class, "HINT_SafesTopComponent"));

        // ***** begin explorer view related code
        manager = new ExplorerManager();

        // Clipboard and delete actions which can be performed on the ExplorerManager's nodes.
        ActionMap map = getActionMap();
        map.put("copy-to-clipboard", ExplorerUtils.actionCopy(manager));
        map.put("cut-to-clipboard", ExplorerUtils.actionCut(manager));
        map.put("paste-from-clipboard", ExplorerUtils.actionPaste(manager));
        // The true flag makes delete ask for confirmation before the selected nodes are removed.
        map.put("delete", ExplorerUtils.actionDelete(manager, true));

        // This will feed the component's actionmap into keystrokes and general system actions,
        // so that keyboard shortcuts regarding the above mentioned actions (ctrl-C/V/X for instance)
        // will work.
        associateLookup(ExplorerUtils.createLookup(manager, map));

        // ********* end explorer view related code

        manager.setRootContext(new SafesNode());

    }

    public ExplorerManager getExplorerManager() {
        return manager;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        treeScrollPane = new SafeMachineTreeView();
        setLayout(new BorderLayout());
        add(treeScrollPane, BorderLayout.CENTER);
    }

    /**
     * Gets default instance. To obtain the singleton instance, use
     * {@link #findInstance}.
     */
    public static synchronized SafesTopComponent getDefault() {
        if (instance == null) {
            instance = new SafesTopComponent();
        }
        return instance;
    }

    /**
     * Obtain the SafesTopComponent instance from the window system, falling
     * back to {@link #getDefault}.
     */
    public static synchronized SafesTopComponent findInstance() {
        // Prefer the component the window system already manages under PREFERRED_ID. Any other
        // result logs a warning and falls back to the singleton.
        TopComponent win = WindowManager.getDefault().findTopComponent(PREFERRED_ID);
        if (win == null) {
            Logger.getLogger(SafesTopComponent.class.getName()).warning(
                    "Cannot find SafesTopComponent component. It will not be located properly in the window system.");
            return getDefault();
        }
        if (win instanceof SafesTopComponent) {
            return (SafesTopComponent) win;
        }
        Logger.getLogger(SafesTopComponent.class.getName()).warning(
                "There seem to be multiple components with the '" + PREFERRED_ID
                + "' ID. That is a potential source of errors and unexpected behavior.");
        return getDefault();
    }

    @Override
    public int getPersistenceType() {
        // Always persisted, so the window system keeps this component across sessions and restores
        // it on startup.
        return TopComponent.PERSISTENCE_ALWAYS;
    }

    @Override
    public void componentOpened() {
        super.componentOpened();
    }

    @Override
    public void componentClosed() {
        super.componentClosed();
    }

    @Override
    protected void componentActivated() {

        // ***** begin explorer code
        ExplorerUtils.activateActions(manager, true);

    }

    @Override
    protected void componentDeactivated() {

        // ***** begin explorer code
        ExplorerUtils.activateActions(manager, false);

    }

    @Override
    protected String preferredID() {
        return PREFERRED_ID;
    }

    void writeProperties(java.util.Properties p) {
        // Only a format version is stored. readPropertiesImpl reads it back without acting on it.
        p.setProperty("version", "1.0");
    }

    /**
     * The first restored component becomes the singleton. Later calls return that existing
     * instance instead of this one, so callers always get the same object.
     */
    Object readProperties(java.util.Properties p) {
        if (instance == null) {
            instance = this;
        }
        instance.readPropertiesImpl(p);
        return instance;

    }

    private void readPropertiesImpl(java.util.Properties p) {
        p.getProperty("version");
    }
}
