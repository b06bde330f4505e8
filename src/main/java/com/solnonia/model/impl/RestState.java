/*
 * Lists three states, DIRTY, DELETING and NONE, with no data or methods.
 */
package com.solnonia.model.impl;

public enum RestState {DIRTY, DELETING, NONE}
