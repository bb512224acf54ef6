package com.aldetec.safeFS.generic;

import com.aldetec.safeFS.SafeUUID;

import java.util.ArrayList;

/**
 * The nodes of a directory, with an id that changes on each save.
 */
public class SubNodes {
	/**
	 * Null until set.
	 */
	private SafeUUID id;
	private ArrayList<Node> nodes;

	public SubNodes() {
		this(new ArrayList<Node>());
	}

	public SubNodes(ArrayList<Node> nodes) {
		this.nodes = nodes;
	}

	public SafeUUID getId() {
		return id;
	}

	public void setId(SafeUUID id) {
		this.id = id;
	}

	public ArrayList<Node> getNodes() {
		// The live list, not a copy.
		return nodes;
	}

	public void setNodes(ArrayList<Node> nodes) {
		this.nodes = nodes;
	}
}
