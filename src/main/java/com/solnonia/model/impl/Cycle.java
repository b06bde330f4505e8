/*
 * The HOS cycles a driver can run under: US federal, US state and Canadian cycles, each with a
 * shorter label. State names become two-letter prefixes in the label and the Canadian ones carry S
 * or N, e.g. Alaska70hr7days has label AK70hr7days and Can70hr7daysSouth has CanS70hr7days.
 */
package com.solnonia.model.impl;

public enum Cycle {

    US60hr7days("US60hr7days"),
    US70hr8days("US70hr8days"),
    Alaska70hr7days("AK70hr7days"),
    Alaska80hr8days("AK80hr8days"),
    Alabama60hr7days("AL60hr7days"),
    Alabama70hr8days("AL70hr8days"),
    California80hr8days("CA80hr8days"),
    Florida70hr7days ("FL70hr7days"),
    Florida80hr8days("FL80hr8days"),
    Illinois60hr7days("IL60hr7days"),
    Illinois70hr8days("IL70hr8days"),
    Maryland70hr7days("MD70hr7days"),
    Maryland80hr8days("MD80hr8days"),
    Massachusetts60hr7days ("MA60hr7days"),
    Massachusetts70hr8days ("MA70hr8days"),
    Michigan60hr7days ("MI60hr7days"),
    Michigan70hr8days ("MI70hr8days"),
    NewHampshire60hr7days ("NH60hr7days"),
    NewHampshire70hr8days ("NH70hr8days"),
    NewYork60hr7days ("NY60hr7days"),
    NewYork70hr8days ("NY70hr8days"),
    NorthCarolina70hr7days ("NC70hr7days"),
    NorthCarolina80hr8days ("NC80hr8days"),
    Pennsylvania60hr7days ("PA60hr7days"),
    Pennsylvania70hr8days ("PA70hr8days"),
    SouthCarolina70hr7days ("SC70hr7days"),
    SouthCarolina80hr8days ("SC80hr8days"),
    Tennessee60hr7days ("TN60hr7days"),
    Tennessee70hr8days ("TN70hr8days"),
    Texas70hr7days("TX70hr7days"),
    Vermont60hr7days ("VT60hr7days"),
    Vermont70hr8days ("VT70hr8days"),
    Virginia70hr7days ("VA70hr7days"),
    Virginia80hr8days ("VA80hr8days"),
    Wisconsin70hr7days ("WI70hr7days"),
    Wisconsin80hr8days ("WI80hr8days"),
    Can70hr7daysSouth ("CanS70hr7days"),
    Can120hr14daysSouth ("CanS120hr14days"),
    Can80hr7daysNorth ("CanN80hr7days"),
    Can120hr14daysNorth ("CanN120hr14days"),
    /**
     * The one Canadian cycle whose name lacks the Can prefix, which is why IDriveLimits.isCanadian
     * also tests for it by identity.
     */
    Alberta("Alberta");


    /**
     * Set once by the constructor; differs from name(), which isCanadian reads, so renaming a
     * constant changes that test while the label stays put.
     */
    private String label;

    Cycle(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
