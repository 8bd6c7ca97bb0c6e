/*
 * Holds two static 2×2×2 integer tables that the setters fill by index mode flag, slot and channel
 * flag.
 */
package com.lordedex.audio;

import android.content.Context;
import android.widget.LinearLayout;

public class SettingsTables {
    private static boolean configured;
    static int[][][] primaryTable;
    static int[][][] secondaryTable;

    static {
        configured = false;
        // Both tables are 2×2×2, indexed by the index mode flag, the slot minus one and the
        // channel flag.
        primaryTable = new int[2][2][2];
        secondaryTable = new int[2][2][2];
    }

    public SettingsTables() {
        super();
    }

    public static void mixFourSamples(final boolean indexMode, final short[] first, final short[] second, final short[] third, final short[] fourth, final int length) {
    }

    public static void mixSamples(final boolean indexMode, final short[] first, final short[] second, final int length) {
    }

    public static void setupFourLayouts(Context context, boolean flag, boolean option, LinearLayout linearLayout, LinearLayout linearLayout2, LinearLayout linearLayout3, LinearLayout linearLayout4, LinearLayout linearLayout5) {
    }

    public static void setupLayouts(Context context, boolean flag, boolean option, LinearLayout linearLayout, LinearLayout linearLayout2, LinearLayout linearLayout3) {
    }

    public static void writeBlock(final boolean indexMode, final short[] samples) {
    }

    public static void processBlock(final short[] samples) {
    }

    public static void mixPair(final boolean indexMode, final short[] first, final short[] second, final int length) {
    }

    /**
     * True flags map to index 0 and slot 1 or 2 to 0 or 1; e.g. indexMode false, slot 2,
     * firstChannel true writes [1][1][0]. Any other slot throws ArrayIndexOutOfBoundsException.
     */
    public static void setTableValue(final boolean indexMode, final int slot, final boolean firstChannel, final int value) {
        SettingsTables.primaryTable[indexMode ? 0 : 1][slot - 1][firstChannel ? 0 : 1] = value;
    }

    /**
     * Uses the same index mapping and slot range as setTableValue, but writes into the secondary
     * table.
     */
    public static void setSecondaryValue(final boolean indexMode, final int slot, final boolean firstChannel, final int value) {
        SettingsTables.secondaryTable[indexMode ? 0 : 1][slot - 1][firstChannel ? 0 : 1] = value;
    }
}
