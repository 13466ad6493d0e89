/*
 * Callback for a bookmark change on a page; isInserted separates insertion from removal.
 */
package com.soltaren.hypermedia.interfaces;

public interface OnBookmarkChangeListener {
	public void onBookmarkChange(int pageNo, int opjectId, boolean isInserted);
}
