package com.solnonia.vtlib.model;

/**
 * Told by IHosAlgUpdateManager each time its IHosAlgorithm has been recalculated. Single-method
 * callback, so a lambda can implement it.
 */
public interface OnHosAlgChangeListener {
    void onHosAlgChanged(IHosAlgorithm hosAlg);
}
