/*
 * Static guards that throw the unchecked CheckFailedException when a boolean is false or when code
 * that should be unreachable runs; the one-argument forms just pass a null message.
 */
package com.util.support;

public class Preconditions {
	public static void checkArgument(boolean expression) {
		checkArgument(expression, null);
	}

	public static void checkArgument(boolean expression, String msg) {
		if (expression == false) {
			if (msg == null) {
				throw new CheckFailedException();
			} else {
				throw new CheckFailedException(msg);
			}
		}
	}

	public static void fail() {
        fail(null);
    }

	public static void fail(String msg) {
		throw new CheckFailedException(
				"Should never reach here" + (msg != null ? ": " + msg : ""));
	}

}
