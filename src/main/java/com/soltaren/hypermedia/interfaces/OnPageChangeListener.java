/*
 * Callback handed both the previous and the new page number on each change.
 */
package com.soltaren.hypermedia.interfaces;

public interface OnPageChangeListener {
	public void onPageChange(int oldPageNo, int newPageNo);
}
