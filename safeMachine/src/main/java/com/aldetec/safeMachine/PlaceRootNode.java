/*
 * Tree node for one saved place, at the top of that place's folder hierarchy. It depends on its
 * PlaceRootChildFactory for the resolved root folder. Refresh, command launching and object
 * filtering are offered only once that root exists. getObject turns a missing or failing location
 * into a broken node, which swaps the icon and shows an error dialog. Renames and filter changes
 * are saved straight through PlacePersistenceManager, and removal asks for confirmation before
 * deleting the place and unregistering the node.
 */
package com.aldetec.safeMachine;

import com.aldetec.safeMachine.persistence.Place;
import com.aldetec.safeMachine.persistence.PlacePersistenceManager;

import java.util.ArrayList;

import javax.swing.Action;

import org.apache.commons.vfs2.FileObject;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.actions.CopyAction;
import org.openide.actions.PasteAction;
import org.openide.util.actions.SystemAction;
import org.openide.windows.WindowManager;

public class PlaceRootNode extends PlaceDirectoryNode implements RemoveCookie, SetObjectFilterCookie
{
	private PlaceRootChildFactory childFactory;
	/**
	 * While true, renameTo does nothing; it is raised around this class's own setName calls so
	 * those names are not written back to persistence.
	 */
	private boolean updatingName;

	public PlaceRootNode(Place place)
	{
		this(place, new PlaceRootChildFactory(place));
	}

	private PlaceRootNode(Place place, PlaceRootChildFactory childFactory)
	{
		super(childFactory, place);
		this.childFactory = childFactory;
		setIcon();
		updatingName = true;
		setName(place.getName());
		updatingName = false;
	}

	public Object getObject(boolean initialize)
	{
		try
		{
			// Null means the root was never resolved because initialize was false, or resolution
			// found no folder.
			FileObject object = childFactory.getRoot(initialize);
			if (object == null)
				return null;

			// A root resolved earlier can disappear later, so its existence is checked again on
			// every call.
			if (object.exists())
			{
				return object;
			}
			else
			{
				if (!isBroken())
					setBroken(true, new SafeMachineException("The place does not exist anymore."));

				return null;
			}
		}
		catch (Exception e)
		{
			// Any failure, including a SafeMachineException from resolution, ends as a broken node
			// and a null result and is never thrown to the caller.
			if (!isBroken())
				setBroken(true, e);

			return null;
		}
	}

	public boolean canRefresh()
	{
		// Passing false keeps this check off the file system, so it succeeds only after something
		// has already resolved the root.
		FileObject root = childFactory.getRoot(false);
		if (root == null)
			return false;

		return super.canRefresh();
	}

	public boolean canLaunchCommand(CommandLauncher commandLauncher)
	{
		FileObject root = childFactory.getRoot(false);
		if (root == null)
			return false;

		return super.canLaunchCommand(commandLauncher);
	}

	synchronized protected void setBroken(boolean broken, Throwable throwable)
	{
		super.setBroken(broken, throwable);
		setIcon();

		// Each call with broken set to true shows an error message, which is why the callers shown
		// here test isBroken before calling.
		if (broken)
		{
			NotifyDescriptor d = new NotifyDescriptor.Message("The place can not be opened. It probably does not exist anymore.", NotifyDescriptor.ERROR_MESSAGE);
			DialogDisplayer.getDefault().notify(d);
		}
	}

	public boolean canCut()
	{
		return false;
	}

	public boolean canDestroy()
	{
		return false;
	}

	public boolean canSetObjectFilter()
	{
		FileObject root = childFactory.getRoot(false);
		if (root == null)
			return false;

		return true;
	}

	public void setObjectFilter()
	{
		SetObjectFilterDialog dialog = new SetObjectFilterDialog(WindowManager.getDefault().getMainWindow(), getPlace().getObjectFilter());
		dialog.setVisible(true);
		// The filter is stored, saved and the children refreshed without reloading content only
		// when the dialog reports a confirmed choice.
		if (dialog.setObjectFilter())
		{
			getPlace().setObjectFilter(dialog.getObjectFilter());
			PlacePersistenceManager.getDefault().save(getPlace());
			refreshNode(false);
		}
	}

	public Action[] getActions(boolean context)
	{
		ArrayList<Action> actions = new ArrayList<Action>();
		addCommandLauncherActions(actions);
		actions.add(SystemAction.get(OpenFolderAction.class));
		actions.add(SystemAction.get(RefreshAction.class));
		actions.add(new RemoveAction(this));
		// Null entries act as separators in the popup menu.
		actions.add(null);
		actions.add(SystemAction.get(CreateFolderAction.class));
		actions.add(null);
		actions.add(SystemAction.get(SetObjectFilterAction.class));
		actions.add(null);
		actions.add(SystemAction.get(CopyAction.class));
		actions.add(SystemAction.get(PasteAction.class));

		return actions.toArray(new Action[actions.size()]);
	}

	protected void renameTo(String name)
	{
		if (!updatingName)
		{
			updatingName = true;
			try
			{
				// The trimmed name is what gets saved. The node is renamed again only when its
				// current name differs in length from the trimmed one: for example, "  Docs " (7
				// characters) becomes "Docs" (4 characters).
				name = name.trim();

				getPlace().setName(name);
				PlacePersistenceManager.getDefault().save(getPlace());
				if (getName().length() != name.length())
					setName(name);
			}
			finally
			{
				updatingName = false;
			}
		}
	}

	public void remove()
	{
		NotifyDescriptor d = new NotifyDescriptor.Confirmation("Are you sure you want to remove this Place?", "Remove Place", NotifyDescriptor.OK_CANCEL_OPTION);
		if (DialogDisplayer.getDefault().notify(d) == NotifyDescriptor.OK_OPTION)
		{
			// The place is deleted from storage first, then the node is dropped from the index and
			// its open windows are closed.
			PlacePersistenceManager.getDefault().remove(getPlace());
			NodeIndexer.getInstance().removeNode(this);
			closeOpenedWindows();
		}
	}

	private void setIcon()
	{
		if (isBroken())
			setIconBaseWithExtension("com/aldetec/safeMachine/images/BrokenPlace.png");
		else
			setIconBaseWithExtension("com/aldetec/safeMachine/images/Place.png");
	}

}
