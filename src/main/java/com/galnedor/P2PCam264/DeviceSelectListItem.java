/*
 * Holds one row of a two-level camera and channel tree. id, parent and level place the row,
 * expanded records whether a camera row shows its channels, and camera and channel say what
 * picking the row selects.
 */
package com.galnedor.P2PCam264;

/**
 * One row of DeviceSelectActivity's tree: a camera (level 0) or one of its channels (level 1).
 */
public class DeviceSelectListItem {
	private String id;
	private String title;
	private boolean hasChild;
	private String parent;
	private int level;
	private boolean expanded;
	/**
	 * Set only through SetChannel, for channel rows; it stays 0 otherwise.
	 */
	private int channel;
	public MyCamera camera;

	/**
	 * hasParent is accepted but not kept; the parent id is given by parent.
	 */
	public DeviceSelectListItem(String id, String title, boolean hasParent, boolean hasChild,
			String parent, int level, boolean expanded) {
		this.id = id;
		this.title = title;
		this.hasChild = hasChild;
		this.parent = parent;
		this.level = level;
		this.expanded = expanded;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public boolean isHasChild() {
		return hasChild;
	}

	public String getParent() {
		return parent;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public void setCamera(MyCamera camera) {
		this.camera = camera;
	}

	public void SetChannel(int channel) {
		this.channel = channel;
	}

	public int GetChannel() {
		return channel;
	}
}
