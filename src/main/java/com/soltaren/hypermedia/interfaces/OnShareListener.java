/*
 * No-argument callback whose implementer reacts when onShare is invoked.
 */
package com.soltaren.hypermedia.interfaces;

public interface OnShareListener {
	public void onShare();
}
