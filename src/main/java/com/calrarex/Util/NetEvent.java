/*
 * Callback interface that reports a network change as an int code.
 */
package com.calrarex.Util;

public interface NetEvent {
	public void onNetChange(int netMobile);
}
