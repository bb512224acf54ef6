/*
 * Resolves a saved place's location to a folder through Apache Commons VFS the first time it is
 * needed, then lists that folder's children using the inherited directory logic. Both getRoot and
 * createKeys call initRoot lazily. When the folder is missing, the owning node is marked broken
 * once and the root stays unset, so a later call tries again.
 */
package com.aldetec.safeMachine;

import com.aldetec.safeMachine.persistence.Place;

import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.VFS;

public class PlaceRootChildFactory extends PlaceDirectoryChildFactory
{
	private Place place;
	private boolean initialized;

	public PlaceRootChildFactory(Place place)
	{
		this.place = place;
	}

	public FileObject getRoot(boolean initialize)
	{
		// getRoot(false) never touches the file system and returns null until some earlier call
		// has resolved the root.
		if (!initialized && initialize)
			if (!initRoot())
			{
				if (!getNode().isBroken())
					getNode().setBroken(true, new SafeMachineException("The place does not exist anymore."));
			}

		return initialized ? getDirectory() : null;
	}

	protected boolean createKeys(List<SafeMachineNodeKey> list)
	{
		if (!initialized)
		{
			try
			{
				if (!initRoot())
				{
					if (!getNode().isBroken())
						getNode().setBroken(true, new SafeMachineException("The place does not exist anymore."));

					// Returning true marks the key list as complete, so a place that has vanished
					// shows no children instead of waiting.
					return true;
				}
			}
			catch (Throwable t)
			{
				if (!getNode().isBroken())
					getNode().setBroken(true, t);

				throw new SafeMachineException(t);
			}
		}

		super.createKeys(list);
		return true;
	}

	private boolean initRoot()
	{
		FileObject folder;
		try
		{
			Object options = place.getLocation().getOptions();
			// Options are passed on only when they are VFS options; any other object is ignored
			// and the path is resolved with default settings.
			if (options instanceof FileSystemOptions)
				folder = VFS.getManager().resolveFile(place.getLocation().getPath(), (FileSystemOptions)options);
			else
				folder = VFS.getManager().resolveFile(place.getLocation().getPath());

			if (!folder.exists())
				return false;
		}
		catch (FileSystemException e)
		{
			throw new SafeMachineException(e);
		}

		setDirectory(folder);
		initialized = true;
		return true;
	}

}
