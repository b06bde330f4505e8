/*
 * Marker type: an IModel that declares no members of its own.
 */
package com.solnonia.vtlib.model;

import com.solnonia.model.IModel;

public interface IFact extends IModel {
}
