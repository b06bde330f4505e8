/*
 * Adapts a Kotlin Function0 to a Runnable so that an Android Handler can post it.
 */
package com.solnonia.vtlib.events.malfunction;

import kotlin.jvm.functions.Function0;

final class FunctionRunnable implements Runnable {
    private final Function0 function;

     FunctionRunnable(Function0 function) {
        this.function = function;
    }

    @Override
    public final void run() {
        // Any value the function returns is discarded.
        function.invoke();
    }
}
