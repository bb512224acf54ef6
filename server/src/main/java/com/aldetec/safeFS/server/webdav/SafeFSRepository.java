package com.aldetec.safeFS.server.webdav;

import com.aldetec.safeFS.SafeFileSystem;

import java.util.HashMap;
import java.util.Map;

public class SafeFSRepository {
	private Map<String, SafeFileSystem> fileSystems;
	private Map<SafeFileSystem, String> fileSystemNames;
	
	/**
	 * Builds unique names from root names: duplicates get a numeric suffix, so roots "Docs",
	 * "Docs", "Docs" become "Docs", "Docs 1", "Docs 2".
	 */
	public SafeFSRepository(SafeFileSystem[] fs) {
		Map<String, Integer> names;
		
		fileSystems = new HashMap<String, SafeFileSystem>();
		fileSystemNames = new HashMap<SafeFileSystem, String>();
		names = new HashMap<String, Integer>();
		
		for(SafeFileSystem fileSystem : fs) {
			String name = fileSystem.getRoot().getName();
			int count;

			if (names.containsKey(name))
				count = names.get(name);
			else
				count = 0;
			names.put(name, count+1);
			String rootName = name;
			if (count > 0)
				name += " " + count;
			// A name already given, literal or generated (a root named "Docs 1" after two "Docs"),
			// takes the next free suffix instead of overwriting the earlier mapping.
			while (fileSystems.containsKey(name))
				name = rootName + " " + (++count);
			
			fileSystems.put(name, fileSystem);
			fileSystemNames.put(fileSystem, name);
		}
	}

	public String getName(SafeFileSystem fileSystem) {
		return fileSystemNames.get(fileSystem);
	}
	
	public SafeFileSystem getFileSystem(String name) {
		return fileSystems.get(name);
	}
}
