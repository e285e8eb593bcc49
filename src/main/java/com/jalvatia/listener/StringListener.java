/*
 * Single-method callback that hands a piece of text to the listener.
 */
package com.jalvatia.listener;

public interface StringListener {

	public void onText(String text);
}
