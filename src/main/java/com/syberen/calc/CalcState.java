package com.syberen.calc;

import android.content.SharedPreferences;

import java.util.Stack;

/**
 * Plain static fields with no synchronization. All default to zero, false or null except
 * startNewNumber and firstCreation, which start true.
 */
public class CalcState
{
    static boolean errorState;
    static Calculator calculator;
    static Stack<HistoryEntry> history;
    static int openParentheses;
    static HistoryEntry firstEntry;
    static HistoryEntry secondEntry;
    static boolean startNewNumber = true;
    static int textColor;
    static int backgroundColor;
    static int highlightColor;
    static boolean resultShown;
    static SharedPreferences preferences;
    static boolean bitPanelOpen;
    static boolean modePanelOpen;
    static String savedDisplay;
    static boolean firstCreation = true;
    static int secondHighlightColor;
    static int accentColor;
    static boolean panelAnimating;
    static boolean updatingToggles;
    static int shadeColor;

}
