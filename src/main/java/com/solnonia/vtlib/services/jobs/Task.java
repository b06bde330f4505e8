/*
 * Contract for background jobs: run takes extras, returns status code.
 */
package com.solnonia.vtlib.services.jobs;

import android.os.Bundle;

public interface Task {

    int run(Bundle extras);
}
