/*
 * Link model joining one report id to one form id, both held in private fields with no accessors.
 */
package com.solnonia.vtlib.model.impl;

public class DvirToDvirForm extends Model {

    private long dvirId;
    private long dvirFormId;
}
