package com.solnonia.drivertraq.dialogs;

import d.e.a.a_2;
import d.e.b.j;

/**
 * Keeps the wrapped function for its whole life; run returns nothing.
 */
final class FunctionRunnable implements Runnable { final private a_2 function; FunctionRunnable(a_2 function) { this.function = function; } @Override public final void run() { j.a(function.a(), "invoke(...)"); } }
