/*
 * Callback handed one String through onMessage; its content is unconstrained here.
 */
package com.soltaren.hypermedia.interfaces;

public interface OnMessageListener {
	public void onMessage(String message);
}
