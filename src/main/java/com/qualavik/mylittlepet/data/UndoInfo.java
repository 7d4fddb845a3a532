/*
 * A RoomItemInfo copied through the Parcel-based copy constructor, so later changes to the source
 * item do not alter it, and tagged with an UndoJob of Add, Remove or Modify.
 */
package com.qualavik.mylittlepet.data;

public class UndoInfo extends RoomItemInfo {
	
	protected UndoJob undoJob;
	public UndoInfo(RoomItemInfo src, UndoJob undoJob) {
		super(src);
		this.undoJob = undoJob;
	}

	public static enum UndoJob {
		Add, Remove, Modify,
	}
	
	public UndoJob getUndoJob() {
		return undoJob;
	}
	
}
