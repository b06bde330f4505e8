package com.util.support;

/**
 * Thrown when a check in {@link Preconditions} fails.
 */
public class CheckFailedException extends RuntimeException {
	/**
	 * Unchecked, so failing checks need no throws clause at call sites.
	 */
	public CheckFailedException() {
		super();
	}

	public CheckFailedException(String s) {
		super(s);
	}
}
