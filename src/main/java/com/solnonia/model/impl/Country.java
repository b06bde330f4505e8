/*
 * The two jurisdictions the driving rules belong to.
 */
package com.solnonia.model.impl;

public enum Country {

    USA,
    Canada

}
