/*
 * Window that shows the Places tree inside a SafeMachineTreeView. An ExplorerManager rooted at a
 * PlacesNode drives the tree. The standard copy, cut, paste and delete keys are mapped to explorer
 * actions and published through the window's lookup, and they are enabled only while the window is
 * active. One shared instance serves the window system: findInstance looks it up by PREFERRED_ID
 * and falls back to getDefault, and readProperties adopts a deserialized object as that instance.
 */
package com.aldetec.safeMachine;

import java.awt.BorderLayout;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.ActionMap;
import javax.swing.JScrollPane;
import javax.swing.text.DefaultEditorKit;

import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

public final class PlacesTopComponent extends TopComponent implements ExplorerManager.Provider, Lookup.Provider
{

	private static PlacesTopComponent instance;
	private static final String PREFERRED_ID = "PlacesTopComponent";
	private ExplorerManager manager;
	private JScrollPane treeScrollPane;

	public PlacesTopComponent()
	{
		initComponents();
		setName(NbBundle.getMessage(PlacesTopComponent.class, "CTL_PlacesTopComponent"));
		setToolTipText(NbBundle.getMessage(PlacesTopComponent.class, "HINT_PlacesTopComponent"));

		manager = new ExplorerManager();
		ActionMap map = getActionMap();
		// The editor-kit action keys let the usual clipboard shortcuts reach the explorer's node
		// actions.
		map.put(DefaultEditorKit.copyAction, ExplorerUtils.actionCopy(manager));
		map.put(DefaultEditorKit.cutAction, ExplorerUtils.actionCut(manager));
		map.put(DefaultEditorKit.pasteAction, ExplorerUtils.actionPaste(manager));
		// true makes the explorer ask for confirmation before deleting.
		map.put("delete", ExplorerUtils.actionDelete(manager, true));
		// The lookup combines this action map with the currently selected nodes, so
		// context-sensitive actions can find the selection.
		associateLookup(ExplorerUtils.createLookup(manager, map));

		manager.setRootContext(new PlacesNode());
	}

	public ExplorerManager getExplorerManager()
	{
		return manager;
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents()
	{

		treeScrollPane = new SafeMachineTreeView();

		setLayout(new BorderLayout());

		add(treeScrollPane, BorderLayout.CENTER);
	}

	/**
	 * Gets default instance. Do not use directly: reserved for *.settings files only,
	 * i.e. deserialization routines; otherwise you could get a non-deserialized instance.
	 * To obtain the singleton instance, use {@link #findInstance}.
	 */
	public static synchronized PlacesTopComponent getDefault()
	{
		if (instance == null)
		{
			instance = new PlacesTopComponent();
		}
		return instance;
	}

	/**
	 * Obtain the PlacesTopComponent instance. Never call {@link #getDefault} directly!
	 */
	public static synchronized PlacesTopComponent findInstance()
	{
		TopComponent win = WindowManager.getDefault().findTopComponent(PREFERRED_ID);
		if (win == null)
		{
			Logger.getLogger(PlacesTopComponent.class.getName()).warning("Cannot find " + PREFERRED_ID + " component. It will not be located properly in the window system.");
			return getDefault();
		}
		if (win instanceof PlacesTopComponent)
		{
			return (PlacesTopComponent)win;
		}
		Logger.getLogger(PlacesTopComponent.class.getName()).warning("There seem to be multiple components with the '" + PREFERRED_ID + "' ID. That is a potential source of errors and unexpected behavior.");
		return getDefault();
	}

	protected void componentActivated()
	{
		// Clipboard and delete actions respond only while this window has focus.
		ExplorerUtils.activateActions(manager, true);
	}

	protected void componentDeactivated()
	{
		ExplorerUtils.activateActions(manager, false);
	}

	public int getPersistenceType()
	{
		// The window system stores this window across sessions even when it is closed.
		return TopComponent.PERSISTENCE_ALWAYS;
	}

	@Override
	public void componentOpened()
	{
		super.componentOpened();
	}

	@Override
	public void componentClosed()
	{
		super.componentClosed();
	}

	void writeProperties(Properties p)
	{
		// Only a version marker is written; the tree itself is rebuilt from the stored places.
		p.setProperty("version", "1.0");
	}

	Object readProperties(Properties p)
	{
		// The first deserialized object becomes the singleton, so later getDefault calls return it
		// instead of creating a new window.
		if (instance == null)
		{
			instance = this;
		}
		instance.readPropertiesImpl(p);
		return instance;
	}

	private void readPropertiesImpl(Properties p)
	{
		p.getProperty("version");
	}

	@Override
	protected String preferredID()
	{
		return PREFERRED_ID;
	}

}
