/*
 * Holds three lookup tables that turn a Cycle or IftaState constant into a small case number, so
 * code elsewhere can branch with switch (table[value.ordinal()]) and compare against 1, 2, 3 and
 * so on. Each table is an int array sized to its enum's constant count. It is filled once, when
 * the class is first initialised, by writing a 1-based number at each listed constant's ordinal.
 * Constants that are not listed keep Java's default of 0, which matches no positive case label and
 * so falls to a switch's default branch. The two Cycle tables number the same constants
 * differently, so each table must be used with the case labels written for it.
 */
package com.solnonia.enummap;

import com.solnonia.model.impl.Cycle;
import com.solnonia.model.impl.IftaState;

/**
 * Because the arrays are rebuilt from ordinal() each time the class loads, reordering the enum
 * constants keeps lookups correct. Reordering the assignments here, however, changes which case
 * number each constant gets.
 */
public final class SwitchMaps {
    /**
     * This array is created in its declaration, which runs before the static block, so the first
     * writes in the block already find an array. It covers only the 32 state cycles: the 16
     * seven-day ones get 1 to 16 and the 16 eight-day ones get 17 to 32. The US, Alaska, Canadian
     * and Alberta cycles stay at 0.
     */
    public static final int[] $SwitchMap$com$solnonia$model$impl$Cycle = new int[Cycle.values().length];
    /**
     * Assigned in the static block, where the 17 listed state codes, AL through WI in written
     * order, get 1 to 17 and all others stay 0.
     */
    public static final int[] $SwitchMap$com$solnonia$model$impl$IftaState;
    /**
     * A second numbering of Cycle that, unlike the first table, includes the US, Alaska, Canadian
     * and Alberta cycles and places each state's two cycles side by side. For example,
     * Alabama70hr8days is 17 in the first table but 6 here.
     */
    public static final int[] $SwitchMap$com$solnonia$model$impl$Cycle$;

