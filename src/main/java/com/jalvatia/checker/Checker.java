package com.jalvatia.checker;

/**
 * One check that CheckerManager runs while it is registered.
 */
public interface Checker {

	public void check();
}
