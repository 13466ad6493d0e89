/*
 * No-argument callback whose implementer reacts when onClose is invoked.
 */
package com.soltaren.hypermedia.interfaces;

public interface OnCloseListener {
	public void onClose();
}
