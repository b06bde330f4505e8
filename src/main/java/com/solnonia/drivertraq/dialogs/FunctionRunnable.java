/*
 * Runs a Kotlin no-argument function as a Runnable, and throws if the function returns null.
 */
package com.solnonia.drivertraq.dialogs;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

final class FunctionRunnable implements Runnable { final private Function0 function; FunctionRunnable(Function0 function) { this.function = function; } @Override public final void run() { Intrinsics.checkExpressionValueIsNotNull(function.invoke(), "invoke(...)"); } }