    static {
        // Case numbers follow the order of these statements, not the enum's ordinals.
        // Alabama60hr7days.ordinal() only selects the slot, and 1 is its case label, so inserting
        // a line here shifts the label of every line after it.
        $SwitchMap$com$solnonia$model$impl$Cycle[Cycle.Alabama60hr7days.ordinal()] = 1;
        $SwitchMap$com$solnonia$model$impl$Cycle[Cycle.Florida70hr7days.ordinal()] = 2;
        $SwitchMap$com$solnonia$model$impl$Cycle[Cycle.Illinois60hr7days.ordinal()] = 3;
        $SwitchMap$com$solnonia$model$impl$Cycle[Cycle.Maryland70hr7days.ordinal()] = 4;
        $SwitchMap$com$solnonia$model$impl$Cycle[Cycle.Massachusetts60hr7days.ordinal()] = 5;
        $SwitchMap$com$solnonia$model$impl$Cycle[Cycle.Michigan60hr7days.ordinal()] = 6;
        $SwitchMap$com$solnonia$model$impl$Cycle[Cycle.NewHampshire60hr7days.ordinal()] = 7;
        $SwitchMap$com$solnonia$model$impl$Cycle[Cycle.NewYork60hr7days.ordinal()] = 8;
        $SwitchMap$com$solnonia$model$impl$Cycle[Cycle.NorthCarolina70hr7days.ordinal()] = 9;
        $SwitchMap$com$solnonia$model$impl$Cycle[Cycle.Pennsylvania60hr7days.ordinal()] = 10;
        $SwitchMap$com$solnonia$model$impl$Cycle[Cycle.SouthCarolina70hr7days.ordinal()] = 11;
        $SwitchMap$com$solnonia$model$impl$Cycle[Cycle.Tennessee60hr7days.ordinal()] = 12;
        $SwitchMap$com$solnonia$model$impl$Cycle[Cycle.Texas70hr7days.ordinal()] = 13;
        $SwitchMap$com$solnonia$model$impl$Cycle[Cycle.Vermont60hr7days.ordinal()] = 14;
        $SwitchMap$com$solnonia$model$impl$Cycle[Cycle.Virginia70hr7days.ordinal()] = 15;
        $SwitchMap$com$solnonia$model$impl$Cycle[Cycle.Wisconsin70hr7days.ordinal()] = 16;
        // Eight-day state cycles continue the count at 17. Texas has only its seven-day entry (13)
        // and California only its entry in this block (18).
        $SwitchMap$com$solnonia$model$impl$Cycle[Cycle.Alabama70hr8days.ordinal()] = 17;
        $SwitchMap$com$solnonia$model$impl$Cycle[Cycle.California80hr8days.ordinal()] = 18;
        $SwitchMap$com$solnonia$model$impl$Cycle[Cycle.Florida80hr8days.ordinal()] = 19;
        $SwitchMap$com$solnonia$model$impl$Cycle[Cycle.Illinois70hr8days.ordinal()] = 20;
        $SwitchMap$com$solnonia$model$impl$Cycle[Cycle.Maryland80hr8days.ordinal()] = 21;
        $SwitchMap$com$solnonia$model$impl$Cycle[Cycle.Massachusetts70hr8days.ordinal()] = 22;
        $SwitchMap$com$solnonia$model$impl$Cycle[Cycle.Michigan70hr8days.ordinal()] = 23;
        $SwitchMap$com$solnonia$model$impl$Cycle[Cycle.NewHampshire70hr8days.ordinal()] = 24;
        $SwitchMap$com$solnonia$model$impl$Cycle[Cycle.NewYork70hr8days.ordinal()] = 25;
        $SwitchMap$com$solnonia$model$impl$Cycle[Cycle.NorthCarolina80hr8days.ordinal()] = 26;
        $SwitchMap$com$solnonia$model$impl$Cycle[Cycle.Pennsylvania70hr8days.ordinal()] = 27;
        $SwitchMap$com$solnonia$model$impl$Cycle[Cycle.SouthCarolina80hr8days.ordinal()] = 28;
        $SwitchMap$com$solnonia$model$impl$Cycle[Cycle.Tennessee70hr8days.ordinal()] = 29;
        $SwitchMap$com$solnonia$model$impl$Cycle[Cycle.Vermont70hr8days.ordinal()] = 30;
        $SwitchMap$com$solnonia$model$impl$Cycle[Cycle.Virginia80hr8days.ordinal()] = 31;
        $SwitchMap$com$solnonia$model$impl$Cycle[Cycle.Wisconsin80hr8days.ordinal()] = 32;
        // Sized from IftaState.values().length, so a constant added to that enum gets a slot
        // automatically and reads 0 until a line below numbers it.
        $SwitchMap$com$solnonia$model$impl$IftaState = new int[IftaState.values().length];
        $SwitchMap$com$solnonia$model$impl$IftaState[IftaState.AL.ordinal()] = 1;
        $SwitchMap$com$solnonia$model$impl$IftaState[IftaState.CA.ordinal()] = 2;
        $SwitchMap$com$solnonia$model$impl$IftaState[IftaState.FL.ordinal()] = 3;
        $SwitchMap$com$solnonia$model$impl$IftaState[IftaState.IL.ordinal()] = 4;
        $SwitchMap$com$solnonia$model$impl$IftaState[IftaState.MD.ordinal()] = 5;
        $SwitchMap$com$solnonia$model$impl$IftaState[IftaState.MA.ordinal()] = 6;
        $SwitchMap$com$solnonia$model$impl$IftaState[IftaState.MI.ordinal()] = 7;
        $SwitchMap$com$solnonia$model$impl$IftaState[IftaState.NH.ordinal()] = 8;
        $SwitchMap$com$solnonia$model$impl$IftaState[IftaState.NY.ordinal()] = 9;
        $SwitchMap$com$solnonia$model$impl$IftaState[IftaState.NC.ordinal()] = 10;
        $SwitchMap$com$solnonia$model$impl$IftaState[IftaState.PA.ordinal()] = 11;
        $SwitchMap$com$solnonia$model$impl$IftaState[IftaState.SC.ordinal()] = 12;
        $SwitchMap$com$solnonia$model$impl$IftaState[IftaState.TN.ordinal()] = 13;
        $SwitchMap$com$solnonia$model$impl$IftaState[IftaState.TX.ordinal()] = 14;
        $SwitchMap$com$solnonia$model$impl$IftaState[IftaState.VT.ordinal()] = 15;
        $SwitchMap$com$solnonia$model$impl$IftaState[IftaState.VA.ordinal()] = 16;
        $SwitchMap$com$solnonia$model$impl$IftaState[IftaState.WI.ordinal()] = 17;
        $SwitchMap$com$solnonia$model$impl$Cycle$ = new int[Cycle.values().length];
        // The US and Alaska cycles take 1 to 4 ahead of the states, so the state cycles in this
        // table start at 5 rather than 1.
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.US60hr7days.ordinal()] = 1;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.US70hr8days.ordinal()] = 2;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.Alaska70hr7days.ordinal()] = 3;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.Alaska80hr8days.ordinal()] = 4;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.Alabama60hr7days.ordinal()] = 5;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.Alabama70hr8days.ordinal()] = 6;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.California80hr8days.ordinal()] = 7;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.Florida70hr7days.ordinal()] = 8;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.Florida80hr8days.ordinal()] = 9;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.Illinois60hr7days.ordinal()] = 10;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.Illinois70hr8days.ordinal()] = 11;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.Maryland70hr7days.ordinal()] = 12;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.Maryland80hr8days.ordinal()] = 13;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.Massachusetts60hr7days.ordinal()] = 14;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.Massachusetts70hr8days.ordinal()] = 15;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.Michigan60hr7days.ordinal()] = 16;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.Michigan70hr8days.ordinal()] = 17;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.NewHampshire60hr7days.ordinal()] = 18;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.NewHampshire70hr8days.ordinal()] = 19;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.NewYork60hr7days.ordinal()] = 20;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.NewYork70hr8days.ordinal()] = 21;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.NorthCarolina70hr7days.ordinal()] = 22;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.NorthCarolina80hr8days.ordinal()] = 23;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.Pennsylvania60hr7days.ordinal()] = 24;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.Pennsylvania70hr8days.ordinal()] = 25;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.SouthCarolina70hr7days.ordinal()] = 26;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.SouthCarolina80hr8days.ordinal()] = 27;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.Tennessee60hr7days.ordinal()] = 28;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.Tennessee70hr8days.ordinal()] = 29;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.Texas70hr7days.ordinal()] = 30;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.Vermont60hr7days.ordinal()] = 31;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.Vermont70hr8days.ordinal()] = 32;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.Virginia70hr7days.ordinal()] = 33;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.Virginia80hr8days.ordinal()] = 34;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.Wisconsin70hr7days.ordinal()] = 35;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.Wisconsin80hr8days.ordinal()] = 36;
        // The Canadian cycles and Alberta close the numbering at 37 to 41. A lookup with a null
        // Cycle fails with a NullPointerException at ordinal() before any slot is read.
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.Can70hr7daysSouth.ordinal()] = 37;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.Can120hr14daysSouth.ordinal()] = 38;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.Can80hr7daysNorth.ordinal()] = 39;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.Can120hr14daysNorth.ordinal()] = 40;
        $SwitchMap$com$solnonia$model$impl$Cycle$[Cycle.Alberta.ordinal()] = 41;
    }
}
