package com.syberen.calc;

import android.content.SharedPreferences;

import java.util.Stack;

/**
 * Plain static fields with no synchronization. All default to zero, false or null except
 * inputEnabled and autoSave, which start true.
 */
public class CalcState
{
    static boolean scientificMode;
    static Calculator calculator;
    static Stack<HistoryEntry> history;
    static int historyCount;
    static HistoryEntry firstEntry;
    static HistoryEntry secondEntry;
    static boolean inputEnabled = true;
    static int textColor;
    static int backgroundColor;
    static int highlightColor;
    static boolean errorShown;
    static SharedPreferences preferences;
    static boolean soundEnabled;
    static boolean darkTheme;
    static String savedDisplay;
    static boolean autoSave = true;
    static int secondHighlightColor;
    static int accentColor;
    static boolean resultPending;
    static boolean memoryStored;
    static int shadeColor;

}
