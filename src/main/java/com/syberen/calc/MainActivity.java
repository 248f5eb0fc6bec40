/*
 * Runs a programmer's calculator screen. Digit keys and bit toggles edit the number held in
 * CalcState.calculator, and operator keys build an expression tree on the CalcState.history stack;
 * the result appears at once in hexadecimal, decimal, octal and binary rows. Digits go through
 * inputChar. Operators go through pressOperator into applyOperator, which folds entries with
 * combine. Handlers that change the number end by redrawing through refreshDisplay, and through
 * refreshHistory or refreshRows where those changed. All calculation state is static in CalcState
 * and outlives the activity, while onCreate rebuilds the view fields, and setFormat must run
 * before applyTheme.
 */
package com.syberen.calc;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.syberen.calc.Expression.Addition;
import com.syberen.calc.Expression.ArithmeticShiftRight;
import com.syberen.calc.Expression.BitwiseAnd;
import com.syberen.calc.Expression.BitwiseNot;
import com.syberen.calc.Expression.BitwiseOr;
import com.syberen.calc.Expression.BitwiseXor;
import com.syberen.calc.Expression.Decrement;
import com.syberen.calc.Expression.Division;
import com.syberen.calc.Expression.Increment;
import com.syberen.calc.Expression.Literal;
import com.syberen.calc.Expression.LogicalShiftRight;
import com.syberen.calc.Expression.Modulo;
import com.syberen.calc.Expression.Multiplication;
import com.syberen.calc.Expression.Negation;
import com.syberen.calc.Expression.Parentheses;
import com.syberen.calc.Expression.RotateLeft;
import com.syberen.calc.Expression.RotateRight;
import com.syberen.calc.Expression.ShiftLeft;
import com.syberen.calc.Expression.Subtraction;
import com.syberen.calc.Expression.Zero;

import java.util.ArrayList;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds only view references and the repeat timer. The number, the history, the flags, the colours
 * and the preferences it works on are all static fields of CalcState, read and written by every
 * handler below.
 */
public class MainActivity extends AppCompatActivity
{

	private Button clearButton, clearEntryButton, decimalButton, equalsButton;
	private Button divideButton, multiplyButton, minusButton, plusButton;
	private Button andButton, orButton, notButton, xorButton, modButton, lslButton;
	private Button lsrButton, asrButton, rorButton, rolButton, bitPanelButton, modeButton;
	private Button incButton, decButton, randomButton;
	private Button leftParenButton, rightParenButton, signButton;
	private Button whiteThemeButton, blueThemeButton, redThemeButton, blackThemeButton;

	/**
	 * The ten mode-panel option buttons, also gathered in optionButtons. setFormat shades and
	 * disables the ones that do not apply to the current format.
	 */
	private Button integerButton, floatButton, signedButton, unsignedButton, wordSize64Button, wordSize32Button,
			wordSize16Button, wordSize8Button, bigEndianButton, littleEndianButton;
	/**
	 * The highlighted button of each mode-panel group. setFormat assigns these, and applyTheme
	 * highlights them again after it has reset every text colour.
	 */
	private Button selectedModeButton, selectedSignButton, selectedEndianButton, selectedSizeButton;

	/**
	 * The display column, the key grid, the 64-toggle bit grid and the mode overlay. The bit panel
	 * key and a tap on the display swap the key grid and the bit grid.
	 */
	private LinearLayout displayPanel, buttonPanel, bitPanel, modePanel;
	/**
	 * Shared press feedback for most keys. It shades the background while the key is held and
	 * restores the theme background on release, returning false so the click still fires.
	 */
	private View.OnTouchListener touchListener;

	/**
	 * Indexed by digit value from 0 to 15, so index 10 is the A key. bindDigitButtons and
	 * onKeyDown both depend on this order.
	 */
	private Button[] digitButtons;
	/**
	 * Sixty-four toggles whose array index is also the index passed to Calculator.setBit. In big
	 * order toggle n holds value bit n; in little order the bytes are reversed, as in the bit
	 * panel handler.
	 */
	private ToggleButton[] bitToggles;
	/**
	 * Sixteen nibble labels for the bit grid. setFormat rewrites their text for the bit order and
	 * shades the ones beyond the word size.
	 */
	private TextView[] bitLabels;
	/**
	 * Space views that applyTheme paints with the shade colour.
	 */
	private Space[] spacers;

	/**
	 * The ten option buttons in one array, so that setFormat, the panel show and hide methods and
	 * the binder can loop over them.
	 */
	private Button[] optionButtons;

	/**
	 * Timer that repeats equals while the key is held. It is null whenever no repeat is scheduled,
	 * and the touch listener relies on that to decide whether to start one.
	 */
	private Timer repeatTimer;

	/**
	 * Every view that applyTheme repaints. It is rebuilt in onCreate because each creation
	 * inflates new views.
	 */
	private ArrayList<View> themedViews;

	/**
	 * The hexadecimal, decimal, octal and binary rows. Each row has a result text and an input
	 * text for the history, and each can be expanded or collapsed.
	 */
	public DisplayRow hexRow, decRow, octRow, binRow;

	/**
	 * Returns the node for left, operator, right; it is used both to fold history entries and to
	 * render them. A null operator and ")" return left unchanged, while "=" and any unknown label
	 * return null. "(" ignores left and wraps right in an open Parentheses, which is how an
	 * open-parenthesis entry, whose own expression is null, renders its pending contents. The
	 * unary labels wrap left and ignore right. Example: combine(2, 3, "mod") gives Modulo(2, 3).
	 */
	private Expression combine(Expression left, Expression right, String operator)
	{
		if (operator != null)
		{
			switch (operator)
			{
				case "+":
					left = new Addition(left, right);
					break;
				case "-":
					left = new Subtraction(left, right);
					break;
				case "*":
					left = new Multiplication(left, right);
					break;
				case "/":
					left = new Division(left, right);
					break;
				case "=":
					left = null;
					break;
				case "and":
					left = new BitwiseAnd(left, right);
					break;
				case "or":
					left = new BitwiseOr(left, right);
					break;
				case "xor":
					left = new BitwiseXor(left, right);
					break;
				case "not":
					left = new BitwiseNot(left);
					break;
				case "(":
					left = new Parentheses(right, false);
					break;
				case ")":
					break;
				case "mod":
					left = new Modulo(left, right);
					break;
				case "lsl":
					left = new ShiftLeft(left, right);
					break;
				case "lsr":
					left = new LogicalShiftRight(left, right);
					break;
				case "asr":
					left = new ArithmeticShiftRight(left, right);
					break;
				case "ror":
					left = new RotateRight(left, right);
					break;
				case "rol":
					left = new RotateLeft(left, right);
					break;
				case "neg":
					left = new Negation(left);
					break;
				case "inc":
					left = new Increment(left);
					break;
				case "dec":
					left = new Decrement(left);
					break;
				default:
					left = null;
					break;
			}
		}

		return left;
	}

	/**
	 * Appends one digit or the point to the number being typed. Does nothing while
	 * CalcState.errorState is set.
	 */
	private void inputChar(char input)
	{
		if (!CalcState.errorState)
		{
			// startNewNumber means an operator key came last, so only the displayed number
			// restarts. resultShown means equals came last, so the finished calculation is dropped
			// as well and the digit begins a new one.
			if (CalcState.startNewNumber)
				CalcState.calculator.clear();
			else if (CalcState.resultShown)
			{
				CalcState.calculator.clear();
				CalcState.history.clear();
			}

			// A top entry with no label is a finished operand, such as a unary result or a closed
			// group, with no operator after it, and typing a digit discards it. If a closing
			// parenthesis had folded it with the operator before it, firstEntry holds that
			// operator's entry and is pushed back. So after 2 * ( 3 + 4 ) the digit 5 leaves 2 *
			// pending, with 5 as its right operand.
			if (CalcState.history.size() > 0 && CalcState.history.peek().getLabel() == null)
			{
				CalcState.history.pop();

				if (CalcState.firstEntry != null)
					CalcState.history.push(CalcState.firstEntry);

				refreshHistory();
			}

			// The saved pair only describes the operand that was just discarded, so it is cleared
			// on every digit, and later unary keys and equals do not reapply an old group.
			CalcState.firstEntry = null;
			CalcState.secondEntry = null;

			CalcState.startNewNumber = false;

			// A digit straight after equals also removes the trailing " =" from the history line.
			if (CalcState.resultShown)
			{
				CalcState.resultShown = false;
				refreshHistory();
			}

			CalcState.resultShown = false;

			CalcState.calculator.appendDigit(input);

			refreshDisplay();
			refreshRows();
		}
	}

	/**
	 * Applies word size (8, 16, 32 or 64), signedness, float mode and bit order. Updates the
	 * calculator, the static Expression settings, the bit panel, the option highlights and the
	 * stored preferences. Must run before applyTheme, because it assigns the selected* buttons.
	 */
	private void setFormat(int wordSize, boolean signed, boolean floatMode, boolean bigEndian)
	{
		// Switching between integer and float clears the number, the history, the saved operand
		// pair, the open-parenthesis count and the flags. A change of size, sign or order alone
		// keeps all of them.
		if (floatMode != CalcState.calculator.isFloatMode())
		{
			CalcState.calculator.clear();
			CalcState.history.clear();
			CalcState.firstEntry = null;
			CalcState.secondEntry = null;
			CalcState.openParentheses = 0;
			CalcState.resultShown = false;
			CalcState.startNewNumber = false;
		}

		// Both the calculator and the static Expression settings change. History nodes evaluated
		// later, including during repeated equals, therefore use the new size, sign and float
		// mode.
		CalcState.calculator.setWordSize(wordSize);
		CalcState.calculator.setSigned(signed);
		CalcState.calculator.setFloatMode(floatMode);
		CalcState.calculator.setBigEndian(bigEndian);

		Expression.setWordSize(wordSize);
		Expression.setSigned(signed);
		Expression.setFloatingPoint(floatMode);

		// Enables the toggles for bits inside the word: toggles 0 to wordSize-1 in big order, and
		// the last wordSize toggles in little order. With 16 bits in little order this enables
		// toggles 48 to 63, which hold value bits 8-15 and 0-7 under the byte reversal.
		for (int i = 0; i < wordSize; i++)
		{
			if (bigEndian)
			{
				bitToggles[i].setEnabled(true);
				bitToggles[i].setTextColor(CalcState.textColor);
			} else
			{
				bitToggles[64 - wordSize + i].setEnabled(true);
				bitToggles[64 - wordSize + i].setTextColor(CalcState.textColor);
			}
		}
		// The remaining toggles are unchecked, disabled and shaded. With 16 bits these are toggles
		// 16 to 63 in big order and toggles 0 to 47 in little order.
		for (int i = wordSize; i < 64; i++)
		{
			if (bigEndian)
			{
				bitToggles[i].setChecked(false);
				bitToggles[i].setEnabled(false);
				bitToggles[i].setTextColor(CalcState.shadeColor);
			} else
			{
				bitToggles[i - wordSize].setChecked(false);
				bitToggles[i - wordSize].setEnabled(false);
				bitToggles[i - wordSize].setTextColor(CalcState.shadeColor);
			}
		}
		// One label is enabled for each nibble in the word, wordSize/4 in all. In big order they
		// are counted from the end of the array, and in little order from the start. With 32 bits
		// that is labels 8-15, reading 28 down to 0, or labels 0-7, reading 4, 0, 12, 8, 20, 16,
		// 28, 24.
		for (int i = 1; i <= wordSize / 4; i++)
		{
			if (bigEndian)
			{
				bitLabels[bitLabels.length - i].setEnabled(true);
				bitLabels[bitLabels.length - i].setTextColor(CalcState.textColor);
			} else
			{
				bitLabels[i - 1].setEnabled(true);
				bitLabels[i - 1].setTextColor(CalcState.textColor);
			}
		}
		for (int i = wordSize / 4 + 1; i <= bitLabels.length; i++)
		{
			if (bigEndian)
			{
				bitLabels[bitLabels.length - i].setEnabled(false);
				bitLabels[bitLabels.length - i].setTextColor(CalcState.shadeColor);
			} else
			{
				bitLabels[i - 1].setEnabled(false);
				bitLabels[i - 1].setTextColor(CalcState.shadeColor);
			}
		}

		// All option buttons go back to the plain text colour first. The chosen ones are
		// highlighted below, and the disabled ones are shaded again.
		for (int i = 0; i < optionButtons.length; i++)
		{
			optionButtons[i].setTextColor(CalcState.textColor);
		}

		// The four choices are stored under the keys mode, sign, bits and endian and are written
		// together by apply near the end. onCreate reads the same keys.
		SharedPreferences.Editor preferenceEditor = CalcState.preferences.edit();

		// Float mode disables both sign buttons and the 8 and 16 bit buttons. The decimal point is
		// enabled only while the calculator's base is 10.
		if (floatMode)
		{
			signedButton.setEnabled(false);
			signedButton.setTextColor(CalcState.shadeColor);
			unsignedButton.setEnabled(false);
			unsignedButton.setTextColor(CalcState.shadeColor);

			wordSize16Button.setEnabled(false);
			wordSize16Button.setTextColor(CalcState.shadeColor);
			wordSize8Button.setEnabled(false);
			wordSize8Button.setTextColor(CalcState.shadeColor);

			floatButton.setTextColor(CalcState.highlightColor);
			selectedModeButton = floatButton;

			preferenceEditor.putString("mode", "float");

			if (CalcState.calculator.getBase() == 10)
			{
				decimalButton.setEnabled(true);
				decimalButton.setTextColor(CalcState.textColor);
			} else
			{
				decimalButton.setEnabled(false);
				decimalButton.setTextColor(CalcState.shadeColor);
			}
		}
		else
		{
			// Integer mode enables the sign and small-size buttons again, and disables the decimal
			// point in every base.
			signedButton.setEnabled(true);
			signedButton.setTextColor(CalcState.textColor);
			unsignedButton.setEnabled(true);
			unsignedButton.setTextColor(CalcState.textColor);

			wordSize16Button.setEnabled(true);
			wordSize16Button.setTextColor(CalcState.textColor);
			wordSize8Button.setEnabled(true);
			wordSize8Button.setTextColor(CalcState.textColor);

			preferenceEditor.putString("mode", "integer");

			integerButton.setTextColor(CalcState.highlightColor);
			selectedModeButton = integerButton;

			decimalButton.setEnabled(false);
			decimalButton.setTextColor(CalcState.shadeColor);
		}

		// In float mode the sign choice is still stored and kept as selectedSignButton, but it is
		// left unhighlighted; applyTheme makes the same check.
		if (signed)
		{
			preferenceEditor.putString("sign", "signed");
			if (selectedModeButton != floatButton)
				signedButton.setTextColor(CalcState.highlightColor);
			selectedSignButton = signedButton;
		}
		else
		{
			preferenceEditor.putString("sign", "unsigned");
			if (selectedModeButton != floatButton)
				unsignedButton.setTextColor(CalcState.highlightColor);
			selectedSignButton = unsignedButton;
		}

		// 8 and 16 bits disable the float button, and 32 and 64 bits enable it. Any other size
		// matches no case, so no size is stored or highlighted.
		switch (wordSize)
		{
			case 8 :
				preferenceEditor.putString("bits", "8");
				wordSize8Button.setTextColor(CalcState.highlightColor);
				selectedSizeButton = wordSize8Button;

				floatButton.setEnabled(false);
				floatButton.setTextColor(CalcState.shadeColor);

				break;
			case 16 :
				preferenceEditor.putString("bits", "16");
				wordSize16Button.setTextColor(CalcState.highlightColor);
				selectedSizeButton = wordSize16Button;

				floatButton.setEnabled(false);
				floatButton.setTextColor(CalcState.shadeColor);
				break;
			case 32 :
				preferenceEditor.putString("bits", "32");
				wordSize32Button.setTextColor(CalcState.highlightColor);
				selectedSizeButton = wordSize32Button;

				floatButton.setEnabled(true);
				if (selectedModeButton != floatButton)
					floatButton.setTextColor(CalcState.textColor);
				break;
			case 64 :
				preferenceEditor.putString("bits", "64");
				wordSize64Button.setTextColor(CalcState.highlightColor);
				selectedSizeButton = wordSize64Button;

				floatButton.setEnabled(true);
				if (selectedModeButton != floatButton)
					floatButton.setTextColor(CalcState.textColor);
				break;
		}

		// Big order gives every enabled toggle the plain colour again, which clears float
		// colouring left by an earlier format. The labels read 60 down to 0 in array order.
		if (bigEndian)
		{
			preferenceEditor.putString("endian", "big");
			bigEndianButton.setTextColor(CalcState.highlightColor);
			selectedEndianButton = bigEndianButton;
			for (int i = 0; i < bitToggles.length; i++)
			{
				if (bitToggles[i].isEnabled())
					bitToggles[i].setTextColor(CalcState.textColor);
			}
			bitLabels[0].setText("60");
			bitLabels[1].setText("56");
			bitLabels[2].setText("52");
			bitLabels[3].setText("48");
			bitLabels[4].setText("44");
			bitLabels[5].setText("40");
			bitLabels[6].setText("36");
			bitLabels[7].setText("32");
			bitLabels[8].setText("28");
			bitLabels[9].setText("24");
			bitLabels[10].setText("20");
			bitLabels[11].setText("16");
			bitLabels[12].setText("12");
			bitLabels[13].setText("8");
			bitLabels[14].setText("4");
			bitLabels[15].setText("0");

			// Big order puts value bit n on toggle n. The sign toggle (63, or 31 for 32 bits) gets
			// CalcState.accentColor. The exponent toggles (52–62, or 23–30) get
			// CalcState.highlightColor, matching the IEEE 754 double and single layouts.
			if (floatMode)
			{
				if (CalcState.calculator.getWordSize() == 64)
				{
					bitToggles[63].setTextColor(CalcState.accentColor);
					for (int i = 52; i < 63; i++)
					{
						bitToggles[i].setTextColor(CalcState.highlightColor);
					}
				}
				else
				{
					bitToggles[31].setTextColor(CalcState.accentColor);
					for (int i = 23; i < 31; i++)
					{
						bitToggles[i].setTextColor(CalcState.highlightColor);
					}
				}
			}
		}
		else
		{
			// Little order writes the labels in byte pairs, high nibble first. They start with the
			// byte of bits 0-7 (4, 0), then bits 8-15 (12, 8), and so on up to bits 56-63 (60,
			// 56).
			preferenceEditor.putString("endian", "little");
			littleEndianButton.setTextColor(CalcState.highlightColor);
			selectedEndianButton = littleEndianButton;
			for (int i = 0; i < bitToggles.length; i++)
			{
				if (bitToggles[i].isEnabled())
					bitToggles[i].setTextColor(CalcState.textColor);
			}
			bitLabels[0].setText("4");
			bitLabels[1].setText("0");
			bitLabels[2].setText("12");
			bitLabels[3].setText("8");
			bitLabels[4].setText("20");
			bitLabels[5].setText("16");
			bitLabels[6].setText("28");
			bitLabels[7].setText("24");
			bitLabels[8].setText("36");
			bitLabels[9].setText("32");
			bitLabels[10].setText("44");
			bitLabels[11].setText("40");
			bitLabels[12].setText("52");
			bitLabels[13].setText("48");
			bitLabels[14].setText("60");
			bitLabels[15].setText("56");

			// These are the same IEEE 754 fields under the byte reversal, where value bit i sits
			// on toggle (7 - i/8) * 8 + i % 8. For 64 bits the sign, bit 63, is toggle 7; exponent
			// bits 56-62 are toggles 0-6, and bits 52-55 are toggles 12-15. For 32 bits the sign,
			// bit 31, is toggle 39; bits 24-30 are toggles 32-38, and bit 23 is toggle 47.
			if (floatMode)
			{
				if (CalcState.calculator.getWordSize() == 64)
				{
					bitToggles[7].setTextColor(CalcState.accentColor);
					for (int i = 0; i < 7; i++)
					{
						bitToggles[i].setTextColor(CalcState.highlightColor);
					}
					for (int i = 12; i < 16; i++)
					{
						bitToggles[i].setTextColor(CalcState.highlightColor);
					}
				}
				else
				{
					bitToggles[39].setTextColor(CalcState.accentColor);
					for (int i = 32; i < 39; i++)
					{
						bitToggles[i].setTextColor(CalcState.highlightColor);
					}
					bitToggles[47].setTextColor(CalcState.highlightColor);
				}
			}
		}

		preferenceEditor.apply();

		// The mode key shows a short code: f, s or u, then the word size, then B or L, for example
		// s32B or f64L.
		String modeString = "";

		if (floatMode)
			modeString += "f";
		else if (signed)
			modeString += "s";
		else
			modeString += "u";

		modeString += Integer.toString(wordSize);

		if (bigEndian)
			modeString += "B";
		else
			modeString += "L";

		modeButton.setText(modeString);

		// Both display parts are redrawn, because the new size, sign or mode changes how the value
		// and the history are formatted.
		refreshDisplay();
		refreshHistory();
	}

	/**
	 * Handles an operator key. Does nothing while CalcState.errorState is set. An
	 * ArithmeticException from evaluation sets that flag and clears the history, and the display
	 * then shows Error until a clear.
	 */
	private void pressOperator(String input)
	{
		if (!CalcState.errorState)
		{
			try
			{
				// Maps the key label to a local event number; this numbering is separate from the
				// one inside applyOperator. An unknown label stays at -1, matches no case and only
				// causes a redraw.
				int event = -1;

				switch (input)
				{
					case "and" :
						event = 0;
						break;
					case "or" :
						event = 1;
						break;
					case "xor" :
						event = 2;
						break;
					case "lsl" :
						event = 3;
						break;
					case "lsr" :
						event = 4;
						break;
					case "asr" :
						event = 5;
						break;
					case "rol" :
						event = 6;
						break;
					case "ror" :
						event = 7;
						break;
					case "mod" :
						event = 8;
						break;
					case "/" :
						event = 9;
						break;
					case "*" :
						event = 10;
						break;
					case "+" :
						event = 11;
						break;
					case "-" :
						event = 12;
						break;
					case "not" :
						event = 13;
						break;
					case "inc" :
						event = 14;
						break;
					case "dec" :
						event = 15;
						break;
					case "neg" :
						event = 16;
						break;
					case "(" :
						event = 17;
						break;
					case ")" :
						event = 18;
						break;
					case "=" :
						event = 19;
						break;
				}

				switch (event)
				{
					case 0 : // AND
					case 1 : // OR
					case 2 : // XOR
					case 3 : // SHL
					case 4 : // SHR
					case 5 : // SAR
					case 6 : // ROL
					case 7 : // ROR
					case 8 : // MOD
					case 9 : // DIVIDE
					case 10 : // MULTIPLY
					case 11 : // ADD
					case 12 : // SUBTRACT
					case 13 : // BITNOT
					case 14 : // INC
					case 15 : // DEC
					case 16 : // NEG
					{
						// After equals, an operator starts a new history from the displayed
						// result. The old entries are cleared, and because equals left
						// startNewNumber false, the result is passed as the left operand.
						if (CalcState.resultShown)
							CalcState.history.clear();

						// A second operator key straight after another one (CalcState.startNewNumber
						// still true) passes null, so applyOperator replaces the label or applies
						// a unary to the history top. Right after "(", the displayed number is
						// used instead.
						if (CalcState.startNewNumber && !CalcState.history.isEmpty()
								&& (CalcState.history.isEmpty() || CalcState.history.peek().getLabel() == null
										|| !CalcState.history.peek().getLabel().equals("(")))
						{
							applyOperator(input, null);
						} else
						{
							applyOperator(input, CalcState.calculator.getNumber());
						}

						// CalcState.startNewNumber true means the next digit starts a new number
						// instead of extending the shown one.
						CalcState.startNewNumber = true;
						CalcState.resultShown = false;

						break;
					}
					case 17 : // PAREN
					{
						if (CalcState.resultShown)
							CalcState.history.clear();

						// While a number is being typed it is passed along; straight after an
						// operator nothing is passed. Every path in applyOperator for "(" pushes
						// an open-parenthesis marker.
						if (!CalcState.startNewNumber)
						{
							applyOperator("(", CalcState.calculator.getNumber());
						} else
						{
							applyOperator("(", null);
						}

						// CalcState.openParentheses counts open parentheses. ")" is ignored at zero,
						// and equals resets it.
						CalcState.openParentheses++;

						CalcState.startNewNumber = true;
						CalcState.resultShown = false;

						break;
					}
					case 18 : // CPAREN
					{
						if (CalcState.openParentheses == 0)
							return; // Don't close any parentheses if there are no
									// open ones

						applyOperator(")", CalcState.calculator.getNumber());
						// Only a ")" that reached applyOperator lowers the count, so the count
						// stays matched to the markers on the stack.
						CalcState.openParentheses--;

						CalcState.startNewNumber = true;
						CalcState.resultShown = false;

						break;
					}
					case 19 : // EQUALS
					{
						if (CalcState.history.isEmpty())
							return; // A calculation can only be performed after
									// one operation

						if (CalcState.resultShown)
						{
							// Repeated equals. After equals the history holds the whole expression
							// under its last operator and, on top, the last right operand labelled
							// "=". The expression is replaced by its value and the operation runs
							// again, so 2 + 3 = gives 5 and a second = gives 5 + 3 = 8.
							HistoryEntry last = CalcState.history.pop();
							HistoryEntry secondLast = CalcState.history.pop();

							CalcState.history
									.push(new HistoryEntry(secondLast.getExpression().evaluate(), secondLast.getLabel()));

							// The cast holds because equals always stores that operand as the
							// Literal returned by evaluate.
							applyOperator("=", (Literal) last.getExpression());
						} else
						{
							// On a first equals, the displayed number is the last right operand.
							applyOperator("=", CalcState.calculator.getNumber());
						}

						// CalcState.resultShown true here marks a finished result. refreshHistory
						// then shows only entry 0 with a trailing " =", and the next digit clears
						// everything.
						CalcState.startNewNumber = false;
						CalcState.resultShown = true;
						// Equals closes any groups that are still open, since applyOperator
						// collapses the whole stack.
						CalcState.openParentheses = 0;
						break;
					}
				}
			}
			catch (ArithmeticException e) {
				// Any evaluation failure switches to the Error display. Only clear, or a long
				// press on CE, resets CalcState.errorState.
				CalcState.errorState = true;
				CalcState.history.clear();
			}

			// The redraw also runs after an error, so every row shows Error.
			refreshDisplay();
			refreshHistory();
			refreshRows();
		}
	}

	/**
	 * Updates CalcState.history for one key. It receives the typed number, or null when an
	 * operator key came straight after another. Each entry holds a left operand and the operator
	 * waiting for it; "(" entries have a null expression, and a null label marks a finished
	 * operand with no operator yet. Operators other than + and - fold at once, left to right. +
	 * and - entries stay on the stack so that a later higher operator binds first, and they fold
	 * at the next + or -, at ")" and at equals. It also sets the calculator to the value to
	 * display.
	 */
	private void applyOperator(String input, Literal value)
	{
		// operand is the right-hand side while a group is closed or equals finishes. label ends as
		// the outermost operator, which is kept for repeated equals.
		Expression operand = value;
		int event = -1;
		String label = null;

		// The main branch runs when the top entry is not an open parenthesis, and always for
		// equals. With an empty stack or "(" on top, the key starts a new entry in the branches at
		// the end.
		if (CalcState.history.size() != 0 && (CalcState.history.peek().getLabel() == null
				|| !CalcState.history.peek().getLabel().equals("(")) || input.equals("="))
		{
			HistoryEntry operator = CalcState.history.peek();

			if (value == null && !input.equals("neg") && !input.equals("not") && !input.equals("inc")
					&& !input.equals("dec") && !input.equals("("))
			{
				// A binary operator pressed right after another one replaces it
				CalcState.history.peek().setLabel(input);
			} else
			{
				HistoryEntry lastOperator;

				// The entry just under the top. It is used to fold a waiting + or - when another +
				// or - arrives.
				if (CalcState.history.size() > 1)
				{
					lastOperator = CalcState.history.get(CalcState.history.size() - 2);
				} else
				{
					lastOperator = null;
				}

				// A second event numbering, independent of the one in pressOperator.
				switch (input)
				{
					case "and" :
						event = 0;
						break;
					case "or" :
						event = 1;
						break;
					case "xor" :
						event = 2;
						break;
					case "lsl" :
						event = 3;
						break;
					case "lsr" :
						event = 4;
						break;
					case "asr" :
						event = 5;
						break;
					case "ror" :
						event = 6;
						break;
					case "rol" :
						event = 7;
						break;
					case "mod" :
						event = 8;
						break;
					case "/" :
						event = 9;
						break;
					case "*" :
						event = 10;
						break;
					case "+" :
						event = 15;
						break;
					case "-" :
						event = 16;
						break;
					case "not" :
						event = 12;
						break;
					case "inc" :
						event = 13;
						break;
					case "dec" :
						event = 14;
						break;
					case "neg" :
						event = 11;
						break;
					case "(" :
						event = 17;
						break;
					case ")" :
						event = 18;
						break;
					case "=" :
						event = 19;
						break;
				}

				switch (event)
				{
					case 0 : // AND
					case 1 : // OR
					case 2 : // XOR
					case 3 : // SHL
					case 4 : // SHR
					case 5 : // SAR
					case 6 : // ROR
					case 7 : // ROL
					case 8 : // MOD
					case 9 : // DIVIDE
					case 10 : // MULTIPLY
					case 15 : // ADD
					case 16 : // SUBTRACT
					{
						if (operator.getLabel() == null) // New operation that
							// needs to be pushed
						{
							// The top is a finished operand, so its expression becomes the left
							// side instead of value. If the entry below waits with an operator
							// other than +, - or (, the two fold first. So 2 * not 3 followed by +
							// pushes Mul(2, BitwiseNot(3)) labelled +.
							Expression expression = CalcState.history.pop().getExpression();

							if (!CalcState.history.isEmpty())
							{
								HistoryEntry last = CalcState.history.peek();

								if (!last.getLabel().equals("+") && !last.getLabel().equals("-")
										&& !last.getLabel().equals("("))
								{
									last = CalcState.history.pop();
									expression = combine(last.getExpression(), expression, last.getLabel());
								}
							}

							CalcState.history.push(new HistoryEntry(expression, input));
						} else if (operator.getLabel().equals("+") || operator.getLabel().equals("-")) // Previous op was
																										// addition or
																										// subtraction
						{
							// An earlier operator sits under this + or -, and the two fold so that
							// only one + or - waits under the new entry. With 2 + 3 + on the
							// stack, typing 4 * leaves (2 + 3) + and 4 *, and the display shows 4.
							if (lastOperator != null && lastOperator.getLabel() != null
									&& !lastOperator.getLabel().equals("("))
							{
								CalcState.history.pop();
								CalcState.history.pop();

								CalcState.history.push(new HistoryEntry(
										combine(lastOperator.getExpression(), operator.getExpression(),
												lastOperator.getLabel()),
										operator.getLabel()));
							}

							// The new value is pushed with the new operator on top of the + or -
							// entry, so a following * or / binds to it first.
							CalcState.history.push(new HistoryEntry(value, input));
						} else // Combine with previous two operands and an
								// operator (left to right evaluation)
						{
							// Any other waiting operator folds now with the new value, left to
							// right. With 6 / pending, typing 2 * leaves Div(6, 2) waiting for *,
							// and the display shows 3.
							CalcState.history.pop();
							CalcState.history.push(
									new HistoryEntry(combine(operator.getExpression(), value, operator.getLabel()),
											input));
						}

						// The display shows the top entry's left side: the folded value after an
						// operator such as * or /, or just the newest operand after + or -.
						HistoryEntry current = CalcState.history.peek();

						// Evaluation runs at every binary operator key, so an ArithmeticException
						// from the folded node reaches pressOperator here rather than at equals.
						CalcState.calculator.setNumber(current.getExpression().evaluate());

						break;
					}
					case 11 : // NEGATE
					{
						// With a typed value, the negation becomes a finished operand. With null,
						// the top entry is replaced. If firstEntry is set, the top came from a
						// closed group folded with the operator before it; the saved group is
						// negated and folded again. So 2 * ( 3 + 4 ) followed by neg gives Mul(2,
						// Neg((3 + 4))) = -14, and secondEntry keeps the negated group for a
						// further key or for equals.
						if (value != null)
						{
							CalcState.history.push(new HistoryEntry(new Negation(value), null));
						} else
						{
							CalcState.history.pop();

							// Re-apply the operator that preceded the closed parenthesis
							if (CalcState.firstEntry != null)
							{
								CalcState.secondEntry = new HistoryEntry(
										new Negation(CalcState.secondEntry.getExpression()), null);
								CalcState.history.push(new HistoryEntry(
										combine(CalcState.firstEntry.getExpression(),
												CalcState.secondEntry.getExpression(), CalcState.firstEntry.getLabel()),
										null));
							} else
							{
								// Otherwise the popped entry's expression is negated and pushed as
								// a finished operand.
								CalcState.history.push(new HistoryEntry(new Negation(operator.getExpression()), null));
							}
						}

						CalcState.calculator.setNumber(CalcState.history.peek().getExpression().evaluate());

						break;
					}
					case 12 : // NOT
					{
						// The same three cases as negate, wrapping in BitwiseNot instead.
						if (value != null)
						{
							CalcState.history.push(new HistoryEntry(new BitwiseNot(value), null));
						} else
						{
							CalcState.history.pop();

							if (CalcState.firstEntry != null)
							{
								CalcState.secondEntry = new HistoryEntry(
										new BitwiseNot(CalcState.secondEntry.getExpression()), null);
								CalcState.history.push(new HistoryEntry(
										combine(CalcState.firstEntry.getExpression(),
												CalcState.secondEntry.getExpression(), CalcState.firstEntry.getLabel()),
										null));
							} else
							{
								CalcState.history.push(new HistoryEntry(new BitwiseNot(operator.getExpression()), null));
							}
						}

						CalcState.calculator.setNumber(CalcState.history.peek().getExpression().evaluate());

						break;
					}
					case 13 : // INC
					{
						// The same three cases as negate, wrapping in Increment.
						if (value != null)
						{
							CalcState.history.push(new HistoryEntry(new Increment(value), null));
						} else
						{
							CalcState.history.pop();

							if (CalcState.firstEntry != null)
							{
								CalcState.secondEntry = new HistoryEntry(
										new Increment(CalcState.secondEntry.getExpression()), null);
								CalcState.history.push(new HistoryEntry(
										combine(CalcState.firstEntry.getExpression(),
												CalcState.secondEntry.getExpression(), CalcState.firstEntry.getLabel()),
										null));
							} else
							{
								CalcState.history.push(new HistoryEntry(new Increment(operator.getExpression()), null));
							}
						}

						CalcState.calculator.setNumber(CalcState.history.peek().getExpression().evaluate());

						break;
					}
					case 14 : // DEC
					{
						// The same three cases as negate, wrapping in Decrement.
						if (value != null)
						{
							CalcState.history.push(new HistoryEntry(new Decrement(value), null));
						} else
						{
							CalcState.history.pop();

							if (CalcState.firstEntry != null)
							{
								CalcState.secondEntry = new HistoryEntry(
										new Decrement(CalcState.secondEntry.getExpression()), null);
								CalcState.history.push(new HistoryEntry(
										combine(CalcState.firstEntry.getExpression(),
												CalcState.secondEntry.getExpression(), CalcState.firstEntry.getLabel()),
										null));
							} else
							{
								CalcState.history.push(new HistoryEntry(new Decrement(operator.getExpression()), null));
							}
						}

						CalcState.calculator.setNumber(CalcState.history.peek().getExpression().evaluate());

						break;
					}
					case 17 : // (
					{
						// A finished operand on top is dropped before the open-parenthesis marker
						// is pushed. The marker's expression is null.
						if (operator.getLabel() == null)
						{
							CalcState.history.pop();
						}

						CalcState.history.push(new HistoryEntry(null, input));

						break;
					}
					case 18 : // )
					{
						// Evaluate until the matching parenthesis is reached
						while (operator.getLabel() == null || !operator.getLabel().equals("("))
						{
							// A finished operand on top becomes the right-hand side, and the loop
							// moves to the entry below it.
							if (operator.getLabel() == null) // Last op not pushed
							{
								CalcState.history.pop();
								operand = operator.getExpression();
								operator = CalcState.history.peek();
							} else if (operator.getLabel().equals("+") || operator.getLabel().equals("-")) // Previous
																											// op was
																											// addition
																											// or
																											// subtraction
							{
								// A run of + and - entries is moved onto a local stack, which
								// reverses it so the oldest comes off first, and then folds left
								// to right onto the operand. For (1 - 2 + 3), ops holds 2 + and 1
								// -. first and next give Sub(1, 2) labelled +, and the operand
								// becomes Add(Sub(1, 2), 3) = 2.
								Stack<HistoryEntry> ops = new Stack<HistoryEntry>();

								while (operator.getLabel() != null && !operator.getLabel().equals("("))
								{
									CalcState.history.pop();
									ops.push(operator);
									operator = CalcState.history.peek();
								}

								if (ops.size() > 1)
								{
									HistoryEntry first, next, previous;
									first = ops.pop();
									next = ops.pop();

									previous = new HistoryEntry(combine(first.getExpression(), next.getExpression(),
											first.getLabel()), next.getLabel());

									while (ops.size() > 0)
									{
										next = ops.pop();
										previous = new HistoryEntry(combine(previous.getExpression(),
												next.getExpression(), previous.getLabel()), next.getLabel());
									}

									operand = combine(previous.getExpression(), operand, previous.getLabel());
								} else
								{
									HistoryEntry op = ops.pop();
									operand = combine(op.getExpression(), operand, op.getLabel());
								}
							}
							else
							{
								// Any other waiting operator folds directly. For (2 + 3 * 4), the
								// 3 * entry folds first into Mul(3, 4), and then the + run gives
								// Add(2, Mul(3, 4)) = 14.
								CalcState.history.pop(); // Evaluate previous operation
								operand = combine(operator.getExpression(), operand, operator.getLabel());
								operator = CalcState.history.peek();
							}
						}

						CalcState.history.pop(); // Pop the opening parenthesis
						Expression expression = new Parentheses(operand, true); // The parenthesis expression is closed
						Expression combined;
						HistoryEntry last;

						// If the entry below waits with an operator other than +, - or (, the
						// group folds into it now. firstEntry and secondEntry save that operator
						// entry and the group, so a following unary key or equals can rebuild the
						// operation. For 2 * ( 3 + 4 ) they hold 2 * and (3 + 4).
						if (!CalcState.history.isEmpty() && !(last = CalcState.history.peek()).getLabel().equals("+")
								&& !last.getLabel().equals("-") && !last.getLabel().equals("("))
						{
							CalcState.history.pop();

							CalcState.firstEntry = last;
							CalcState.secondEntry = new HistoryEntry(expression, input);
							combined = combine(last.getExpression(), expression, last.getLabel());
						} else
						{
							combined = expression;
						}

						CalcState.history.push(new HistoryEntry(combined, null));

						// The display shows the group alone, 7 in that example, not the folded 14.
						CalcState.calculator.setNumber(expression.evaluate());

						break;
					}
					case 19 :
					{
						// A finished operand on top becomes the last right-hand side, and the
						// typed value is not used.
						if (operator.getLabel() == null) // Last op not pushed
						{
							operand = CalcState.history.pop().getExpression();
						}

						Expression expression;

						// After a folded group, the group and its operator become the pair kept
						// for repeated equals, and the folded expression is the starting result.
						if (CalcState.secondEntry != null)
						{
							Expression saved = CalcState.secondEntry.getExpression();
							label = CalcState.firstEntry.getLabel();
							expression = operand;
							operand = saved;
						} else
						{
							expression = operand;
						}

						// Folds the rest of the stack from the top down, with each entry's
						// expression as the left side of what has been built so far. A + or - that
						// has another + or - under it folds with that entry first, which keeps
						// left-to-right order. For 1 - 2 + 3 this gives Add(Sub(1, 2), 3) = 2, not
						// 1 - (2 + 3).
						while (!CalcState.history.isEmpty()) // Evaluate all the operations
						{
							HistoryEntry entry = CalcState.history.pop();

							if ((entry.getLabel().equals("+") || entry.getLabel().equals("-"))
									&& CalcState.history.size() > 0)
							{
								HistoryEntry previous = CalcState.history.peek();

								if (previous.getLabel().equals("+") || previous.getLabel().equals("-")) // There was a
																										// previous
																										// addition or
																										// subtraction
								{
									entry = new HistoryEntry(
											combine(previous.getExpression(), entry.getExpression(), previous.getLabel()),
											entry.getLabel());
									CalcState.history.pop();
								}
							}

							// label and operand end as the outermost operator and its right side;
							// for 2 + 3 they are + and 3.
							label = entry.getLabel();
							Expression next = combine(entry.getExpression(), expression, entry.getLabel());
							operand = expression;
							expression = next;
						}

						// Evaluation runs before the history is touched, so an ArithmeticException
						// leaves the history for pressOperator to clear.
						Literal result = expression.evaluate();
						CalcState.calculator.setNumber(result);

						// The history is left as two entries: the whole expression under its last
						// operator, and the evaluated right side under "=". This is the form that
						// the repeated-equals path in pressOperator unpacks.
						CalcState.history.clear();

						CalcState.openParentheses = 0;

						CalcState.history.push(new HistoryEntry(expression, label));
						CalcState.history.push(new HistoryEntry(operand.evaluate(), "="));

						break;
					}
				}
			}
		} else if (!input.equals("neg") && !input.equals("not") && !input.equals("inc") && !input.equals("dec")
				&& !input.equals("(") && !input.equals(")"))
		{
			// With an empty stack or an open parenthesis on top, a binary key pushes the typed
			// value as a new left operand.
			CalcState.history.push(new HistoryEntry(value, input));
		} else
		{
			// Unary keys and parentheses when the stack is empty or has "(" on top, using a third
			// local numbering.
			switch (input)
			{
				case "(" :
					event = 4;
					break;
				case ")" :
					event = 5;
					break;
				case "not" :
					event = 1;
					break;
				case "neg" :
					event = 0;
					break;
				case "inc" :
					event = 2;
					break;
				case "dec" :
					event = 3;
					break;
			}

			switch (event)
			{
				case 0 : // NEGATE
				{
					CalcState.history.push(new HistoryEntry(new Negation(value), null));
					break;
				}
				case 1 : // NOT
				{
					CalcState.history.push(new HistoryEntry(new BitwiseNot(value), null));
					break;
				}
				case 2 : // INC
				{
					CalcState.history.push(new HistoryEntry(new Increment(value), null));
					break;
				}
				case 3 : // DEC
				{
					CalcState.history.push(new HistoryEntry(new Decrement(value), null));
					break;
				}
				case 4 : // PAREN
				{
					CalcState.history.push(new HistoryEntry(null, input));
					break;
				}
				case 5 : // CPAREN
				{
					// With "(" on top, the marker is replaced by the closed group as a finished
					// operand, so ( 5 ) leaves 5.
					CalcState.history.pop();
					CalcState.history.push(new HistoryEntry(new Parentheses(value, true), null));
					break;
				}
			}

			HistoryEntry current = CalcState.history.peek();

			// Show the value of a completed operand
			if (current.getLabel() == null)
			{
				CalcState.calculator.setNumber(current.getExpression().evaluate());
			}
		}
	}

	/**
	 * Sets the six CalcState colours for a theme name, repaints every themed view, the status bar
	 * and the rows, and stores the name under the theme key. It relies on the selected* buttons
	 * and the toggle enabled states that setFormat left.
	 */
	private void applyTheme(String themeName)
	{
		// Only the active theme button shows X. A name that matches no case keeps the old colours
		// and marks no button.
		whiteThemeButton.setText("");
		blueThemeButton.setText("");
		redThemeButton.setText("");
		blackThemeButton.setText("");

		switch (themeName)
		{
			case "white" :
				CalcState.backgroundColor = getResources().getColor(R.color.lightThemeBg);

				CalcState.textColor = getResources().getColor(R.color.black);

				CalcState.highlightColor = getResources().getColor(R.color.blue);
				CalcState.shadeColor = getResources().getColor(R.color.whiteThemeStatusBar);
				CalcState.secondHighlightColor = getResources().getColor(R.color.green);
				CalcState.accentColor = getResources().getColor(R.color.green);

				whiteThemeButton.setText("X");

				break;
			case "blue" :
				CalcState.backgroundColor = getResources().getColor(R.color.blueThemeBg);

				CalcState.textColor = getResources().getColor(R.color.lightThemeBg);

				CalcState.highlightColor = 0xffeebe00;
				CalcState.shadeColor = getResources().getColor(R.color.blueThemeStatusBar);
				CalcState.secondHighlightColor = 0xffe075b5;
				CalcState.accentColor = getResources().getColor(R.color.green);

				blueThemeButton.setText("X");

				break;
			case "red" :
				CalcState.backgroundColor = getResources().getColor(R.color.redThemeBg);

				CalcState.textColor = getResources().getColor(R.color.lightThemeBg);

				CalcState.highlightColor = 0xff99beff;
				CalcState.shadeColor = getResources().getColor(R.color.redThemeStatusBar);
				CalcState.secondHighlightColor = 0xff85b5f5;
				CalcState.accentColor = getResources().getColor(R.color.green);

				redThemeButton.setText("X");

				break;
			case "black" :
				CalcState.backgroundColor = getResources().getColor(R.color.darkThemeBg);

				CalcState.textColor = getResources().getColor(R.color.lightThemeBg);

				CalcState.highlightColor = getResources().getColor(R.color.blue);
				CalcState.shadeColor = getResources().getColor(R.color.blackThemeStatusBar);
				CalcState.secondHighlightColor = getResources().getColor(R.color.green);
				CalcState.accentColor = getResources().getColor(R.color.green);

				blackThemeButton.setText("X");

				break;
		}

		// Every themed view gets the background colour. Those that are TextViews, including
		// buttons and toggles, get the text colour when enabled and the shade colour when not,
		// which wipes out every highlight.
		for (View view : themedViews)
		{
			if (view != null)
			{
				view.setBackgroundColor(CalcState.backgroundColor);
			}

			if (view instanceof TextView)
			{
				TextView textView = (TextView) view;

				if (textView.isEnabled())
				{
					textView.setTextColor(CalcState.textColor);
				} else
				{
					textView.setTextColor(CalcState.shadeColor);
				}
			}
		}

		// Highlights are restored from the selected* fields. The sign choice stays plain in float
		// mode, as in setFormat.
		selectedModeButton.setTextColor(CalcState.highlightColor);

		if (!CalcState.calculator.isFloatMode())
			selectedSignButton.setTextColor(CalcState.highlightColor);

		selectedSizeButton.setTextColor(CalcState.highlightColor);
		selectedEndianButton.setTextColor(CalcState.highlightColor);
		modeButton.setTextColor(CalcState.highlightColor);
		bitPanelButton.setTextColor(CalcState.highlightColor);

		for (int i = 0; i < spacers.length; i++)
		{
			if (spacers[i] != null)
			{
				spacers[i].setBackgroundColor(CalcState.shadeColor);
			}
		}

		// The view loop overwrote the float field colours, so they are applied again with the same
		// toggle indexes as setFormat.
		if (CalcState.calculator.isFloatMode())
		{
			if (CalcState.calculator.getWordSize() == 64)
			{
				if (CalcState.calculator.isBigEndian())
				{
					bitToggles[63].setTextColor(CalcState.accentColor);
					for (int i = 52; i < 63; i++)
					{
						bitToggles[i].setTextColor(CalcState.highlightColor);
					}
				}
				else
				{
					bitToggles[7].setTextColor(CalcState.accentColor);
					for (int i = 0; i < 7; i++)
					{
						bitToggles[i].setTextColor(CalcState.highlightColor);
					}
					for (int i = 12; i < 16; i++)
					{
						bitToggles[i].setTextColor(CalcState.highlightColor);
					}
				}
			}
			else
			{
				if (CalcState.calculator.isBigEndian())
				{
					bitToggles[31].setTextColor(CalcState.accentColor);
					for (int i = 23; i < 31; i++)
					{
						bitToggles[i].setTextColor(CalcState.highlightColor);
					}
				}
				else
				{
					bitToggles[39].setTextColor(CalcState.accentColor);
					for (int i = 32; i < 39; i++)
					{
						bitToggles[i].setTextColor(CalcState.highlightColor);
					}
					bitToggles[47].setTextColor(CalcState.highlightColor);
				}
			}
		}

		// Status bar colouring uses setStatusBarColor, which needs API level 21.
		if (Build.VERSION.SDK_INT >= 21)
		{
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(CalcState.shadeColor);
		}

		SharedPreferences.Editor preferenceEditor = CalcState.preferences.edit();

		preferenceEditor.putString("theme", themeName);
		preferenceEditor.apply();

		// Each row applies the new colours itself.
		hexRow.updateColor();
		decRow.updateColor();
		octRow.updateColor();
		binRow.updateColor();
	}

	/**
	 * Sets the display to the current value
	 */
	private void refreshDisplay()
	{
		// The error state shows Error in all four rows and skips the formatting.
		if (CalcState.errorState)
		{
			hexRow.setResultText("Error");
			decRow.setResultText("Error");
			octRow.setResultText("Error");
			binRow.setResultText("Error");
		}
		else
		{
			Literal lastAnswer = CalcState.calculator.getNumber();

			String hexValue;
			// Float values are formatted from the double or float value for the word size, and
			// integers use formatLong with the word size. Hexadecimal, octal and binary pass false
			// as its last argument, while decimal passes the signed setting.
			if (CalcState.calculator.isFloatMode())
			{
				if (CalcState.calculator.getWordSize() == 64)
					hexValue = NumberConverter.formatDouble(lastAnswer.evalDouble(), 16).toUpperCase();
				else
					hexValue = NumberConverter.formatFloat(lastAnswer.evalFloat(), 16).toUpperCase();
			}
			else
				hexValue = NumberConverter.formatLong(lastAnswer.evalLong(), 16, CalcState.calculator.getWordSize(), false).toUpperCase();

			String hexOut = "";

			// Builds the string from the right, with a space before every fourth digit, so 1A2B3C
			// becomes 1A 2B3C.
			for (int i = 0; i < hexValue.length(); i++)
			{
				if (i > 0 && i % 4 == 0)
				{
					hexOut = " " + hexOut;
				}

				hexOut = hexValue.charAt(hexValue.length() - 1 - i) + hexOut;
			}

			String decValue;
			if (CalcState.calculator.isFloatMode())
			{
				if (CalcState.calculator.getWordSize() == 64)
					decValue = NumberConverter.formatDouble(lastAnswer.evalDouble(), 10).toUpperCase();
				else
					decValue = NumberConverter.formatFloat(lastAnswer.evalFloat(), 10).toUpperCase();
			}
			else
				decValue = NumberConverter.formatLong(lastAnswer.evalLong(), 10, CalcState.calculator.getWordSize(), CalcState.calculator.isSigned()).toUpperCase();

			String decOut = "";

			if (CalcState.calculator.isFloatMode())
			{
				// Float decimals group only the integer part in threes, split at the point, so
				// 1234567.25 becomes 1 234 567.25. Text containing INFINITY is left as formatted.
				if (!decValue.contains("INFINITY"))
				{
					String[] temp = decValue.split("\\.");

					decValue = "";

					for (int i = 0; i < temp[0].length(); i++)
					{
						if (i > 0 && i % 3 == 0)
						{
							decValue = " " + decValue;
						}

						decValue = temp[0].charAt(temp[0].length() - 1 - i) + decValue;
					}

					if (temp.length == 2)
						decValue += "." + temp[1];
				}

			}
			else
			{
				// Integers group in threes from the right in the same way, so 1234567 becomes 1
				// 234 567.
				for (int i = 0; i < decValue.length(); i++)
				{
					if (i > 0 && i % 3 == 0)
					{
						decOut = " " + decOut;
					}

					decOut = decValue.charAt(decValue.length() - 1 - i) + decOut;
				}

				decValue = decOut;
			}

			// When hasDecimalPoint is true and the text has no E, a point is appended.
			if (CalcState.calculator.hasDecimalPoint() && !decValue.contains("E"))
				decValue += ".";

			// getTrailingZeros() zeros are appended after the formatted digits. In exponent form
			// this happens only when the text contains a -, and the zeros go before the E. A
			// mantissa fraction of exactly 0 gets one zero fewer, so 1.0E-5 with two zeros becomes
			// 1.00E-5.
			if (decValue.contains("."))
			{
				if (decValue.contains("E"))
				{
					if (decValue.contains("-"))
					{
						String[] leftRight = decValue.split("E");

						String lhs = leftRight[0];

						if (leftRight[0].split("\\.")[1].equals("0"))
							for (int i = 0; i < CalcState.calculator.getTrailingZeros() - 1; i++)
								lhs += "0";
						else
							for (int i = 0; i < CalcState.calculator.getTrailingZeros(); i++)
								lhs += "0";

						decValue = lhs + "E" + leftRight[1];
					}
				}
				else
				{
					for (int i = 0; i < CalcState.calculator.getTrailingZeros(); i++)
					{
						decValue += "0";
					}
				}
			}

			// Octal groups in threes from the right, like decimal; binary below groups in fours.
			String octValue;
			if (CalcState.calculator.isFloatMode())
			{
				if (CalcState.calculator.getWordSize() == 64)
					octValue = NumberConverter.formatDouble(lastAnswer.evalDouble(), 8);
				else
					octValue = NumberConverter.formatFloat(lastAnswer.evalFloat(), 8);
			}
			else
				octValue = NumberConverter.formatLong(lastAnswer.evalLong(), 8, CalcState.calculator.getWordSize(), false).toUpperCase();

			String octOut = "";

			for (int i = 0; i < octValue.length(); i++)
			{
				if (i > 0 && i % 3 == 0)
				{
					octOut = " " + octOut;
				}

				octOut = octValue.charAt(octValue.length() - 1 - i) + octOut;
			}

			String binValue;
			if (CalcState.calculator.isFloatMode())
			{
				if (CalcState.calculator.getWordSize() == 64)
					binValue = NumberConverter.formatDouble(lastAnswer.evalDouble(), 2);
				else
					binValue = NumberConverter.formatFloat(lastAnswer.evalFloat(), 2);
			}
			else
				binValue = NumberConverter.formatLong(lastAnswer.evalLong(), 2, CalcState.calculator.getWordSize(), false).toUpperCase();

			String binOut = "";

			for (int i = 0; i < binValue.length(); i++)
			{
				if (i > 0 && i % 4 == 0)
				{
					binOut = " " + binOut;
				}

				binOut = binValue.charAt(binValue.length() - 1 - i) + binOut;
			}

			// A nonzero value whose binary text does not start with - is padded with leading zeros
			// to whole nibbles while the base is not 2. So 101 shows as 0101.
			if (binValue.length() % 4 != 0 && lastAnswer.evalLong() != 0 && CalcState.calculator.getBase() != 2 && binValue.charAt(0) != '-')
			{
				int pad = 4 - binValue.length() % 4;

				for (int i = 0; i < pad; i++)
					binOut = "0" + binOut;
			}

			// With more than eight nibbles, the groups are joined again. In portrait the separator
			// before the last eight nibbles is a line break, so 64 bits show as two lines of eight
			// nibbles.
			String[] nibbles = binOut.split(" ");

			if (nibbles.length > 8)
			{
				int count = nibbles.length;

				binOut = "";

				while (count > 0)
				{
					if (count == 8 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
					{
						binOut += "\n";
					}
					else
					{
						if (count < nibbles.length)
							binOut += " ";
					}

					binOut += nibbles[nibbles.length - count];
					count--;
				}
			}

			hexRow.setResultText(hexOut);
			decRow.setResultText(decValue);
			octRow.setResultText(octOut);
			binRow.setResultText(binOut);
		}

	}

	/**
	 * Updates the history string
	 */
	private void refreshHistory()
	{
		String hexHistory = "", decHistory = "", octHistory = "", binHistory = "";

		// Folds the stack from the top down with combine, giving Zero to the top entry as its
		// right side. For 2 * ( 3 + this builds Mul(2, Parentheses(Add(3, Zero), open)), which
		// each row formats in its own base. A finished operand on top returns itself, since its
		// label is null.
		Expression resultExpression = new Zero();
		HistoryEntry entry;

		if (!CalcState.resultShown)
		{
			for (int i = CalcState.history.size(); i > 0; i--)
			{
				entry = CalcState.history.get(i - 1);
				resultExpression = combine(entry.getExpression(), resultExpression, entry.getLabel());
			}
		} else
		{
			// After equals only the bottom entry, the whole expression, is shown, with " ="
			// appended.
			entry = CalcState.history.get(0);
			resultExpression = entry.getExpression();
		}

		hexHistory = resultExpression.format(16);
		decHistory = resultExpression.format(10);
		octHistory = resultExpression.format(8);
		binHistory = resultExpression.format(2);

		if (CalcState.resultShown)
		{
			hexRow.setInputText(hexHistory + " =");
			decRow.setInputText(decHistory + " =");
			octRow.setInputText(octHistory + " =");
			binRow.setInputText(binHistory + " =");
		} else
		{
			hexRow.setInputText(hexHistory);
			decRow.setInputText(decHistory);
			octRow.setInputText(octHistory);
			binRow.setInputText(binHistory);
		}
	}

	private void refreshRows()
	{
		hexRow.reset();
		decRow.reset();
		octRow.reset();
		binRow.reset();
	}

	/**
	 * Makes the mode overlay and its option and theme buttons clickable and fades the overlay in
	 * over 300 ms. hideModePanel undoes each of these steps.
	 */
	private void showModePanel()
	{
		modePanel.setClickable(true);

		// Option backgrounds are repainted with the current theme background.
		for (int i = 0; i < optionButtons.length; i++)
		{
			optionButtons[i].setClickable(true);
			optionButtons[i].setBackgroundColor(CalcState.backgroundColor);
		}

		blackThemeButton.setClickable(true);
		blueThemeButton.setClickable(true);
		redThemeButton.setClickable(true);

		whiteThemeButton.setClickable(true);

		// CalcState.panelAnimating is true for the length of the fade. Row and panel clicks check
		// it so animations never overlap.
		final AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);

		animation.setAnimationListener(new AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				CalcState.panelAnimating = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				CalcState.panelAnimating = false;
			}
		});

		animation.setDuration(300);

		modePanel.setVisibility(View.VISIBLE);
		modePanel.startAnimation(animation);

		// Recorded so that onCreate can show the panel again after the activity is recreated.
		CalcState.modePanelOpen = true;
	}

	private void hideModePanel()
	{
		// Taps stop at once, before the fade finishes.
		modePanel.setClickable(false);
		for (int i = 0; i < optionButtons.length; i++)
		{
			optionButtons[i].setClickable(false);
		}
		blueThemeButton.setClickable(false);
		redThemeButton.setClickable(false);
		blackThemeButton.setClickable(false);

		whiteThemeButton.setClickable(false);

		// The panel stays visible while it fades, and it is removed from the layout only when the
		// fade ends.
		final AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);

		animation.setDuration(300);

		animation.setAnimationListener(new AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				CalcState.panelAnimating = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				modePanel.setVisibility(View.GONE);
				CalcState.panelAnimating = false;
			}
		});

		modePanel.startAnimation(animation);
		// The flag clears as the fade starts, so a recreation during the fade leaves the panel
		// closed.
		CalcState.modePanelOpen = false;
	}

	/**
	 * Binds the digit and decimal point buttons.
	 */
	private void bindDigitButtons()
	{
		for (int i = 0; i < 16; i++)
		{
			// Integer.toHexString gives a lowercase digit, so button 10 sends 'a'.
			final char digit = Integer.toHexString(i).charAt(0);

			digitButtons[i].setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					inputChar(digit);
				}
			});

			digitButtons[i].setOnTouchListener(touchListener);
		}

		decimalButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				inputChar('.');
			}
		});

		decimalButton.setOnTouchListener(touchListener);
	}

	/**
	 * Binds clear, clear entry, every operator key, equals with its auto-repeat, and the random
	 * key.
	 */
	private void bindOperatorButtons()
	{
		// The clear keys use fixed resource colours for pressed and released rather than the theme
		// colours. Returning false lets the click run.
		OnTouchListener clearTouchListener = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				int action = motionEvent.getActionMasked();

				if (action == MotionEvent.ACTION_DOWN || (action == MotionEvent.ACTION_MOVE && view.isPressed()))
				{
					view.setBackgroundColor(getResources().getColor(R.color.clearButtLight));
					view.setPressed(true);
				}
				else
				{
					view.setBackgroundColor(getResources().getColor(R.color.clearButtDark));
				}

				return false;
			}
		};

		// Clear resets everything, including the error state, the parenthesis count and the saved
		// operand pair.
		clearButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CalcState.errorState = false;
				CalcState.calculator.clear();
				CalcState.history.clear();
				CalcState.startNewNumber = false;
				CalcState.resultShown = false;
				refreshDisplay();
				refreshHistory();
				CalcState.openParentheses = 0;
				CalcState.firstEntry = null;
				CalcState.secondEntry = null;
				refreshRows();
			}
		});

		clearButton.setOnTouchListener(clearTouchListener);

		clearEntryButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clear entry does nothing in the error state, or when the top entry is a finished
				// operand.
				if (CalcState.errorState)
					return;

				if (CalcState.history.size() > 0 && CalcState.history.peek().getLabel() == null)
					return;

				// After equals, backspace edits the shown result as a new number, and the history
				// is cleared.
				if (CalcState.resultShown)
				{
					CalcState.history.clear();
					CalcState.resultShown = false;
					refreshHistory();
				}

				CalcState.startNewNumber = false;
				CalcState.resultShown = false;
				CalcState.calculator.backspace();
				refreshDisplay();
				refreshRows();
			}
		});

		clearEntryButton.setOnLongClickListener(new OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				// A long press clears the typed number and the error state. A finished operand on
				// top is dropped, the history is cleared only after equals, and other waiting
				// entries stay. Returning true consumes the press, so no click follows.
				if (CalcState.history.size() > 0 && CalcState.history.peek().getLabel() == null)
					CalcState.history.pop();

				if (CalcState.resultShown)
					CalcState.history.clear();

				CalcState.errorState = false;
				CalcState.startNewNumber = false;
				CalcState.resultShown = false;
				CalcState.calculator.clear();
				refreshDisplay();
				refreshHistory();
				refreshRows();
				return true;
			}
		});

		clearEntryButton.setOnTouchListener(clearTouchListener);

		andButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pressOperator("and");
			}
		});

		andButton.setOnTouchListener(touchListener);

		orButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pressOperator("or");
			}
		});

		orButton.setOnTouchListener(touchListener);

		notButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pressOperator("not");
			}
		});

		notButton.setOnTouchListener(touchListener);

		xorButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pressOperator("xor");
			}
		});

		xorButton.setOnTouchListener(touchListener);

		modButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pressOperator("mod");
			}
		});

		modButton.setOnTouchListener(touchListener);

		lslButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pressOperator("lsl");
			}
		});

		lslButton.setOnTouchListener(touchListener);

		lsrButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pressOperator("lsr");
			}
		});

		lsrButton.setOnTouchListener(touchListener);

		asrButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pressOperator("asr");
			}
		});

		asrButton.setOnTouchListener(touchListener);

		rorButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pressOperator("ror");
			}
		});

		rorButton.setOnTouchListener(touchListener);

		rolButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pressOperator("rol");
			}
		});

		rolButton.setOnTouchListener(touchListener);

		plusButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pressOperator("+");
			}
		});

		plusButton.setOnTouchListener(touchListener);

		minusButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pressOperator("-");
			}
		});

		minusButton.setOnTouchListener(touchListener);

		multiplyButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pressOperator("*");
			}
		});

		multiplyButton.setOnTouchListener(touchListener);

		divideButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pressOperator("/");
			}
		});

		divideButton.setOnTouchListener(touchListener);

		incButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pressOperator("inc");
			}
		});

		incButton.setOnTouchListener(touchListener);

		decButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pressOperator("dec");
			}
		});

		decButton.setOnTouchListener(touchListener);

		signButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pressOperator("neg");
			}
		});

		signButton.setOnTouchListener(touchListener);

		leftParenButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pressOperator("(");
			}
		});

		leftParenButton.setOnTouchListener(touchListener);

		rightParenButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pressOperator(")");
			}
		});

		rightParenButton.setOnTouchListener(touchListener);

		equalsButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pressOperator("=");
			}
		});

		// Holding the equals button repeats it
		OnTouchListener repeatTouchListener = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(final View view, MotionEvent motionEvent)
			{
				int action = motionEvent.getActionMasked();

				if (action == MotionEvent.ACTION_DOWN || (action == MotionEvent.ACTION_MOVE && view.isPressed()))
				{
					view.setBackgroundColor(CalcState.shadeColor);
					view.setPressed(true);

					// Only one timer runs per hold. After 500 ms it clicks equals every 100 ms.
					// Timer tasks run off the UI thread, so each click is posted with
					// runOnUiThread.
					if (repeatTimer == null)
					{
						repeatTimer = new Timer();
						repeatTimer.scheduleAtFixedRate(new TimerTask()
						{
							@Override
							public void run()
							{
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										equalsButton.callOnClick();
									}
								});
							}
						}, 500, 100);

					}
				}
				else
				{
					// Release or cancel stops the timer and sets the field to null, so the next
					// press schedules a new one; a cancelled Timer cannot schedule again.
					view.setBackgroundColor(CalcState.backgroundColor);

					if (repeatTimer != null)
						repeatTimer.cancel();

					repeatTimer = null;
				}

				return false;
			}
		};

		// Equals uses this listener instead of touchListener, and it does the same press shading.
		equalsButton.setOnTouchListener(repeatTouchListener);

		randomButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (CalcState.errorState)
					return;

				// The random key replaces the number being typed. A finished operand on top is
				// dropped first.
				if (CalcState.history.size() > 0 && CalcState.history.peek().getLabel() == null)
				{
					CalcState.history.pop();
					refreshHistory();
				}

				// 32-bit float takes the bits of a random float in [0, 1) from Math.random. In
				// little order value bit i goes to index (i % 8) + 32 + (3 - i / 8) * 8, the same
				// toggle the bit panel uses: bit 0 goes to 56 and bit 31 to 39.
				if (CalcState.calculator.getWordSize() == 32 && CalcState.calculator.isFloatMode())
				{
					int randomBits = Float.floatToIntBits((float) Math.random());

					CalcState.calculator.clear();

					for (int i = 0; i < CalcState.calculator.getWordSize(); i++)
					{
						if (CalcState.calculator.isBigEndian())
							CalcState.calculator.setBit(i, (randomBits >> i & 1) == 1);
						else
							CalcState.calculator.setBit((i % 8) + 32 + ((3 - (i / 8)) * 8), (randomBits >> i & 1) == 1);
					}
				}
				else
				{
					// Every other format takes the low word-size bits of the bit pattern of a
					// random double.
					long randomBits = Double.doubleToLongBits(Math.random());

					CalcState.calculator.clear();

					for (int i = 0; i < CalcState.calculator.getWordSize(); i++)
					{
						if (CalcState.calculator.isBigEndian())
							CalcState.calculator.setBit(i, (randomBits >> i & 1L) == 1L);
						else
							CalcState.calculator.setBit(
									(i % 8) + 64 + (((CalcState.calculator.getWordSize() - 1) - (i / 8)) * 8),
									(randomBits >> i & 1L) == 1L);
					}
				}

				// startNewNumber is cleared, so the random value is treated as the number being
				// entered.
				CalcState.startNewNumber = false;
				refreshDisplay();
			}
		});

		randomButton.setOnTouchListener(touchListener);
	}

	/**
	 * Binds the mode key, the display tap that closes the bit grid, the bit panel key and the four
	 * theme keys.
	 */
	private void bindPanelButtons()
	{
		modeButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The mode panel cannot open in the error state.
				if (!CalcState.errorState)
					showModePanel();
			}
		});

		modeButton.setOnTouchListener(touchListener);

		displayPanel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Closing is ignored while any row or panel animation runs.
				if (!hexRow.isAnimating() && !decRow.isAnimating() && !octRow.isAnimating() && !binRow.isAnimating() && !CalcState.panelAnimating)
				{
					// The display stops taking taps until the bit grid opens again.
					displayPanel.setClickable(false);
					// The bit grid fades out over 150 ms, then the key grid takes its place and
					// fades in. Meanwhile the display weight animates from 8 to 2.5 over 300 ms.
					final AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);

					animation.setAnimationListener(new AnimationListener()
					{
						@Override
						public void onAnimationStart(Animation animation)
						{
							CalcState.panelAnimating = true;
						}

						@Override
						public void onAnimationRepeat(Animation animation)
						{
						}

						@Override
						public void onAnimationEnd(Animation animation)
						{
							bitPanel.setVisibility(View.GONE);
							buttonPanel.setVisibility(View.VISIBLE);

							AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);

							fadeIn.setDuration(150);

							buttonPanel.startAnimation(fadeIn);
							CalcState.panelAnimating = false;
						}
					});

					animation.setDuration(150);

					// ObjectAnimator drives the weight property through
					// AnimationWrapper.setWeight.
					ObjectAnimator widthAnimator = ObjectAnimator.ofFloat(new AnimationWrapper(displayPanel), "weight",
							8, 2.5f);

					widthAnimator.addListener(new ObjectAnimator.AnimatorListener()
					{
						@Override
						public void onAnimationStart(Animator animator)
						{
							CalcState.panelAnimating = true;
						}

						@Override
						public void onAnimationEnd(Animator animator)
						{
							// At the end the rows take taps again, the weight is set to its final
							// 2.5, and the toggles are cleared without writing back.
							hexRow.getContainer().setClickable(true);
							decRow.getContainer().setClickable(true);
							octRow.getContainer().setClickable(true);
							binRow.getContainer().setClickable(true);
							displayPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2.5f));
							CalcState.panelAnimating = false;
							// CalcState.updatingToggles silences onCheckedChanged while the toggles
							// are cleared, so the value is not rewritten bit by bit.
							CalcState.updatingToggles = true;

							for (int i = 0; i < bitToggles.length; i++)
							{
								bitToggles[i].setChecked(false);
							}

							CalcState.updatingToggles = false;
						}

						@Override
						public void onAnimationCancel(Animator animator)
						{
							// A cancel leaves the same end state as a normal finish.
							hexRow.getContainer().setClickable(true);
							decRow.getContainer().setClickable(true);
							octRow.getContainer().setClickable(true);
							binRow.getContainer().setClickable(true);
							displayPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2.5f));
							CalcState.panelAnimating = false;
							CalcState.updatingToggles = true;

							for (int i = 0; i < bitToggles.length; i++)
							{
								bitToggles[i].setChecked(false);
							}

							CalcState.updatingToggles = false;
						}

						@Override
						public void onAnimationRepeat(Animator animator)
						{
						}
					});

					widthAnimator.setDuration(300);

					// Expands again the row that was open before the bit grid was shown.
					switch (CalcState.savedDisplay)
					{
						case "hex" :
							hexRow.expand(true);
							break;
						case "dec" :
							decRow.expand(true);
							break;
						case "oct" :
							octRow.expand(true);
							break;
						case "bin" :
							binRow.expand(true);
							break;
					}

					bitPanel.startAnimation(animation);
					widthAnimator.start();

					// Cleared as the animation starts, like modePanelOpen.
					CalcState.bitPanelOpen = false;
				}
			}
		});

		displayPanel.setClickable(false);

		bitPanelButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opening is refused in the error state or while any animation runs.
				if (CalcState.errorState || hexRow.isAnimating() || decRow.isAnimating() || octRow.isAnimating() || binRow.isAnimating() || CalcState.panelAnimating)
				{
					return;
				}

				// The toggles load the low 64 bits from evalLong with updatingToggles set, so no
				// toggle writes back. Little order reverses the bytes: value bit i goes to toggle
				// (7 - i / 8) * 8 + i % 8, so bit 0 is toggle 56 and bit 9 is toggle 49.
				long value = CalcState.calculator.getNumber().evalLong();

				CalcState.updatingToggles = true;

				for (int i = 0; i < 64; i++)
				{
					int bit;

					if (!CalcState.calculator.isBigEndian())
						bit = ((8 - ((i / 8) + 1)) * 8) + (i % 8);
					else
						bit = i;

					if ((value >>> i & 1) == 1)
						bitToggles[bit].setChecked(true);
					else
						bitToggles[bit].setChecked(false);
				}

				CalcState.updatingToggles = false;

				// The rows stop taking taps while the bit grid is open; instead the display tap
				// closes the grid.
				hexRow.getContainer().setClickable(false);
				decRow.getContainer().setClickable(false);
				octRow.getContainer().setClickable(false);
				binRow.getContainer().setClickable(false);

				// Remembers the expanded row for the closing path. If no row is expanded, bin is
				// recorded.
				if (hexRow.isExpanded())
				{
					CalcState.savedDisplay = "hex";
				} else if (decRow.isExpanded())
				{
					CalcState.savedDisplay = "dec";
				} else if (octRow.isExpanded())
				{
					CalcState.savedDisplay = "oct";
				} else
				{
					CalcState.savedDisplay = "bin";
				}

				displayPanel.setClickable(true);
				final AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);

				animation.setAnimationListener(new AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation)
					{
						CalcState.panelAnimating = true;
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						buttonPanel.setVisibility(View.GONE);
						bitPanel.setVisibility(View.VISIBLE);

						AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);

						fadeIn.setDuration(150);

						bitPanel.startAnimation(fadeIn);
						CalcState.panelAnimating = false;
					}
				});

				animation.setDuration(150);

				// The reverse of closing: the key grid fades out, the bit grid fades in, and the
				// weight goes from 2.5 to 8.
				ObjectAnimator widthAnimator = ObjectAnimator.ofFloat(new AnimationWrapper(displayPanel), "weight", 2.5f,
						8);

				widthAnimator.addListener(new ObjectAnimator.AnimatorListener()
				{
					@Override
					public void onAnimationStart(Animator animator)
					{
						CalcState.panelAnimating = true;
					}

					@Override
					public void onAnimationEnd(Animator animator)
					{
						displayPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 8));
						CalcState.panelAnimating = false;
					}

					@Override
					public void onAnimationCancel(Animator animator)
					{
						displayPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 8));
						CalcState.panelAnimating = false;
					}

					@Override
					public void onAnimationRepeat(Animator animator)
					{
					}
				});

				widthAnimator.setDuration(300);

				// All four rows collapse while the bit grid is shown.
				hexRow.collapse(true);
				decRow.collapse(true);
				octRow.collapse(true);
				binRow.collapse(true);

				buttonPanel.startAnimation(animation);
				widthAnimator.start();

				CalcState.bitPanelOpen = true;
			}
		});

		bitPanelButton.setOnTouchListener(touchListener);

		whiteThemeButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				applyTheme("white");
			}
		});

		blueThemeButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				applyTheme("blue");
			}
		});

		redThemeButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				applyTheme("red");
			}
		});

		blackThemeButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				applyTheme("black");
			}
		});
	}

	/**
	 * Each option key calls setFormat with one setting changed and the others read back from the
	 * calculator. Keys that setFormat disabled receive no clicks.
	 */
	private void bindModeButtons()
	{
		integerButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				setFormat(CalcState.calculator.getWordSize(), CalcState.calculator.isSigned(), false,
						CalcState.calculator.isBigEndian());
			}
		});

		floatButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				setFormat(CalcState.calculator.getWordSize(), CalcState.calculator.isSigned(), true,
						CalcState.calculator.isBigEndian());
			}
		});

		signedButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				setFormat(CalcState.calculator.getWordSize(), true, CalcState.calculator.isFloatMode(),
						CalcState.calculator.isBigEndian());
			}
		});

		unsignedButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				setFormat(CalcState.calculator.getWordSize(), false, CalcState.calculator.isFloatMode(),
						CalcState.calculator.isBigEndian());
			}
		});

		wordSize64Button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				setFormat(64, CalcState.calculator.isSigned(), CalcState.calculator.isFloatMode(),
						CalcState.calculator.isBigEndian());
			}
		});

		wordSize32Button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				setFormat(32, CalcState.calculator.isSigned(), CalcState.calculator.isFloatMode(),
						CalcState.calculator.isBigEndian());
			}
		});

		wordSize16Button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				setFormat(16, CalcState.calculator.isSigned(), CalcState.calculator.isFloatMode(),
						CalcState.calculator.isBigEndian());
			}
		});

		wordSize8Button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				setFormat(8, CalcState.calculator.isSigned(), CalcState.calculator.isFloatMode(),
						CalcState.calculator.isBigEndian());
			}
		});

		bigEndianButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				setFormat(CalcState.calculator.getWordSize(), CalcState.calculator.isSigned(),
						CalcState.calculator.isFloatMode(), true);
			}
		});

		littleEndianButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				setFormat(CalcState.calculator.getWordSize(), CalcState.calculator.isSigned(),
						CalcState.calculator.isFloatMode(), false);
			}
		});

		for (int i = 0; i < optionButtons.length; i++)
		{
			optionButtons[i].setOnTouchListener(touchListener);
		}
	}

	/**
	 * Builds the UI from CalcState. CalcState.firstCreation is true only until the first creation
	 * finishes. That run creates fresh state, and later runs, such as after rotation, rebuild the
	 * UI from the surviving state.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// A new list on each creation, since every creation inflates new views.
		themedViews = new ArrayList<View>();

		// A fresh history, calculator and preferences are made only on the first creation; later
		// creations reuse them from CalcState.
		if (CalcState.firstCreation)
		{
			CalcState.history = new Stack<HistoryEntry>();
			CalcState.calculator = new Calculator();
			CalcState.preferences = getPreferences(MODE_PRIVATE);
		}

		// Missing keys default to the white theme, a signed 64-bit integer and big order.
		String theme = CalcState.preferences.getString("theme", "white");
		String mode = CalcState.preferences.getString("mode", "integer");
		String sign = CalcState.preferences.getString("sign", "signed");
		String bits = CalcState.preferences.getString("bits", "64");
		String endian = CalcState.preferences.getString("endian", "big");

		modePanel = (LinearLayout) findViewById(R.id.ModeSelectPanel);

		displayPanel = (LinearLayout) findViewById(R.id.display);
		buttonPanel = (LinearLayout) findViewById(R.id.buttonTable);
		bitPanel = (LinearLayout) findViewById(R.id.bitButtons);

		TextView hexTitle = (TextView) findViewById(R.id.hexTitle);
		TextView hexValue = (TextView) findViewById(R.id.hexOut);
		TextView hexResult = (TextView) findViewById(R.id.hexHistory);
		hexRow = new DisplayRow((LinearLayout) findViewById(R.id.hexRow), hexTitle, hexValue, hexResult);

		TextView decTitle = (TextView) findViewById(R.id.decTitle);
		TextView decValue = (TextView) findViewById(R.id.decOut);
		TextView decResult = (TextView) findViewById(R.id.decHistory);
		decRow = new DisplayRow((LinearLayout) findViewById(R.id.decRow), decTitle, decValue, decResult);

		TextView octTitle = (TextView) findViewById(R.id.octTitle);
		TextView octValue = (TextView) findViewById(R.id.octOut);
		TextView octResult = (TextView) findViewById(R.id.octHistory);
		octRow = new DisplayRow((LinearLayout) findViewById(R.id.octRow), octTitle, octValue, octResult);

		TextView binTitle = (TextView) findViewById(R.id.binTitle);
		TextView binValue = (TextView) findViewById(R.id.binOut);
		TextView binResult = (TextView) findViewById(R.id.binHistory);
		binRow = new DisplayRow((LinearLayout) findViewById(R.id.binRow), binTitle, binValue, binResult);

		clearButton = (Button) findViewById(R.id.clearButton);
		clearEntryButton = (Button) findViewById(R.id.ceButton);
		decimalButton = (Button) findViewById(R.id.decimalButton);
		equalsButton = (Button) findViewById(R.id.equalsButton);
		divideButton = (Button) findViewById(R.id.divideButton);
		multiplyButton = (Button) findViewById(R.id.starButton);
		minusButton = (Button) findViewById(R.id.minusButton);
		plusButton = (Button) findViewById(R.id.plusButton);
		andButton = (Button) findViewById(R.id.andButton);
		orButton = (Button) findViewById(R.id.orButton);
		notButton = (Button) findViewById(R.id.notButton);
		xorButton = (Button) findViewById(R.id.xorButton);
		modButton = (Button) findViewById(R.id.modButton);
		lslButton = (Button) findViewById(R.id.lslButton);
		lsrButton = (Button) findViewById(R.id.lsrButton);
		asrButton = (Button) findViewById(R.id.asrButton);
		rorButton = (Button) findViewById(R.id.rorButton);
		rolButton = (Button) findViewById(R.id.rolButton);
		bitPanelButton = (Button) findViewById(R.id.bitButton);
		modeButton = (Button) findViewById(R.id.modeButton);
		incButton = (Button) findViewById(R.id.incButton);
		decButton = (Button) findViewById(R.id.decButton);
		randomButton = (Button) findViewById(R.id.randButton);
		leftParenButton = (Button) findViewById(R.id.leftPButton);
		rightParenButton = (Button) findViewById(R.id.rightPButton);
		signButton = (Button) findViewById(R.id.signButton);

		integerButton = (Button) findViewById(R.id.integerButton);
		floatButton = (Button) findViewById(R.id.floatButton);

		signedButton = (Button) findViewById(R.id.signedButton);
		unsignedButton = (Button) findViewById(R.id.unsignedButton);

		wordSize64Button = (Button) findViewById(R.id.button64);
		wordSize32Button = (Button) findViewById(R.id.button32);
		wordSize16Button = (Button) findViewById(R.id.button16);
		wordSize8Button = (Button) findViewById(R.id.button8);

		bigEndianButton = (Button) findViewById(R.id.bigButton);
		littleEndianButton = (Button) findViewById(R.id.littleButton);

		whiteThemeButton = (Button) findViewById(R.id.WhiteThemeButton);
		blueThemeButton = (Button) findViewById(R.id.BlueThemeButton);
		redThemeButton = (Button) findViewById(R.id.RedThemeButton);
		blackThemeButton = (Button) findViewById(R.id.BlackThemeButton);

		// Digit keys in value order, 0 to f.
		digitButtons = new Button[] {
				(Button) findViewById(R.id.butt0),
				(Button) findViewById(R.id.butt1),
				(Button) findViewById(R.id.butt2),
				(Button) findViewById(R.id.butt3),
				(Button) findViewById(R.id.butt4),
				(Button) findViewById(R.id.butt5),
				(Button) findViewById(R.id.butt6),
				(Button) findViewById(R.id.butt7),
				(Button) findViewById(R.id.butt8),
				(Button) findViewById(R.id.butt9),
				(Button) findViewById(R.id.aButton),(Button) findViewById(R.id.bButton),
				(Button) findViewById(R.id.cButton),
				(Button) findViewById(R.id.dButton),
				(Button) findViewById(R.id.eButton),
				(Button) findViewById(R.id.fButton)
		};

		// Each toggle's index equals the number in its id, and that index is handed to setBit.
		bitToggles = new ToggleButton[] {
				(ToggleButton) findViewById(R.id.bitButton0),
				(ToggleButton) findViewById(R.id.bitButton1),
				(ToggleButton) findViewById(R.id.bitButton2),
				(ToggleButton) findViewById(R.id.bitButton3),
				(ToggleButton) findViewById(R.id.bitButton4),
				(ToggleButton) findViewById(R.id.bitButton5),
				(ToggleButton) findViewById(R.id.bitButton6),
				(ToggleButton) findViewById(R.id.bitButton7),
				(ToggleButton) findViewById(R.id.bitButton8),
				(ToggleButton) findViewById(R.id.bitButton9),
				(ToggleButton) findViewById(R.id.bitButton10),
				(ToggleButton) findViewById(R.id.bitButton11),
				(ToggleButton) findViewById(R.id.bitButton12),
				(ToggleButton) findViewById(R.id.bitButton13),
				(ToggleButton) findViewById(R.id.bitButton14),
				(ToggleButton) findViewById(R.id.bitButton15),
				(ToggleButton) findViewById(R.id.bitButton16),
				(ToggleButton) findViewById(R.id.bitButton17),
				(ToggleButton) findViewById(R.id.bitButton18),
				(ToggleButton) findViewById(R.id.bitButton19),
				(ToggleButton) findViewById(R.id.bitButton20),
				(ToggleButton) findViewById(R.id.bitButton21),
				(ToggleButton) findViewById(R.id.bitButton22),
				(ToggleButton) findViewById(R.id.bitButton23),
				(ToggleButton) findViewById(R.id.bitButton24),
				(ToggleButton) findViewById(R.id.bitButton25),
				(ToggleButton) findViewById(R.id.bitButton26),
				(ToggleButton) findViewById(R.id.bitButton27),
				(ToggleButton) findViewById(R.id.bitButton28),
				(ToggleButton) findViewById(R.id.bitButton29),
				(ToggleButton) findViewById(R.id.bitButton30),
				(ToggleButton) findViewById(R.id.bitButton31),
				(ToggleButton) findViewById(R.id.bitButton32),
				(ToggleButton) findViewById(R.id.bitButton33),
				(ToggleButton) findViewById(R.id.bitButton34),
				(ToggleButton) findViewById(R.id.bitButton35),
				(ToggleButton) findViewById(R.id.bitButton36),
				(ToggleButton) findViewById(R.id.bitButton37),
				(ToggleButton) findViewById(R.id.bitButton38),
				(ToggleButton) findViewById(R.id.bitButton39),
				(ToggleButton) findViewById(R.id.bitButton40),
				(ToggleButton) findViewById(R.id.bitButton41),
				(ToggleButton) findViewById(R.id.bitButton42),
				(ToggleButton) findViewById(R.id.bitButton43),
				(ToggleButton) findViewById(R.id.bitButton44),
				(ToggleButton) findViewById(R.id.bitButton45),
				(ToggleButton) findViewById(R.id.bitButton46),
				(ToggleButton) findViewById(R.id.bitButton47),
				(ToggleButton) findViewById(R.id.bitButton48),
				(ToggleButton) findViewById(R.id.bitButton49),
				(ToggleButton) findViewById(R.id.bitButton50),
				(ToggleButton) findViewById(R.id.bitButton51),
				(ToggleButton) findViewById(R.id.bitButton52),
				(ToggleButton) findViewById(R.id.bitButton53),
				(ToggleButton) findViewById(R.id.bitButton54),
				(ToggleButton) findViewById(R.id.bitButton55),
				(ToggleButton) findViewById(R.id.bitButton56),
				(ToggleButton) findViewById(R.id.bitButton57),
				(ToggleButton) findViewById(R.id.bitButton58),
				(ToggleButton) findViewById(R.id.bitButton59),
				(ToggleButton) findViewById(R.id.bitButton60),
				(ToggleButton) findViewById(R.id.bitButton61),
				(ToggleButton) findViewById(R.id.bitButton62),
				(ToggleButton) findViewById(R.id.bitButton63)
		};

		// Labels in id order from bits60 down to bits0. setFormat sets their text for the bit
		// order.
		bitLabels = new TextView[] {
				(TextView) findViewById(R.id.bits60),(TextView) findViewById(R.id.bits56),
				(TextView) findViewById(R.id.bits52), (TextView) findViewById(R.id.bits48),
				(TextView) findViewById(R.id.bits44), (TextView) findViewById(R.id.bits40),
				(TextView) findViewById(R.id.bits36), (TextView) findViewById(R.id.bits32),
				(TextView) findViewById(R.id.bits28), (TextView) findViewById(R.id.bits24),
				(TextView) findViewById(R.id.bits20), (TextView) findViewById(R.id.bits16),
				(TextView) findViewById(R.id.bits12), (TextView) findViewById(R.id.bits8),
				(TextView) findViewById(R.id.bits4), (TextView) findViewById(R.id.bits0)
		};

		spacers = new Space[] {
				(Space) findViewById(R.id.space0),(Space) findViewById(R.id.space1),(Space) findViewById(R.id.space2),
				(Space) findViewById(R.id.space3),(Space) findViewById(R.id.space4),(Space) findViewById(R.id.space5),
				(Space) findViewById(R.id.space6),(Space) findViewById(R.id.space7),(Space) findViewById(R.id.space8),
				(Space) findViewById(R.id.space9),(Space) findViewById(R.id.space10),(Space) findViewById(R.id.space11)
		};

		optionButtons = new Button[] {	integerButton, floatButton, signedButton, unsignedButton,
										wordSize64Button, wordSize32Button, wordSize16Button, wordSize8Button,
										bigEndianButton, littleEndianButton };

		// The views that applyTheme repaints. The theme buttons, the two clear keys and the
		// spacers are not in the list.
		themedViews.add(modeButton);
		themedViews.add(andButton);
		themedViews.add(orButton);
		themedViews.add(notButton);
		themedViews.add(xorButton);
		themedViews.add(bitPanelButton);
		themedViews.add(incButton);
		themedViews.add(decButton);
		themedViews.add(lslButton);
		themedViews.add(lsrButton);
		themedViews.add(asrButton);
		themedViews.add(randomButton);
		themedViews.add(leftParenButton);
		themedViews.add(rightParenButton);
		themedViews.add(rolButton);
		themedViews.add(rorButton);
		themedViews.add(modButton);
		themedViews.add(divideButton);
		themedViews.add(multiplyButton);
		themedViews.add(minusButton);
		themedViews.add(plusButton);
		themedViews.add(equalsButton);
		themedViews.add(signButton);
		themedViews.add(decimalButton);

		themedViews.add(integerButton);
		themedViews.add(floatButton);
		themedViews.add(signedButton);
		themedViews.add(unsignedButton);
		themedViews.add(wordSize64Button);
		themedViews.add(wordSize32Button);
		themedViews.add(wordSize16Button);
		themedViews.add(wordSize8Button);
		themedViews.add(bigEndianButton);
		themedViews.add(littleEndianButton);

		themedViews.add(hexTitle);
		themedViews.add(hexValue);
		themedViews.add(hexResult);

		themedViews.add(decTitle);
		themedViews.add(decValue);
		themedViews.add(decResult);

		themedViews.add(octTitle);
		themedViews.add(octValue);
		themedViews.add(octResult);

		themedViews.add(binTitle);
		themedViews.add(binValue);
		themedViews.add(binResult);

		themedViews.add(displayPanel);
		themedViews.add(bitPanel);
		themedViews.add(buttonPanel);

		themedViews.add(findViewById(R.id.masterLayout));

		for (int i = 0; i < bitToggles.length; i++)
			themedViews.add(bitToggles[i]);

		for (int i = 0; i < digitButtons.length; i++)
			themedViews.add(digitButtons[i]);

		for (int i = 0; i < bitLabels.length; i++)
			themedViews.add(bitLabels[i]);

		// Assigned before any setOnTouchListener call below or in the bind methods. A binding made
		// earlier would attach null and lose the press shading.
		touchListener = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				int action = motionEvent.getActionMasked();

				if (action == MotionEvent.ACTION_DOWN || (action == MotionEvent.ACTION_MOVE && view.isPressed()))
				{
					view.setBackgroundColor(CalcState.shadeColor);
					view.setPressed(true);
				}
				else
				{
					view.setBackgroundColor(CalcState.backgroundColor);
				}

				return false;
			}
		};

		for (int i = 0; i < bitToggles.length; i++)
		{
			final int index = i;
			bitToggles[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
				{
					// Ignored while code sets toggles in bulk.
					if (CalcState.updatingToggles)
						return;

					// Flipping a bit edits the number being entered. After equals the history is
					// dropped, and a finished operand on top is discarded with its saved operator
					// restored, as in inputChar.
					if (CalcState.resultShown)
					{
						CalcState.history.clear();
						CalcState.resultShown = false;
						refreshHistory();
					}

					if (CalcState.history.size() > 0 && CalcState.history.peek().getLabel() == null)
					{
						CalcState.history.pop();

						if (CalcState.firstEntry != null)
							CalcState.history.push(CalcState.firstEntry);

						refreshHistory();
					}

					// The toggle index, not the value bit number, is passed to setBit.
					CalcState.calculator.setBit(index, isChecked);

					CalcState.firstEntry = null;
					CalcState.secondEntry = null;

					CalcState.startNewNumber = false;
					CalcState.resultShown = false;

					refreshDisplay();
				}
			});

			bitToggles[i].setOnTouchListener(touchListener);
		}

		// A tap on the overlay itself closes it.
		modePanel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				hideModePanel();
			}
		});

		hexRow.getContainer().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (hexRow.isAnimating() || decRow.isAnimating() || octRow.isAnimating() || binRow.isAnimating() || CalcState.panelAnimating)
					return;

				hexRow.expand(true);
				decRow.collapse(true);
				octRow.collapse(true);
				binRow.collapse(true);

				// Hexadecimal enables keys 2 to f. These loops start at 2, so 0 and 1 stay enabled
				// in every base.
				for (int i = 2; i < 16; i++)
				{
					digitButtons[i].setEnabled(true);
					digitButtons[i].setTextColor(CalcState.textColor);
				}

				// In float mode the point is shaded outside base 10.
				if (CalcState.calculator.isFloatMode())
				{
					decimalButton.setEnabled(false);
					decimalButton.setTextColor(CalcState.shadeColor);
				}

				CalcState.calculator.setBase(16);

				refreshDisplay();
			}
		});

		decRow.getContainer().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (hexRow.isAnimating() || decRow.isAnimating() || octRow.isAnimating() || binRow.isAnimating() || CalcState.panelAnimating)
					return;

				hexRow.collapse(true);
				decRow.expand(true);
				octRow.collapse(true);
				binRow.collapse(true);

				for (int i = 2; i < 16; i++)
				{
					// Decimal enables 2 to 9 and shades a to f, and in float mode it is the only
					// base that enables the point.
					if (i < 10)
					{
						digitButtons[i].setEnabled(true);
						digitButtons[i].setTextColor(CalcState.textColor);
					} else
					{
						digitButtons[i].setEnabled(false);
						digitButtons[i].setTextColor(CalcState.shadeColor);
					}
				}

				if (CalcState.calculator.isFloatMode())
				{
					decimalButton.setEnabled(true);
					decimalButton.setTextColor(CalcState.textColor);
				}

				CalcState.calculator.setBase(10);

				refreshDisplay();
			}
		});

		octRow.getContainer().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (hexRow.isAnimating() || decRow.isAnimating() || octRow.isAnimating() || binRow.isAnimating() || CalcState.panelAnimating)
					return;

				hexRow.collapse(true);
				decRow.collapse(true);
				octRow.expand(true);
				binRow.collapse(true);

				for (int i = 2; i < 16; i++)
				{
					// Octal enables 2 to 7 and shades the rest.
					if (i < 8)
					{
						digitButtons[i].setEnabled(true);
						digitButtons[i].setTextColor(CalcState.textColor);
					} else
					{
						digitButtons[i].setEnabled(false);
						digitButtons[i].setTextColor(CalcState.shadeColor);
					}
				}

				if (CalcState.calculator.isFloatMode())
				{
					decimalButton.setEnabled(false);
					decimalButton.setTextColor(CalcState.shadeColor);
				}

				CalcState.calculator.setBase(8);

				refreshDisplay();
			}
		});

		binRow.getContainer().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (hexRow.isAnimating() || decRow.isAnimating() || octRow.isAnimating() || binRow.isAnimating() || CalcState.panelAnimating)
					return;

				hexRow.collapse(true);
				decRow.collapse(true);
				octRow.collapse(true);
				binRow.expand(true);

				// Binary shades every key from 2 up.
				for (int i = 2; i < 16; i++)
				{
					digitButtons[i].setEnabled(false);
					digitButtons[i].setTextColor(CalcState.shadeColor);
				}

				if (CalcState.calculator.isFloatMode())
				{
					decimalButton.setEnabled(false);
					decimalButton.setTextColor(CalcState.shadeColor);
				}

				CalcState.calculator.setBase(2);

				refreshDisplay();
			}
		});

		// Restores the stored format. An unrecognised bits value falls back to 8.
		if (mode.equals("integer"))
		{
			int wordSize = 8; // Default word size

			switch (bits)
			{
				case "8" :
					wordSize = 8;
					break;
				case "16" :
					wordSize = 16;
					break;
				case "32" :
					wordSize = 32;
					break;
				case "64" :
					wordSize = 64;
					break;
			}

			setFormat(wordSize, sign.equals("signed"), false, endian.equals("big"));
		} else if (mode.equals("float"))
		{
			// Float mode uses 16, 32 or 64 from the stored value, and 8 for anything else.
			int wordSize = 8; // Default word size

			switch (bits)
			{
				case "16" :
					wordSize = 16;
					break;
				case "32" :
					wordSize = 32;
					break;
				case "64" :
					wordSize = 64;
					break;
			}

			setFormat(wordSize, sign.equals("signed"), true, endian.equals("big"));
		} else
		{

			// Other stored modes are compact names such as s16 or f64. Each one maps to a fixed
			// format in big order.
			switch (mode)
			{
				case "s8" :
					setFormat(8, true, false, true);
					break;
				case "u8" :
					setFormat(8, false, false, true);
					break;
				case "s16" :
					setFormat(16, true, false, true);
					break;
				case "u16" :
					setFormat(16, false, false, true);
					break;
				case "s32" :
					setFormat(32, true, false, true);
					break;
				case "u32" :
					setFormat(32, false, false, true);
					break;
				case "f32" :
					setFormat(32, true, true, true);
					break;
				case "s64" :
					setFormat(64, true, false, true);
					break;
				case "u64" :
					setFormat(64, false, false, true);
					break;
				case "f64" :
					setFormat(64, true, true, true);
					break;
			}
		}

		// The listeners are bound only after the format and theme are set, and the display is
		// drawn last.
		applyTheme(theme);

		bindDigitButtons();
		bindOperatorButtons();
		bindPanelButtons();
		bindModeButtons();

		refreshDisplay();
		refreshHistory();

		// The first creation opens the decimal row without animation.
		if (CalcState.firstCreation)
		{
			hexRow.collapse(false);
			decRow.expand(false);
			octRow.collapse(false);
			binRow.collapse(false);
		} else
		{
			// CalcState.bitPanelOpen means the bit panel was open. It is rebuilt here without
			// animation, with the display at weight 8.
			if (CalcState.bitPanelOpen)
			{
				long value = CalcState.calculator.getNumber().evalLong();

				CalcState.updatingToggles = true;

				for (int i = 0; i < 64; i++)
				{
					// The same toggle as when the panel opened: little order reverses the bytes.
					int bit = CalcState.calculator.isBigEndian() ? i : ((8 - ((i / 8) + 1)) * 8) + (i % 8);

					if ((value >>> i & 1) == 1)
						bitToggles[bit].setChecked(true);
					else
						bitToggles[bit].setChecked(false);
				}

				CalcState.updatingToggles = false;

				hexRow.getContainer().setClickable(false);
				decRow.getContainer().setClickable(false);
				octRow.getContainer().setClickable(false);
				binRow.getContainer().setClickable(false);

				displayPanel.setClickable(true);

				buttonPanel.setVisibility(View.GONE);
				bitPanel.setVisibility(View.VISIBLE);

				displayPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 8));

				hexRow.collapse(false);
				decRow.collapse(false);
				octRow.collapse(false);
				binRow.collapse(false);
			}
			else
			{
				// Otherwise the expanded row follows the saved base.
				if (CalcState.calculator.getBase() == 16)
				{
					hexRow.expand(false);
					decRow.collapse(false);
					octRow.collapse(false);
					binRow.collapse(false);
				}
				else if (CalcState.calculator.getBase() == 10)
				{
					hexRow.collapse(false);
					decRow.expand(false);
					octRow.collapse(false);
					binRow.collapse(false);
				}
				else if (CalcState.calculator.getBase() == 8)
				{
					hexRow.collapse(false);
					decRow.collapse(false);
					octRow.expand(false);
					binRow.collapse(false);
				}
				else
				{
					hexRow.collapse(false);
					decRow.collapse(false);
					octRow.collapse(false);
					binRow.expand(false);
				}
			}

			// An open mode panel is restored without its fade.
			if (CalcState.modePanelOpen)
			{
				modePanel.setClickable(true);
				for (int i = 0; i < optionButtons.length; i++)
				{
					optionButtons[i].setClickable(true);
					optionButtons[i].setBackgroundColor(CalcState.backgroundColor);
				}
				blueThemeButton.setClickable(true);
				redThemeButton.setClickable(true);
				blackThemeButton.setClickable(true);
				whiteThemeButton.setClickable(true);
				modePanel.setVisibility(View.VISIBLE);
			}

			// The new keys are enabled or shaded for the saved base, using the same rules as the
			// row click handlers.
			if (CalcState.calculator.getBase() == 16)
			{
				for (int i = 2; i < 16; i++)
				{
					digitButtons[i].setEnabled(true);
					digitButtons[i].setTextColor(CalcState.textColor);
				}

				if (CalcState.calculator.isFloatMode())
				{
					decimalButton.setEnabled(false);
					decimalButton.setTextColor(CalcState.shadeColor);
				}
			}
			else if (CalcState.calculator.getBase() == 10)
			{
				for (int i = 2; i < 16; i++)
				{
					if (i < 10)
					{
						digitButtons[i].setEnabled(true);
						digitButtons[i].setTextColor(CalcState.textColor);
					} else
					{
						digitButtons[i].setEnabled(false);
						digitButtons[i].setTextColor(CalcState.shadeColor);
					}
				}

				if (CalcState.calculator.isFloatMode())
				{
					decimalButton.setEnabled(true);
					decimalButton.setTextColor(CalcState.textColor);
				}
			}
			else if (CalcState.calculator.getBase() == 8)
			{
				for (int i = 2; i < 16; i++)
				{
					if (i < 8)
					{
						digitButtons[i].setEnabled(true);
						digitButtons[i].setTextColor(CalcState.textColor);
					} else
					{
						digitButtons[i].setEnabled(false);
						digitButtons[i].setTextColor(CalcState.shadeColor);
					}
				}

				if (CalcState.calculator.isFloatMode())
				{
					decimalButton.setEnabled(false);
					decimalButton.setTextColor(CalcState.shadeColor);
				}
			}
			else
			{
				for (int i = 2; i < 16; i++)
				{
					digitButtons[i].setEnabled(false);
					digitButtons[i].setTextColor(CalcState.shadeColor);
				}

				if (CalcState.calculator.isFloatMode())
				{
					decimalButton.setEnabled(false);
					decimalButton.setTextColor(CalcState.shadeColor);
				}
			}
		}

		// From here on, creations reuse the state kept in CalcState.
		CalcState.firstCreation = false;
	}

	/**
	 * Maps hardware key characters to the on-screen keys through callOnClick, so they share the
	 * click handlers. Keys are ignored while the mode panel or the bit grid is visible. Handled
	 * keys return false and other keys return true.
	 */
	@Override
	public boolean onKeyDown(int code, KeyEvent event) {
		super.onKeyDown(code, event);

		if (modePanel.getVisibility() == View.VISIBLE || bitPanel.getVisibility() == View.VISIBLE)
			return true;

		boolean result = true;

		switch (event.getUnicodeChar()) {
			case '0' :
				// Digit keys click only when their button is enabled, so digits outside the
				// current base are dropped. The other keys click without that check.
				if (digitButtons[0].isEnabled())
					digitButtons[0].callOnClick();
				result = false;
				break;
			case '1' :
				if (digitButtons[1].isEnabled())
					digitButtons[1].callOnClick();
				result = false;
				break;
			case '2' :
				if (digitButtons[2].isEnabled())
					digitButtons[2].callOnClick();
				result = false;
				break;
			case '3' :
				if (digitButtons[3].isEnabled())
					digitButtons[3].callOnClick();
				result = false;
				break;
			case '4' :
				if (digitButtons[4].isEnabled())
					digitButtons[4].callOnClick();
				result = false;
				break;
			case '5' :
				if (digitButtons[5].isEnabled())
					digitButtons[5].callOnClick();
				result = false;
				break;
			case '6' :
				if (digitButtons[6].isEnabled())
					digitButtons[6].callOnClick();
				result = false;
				break;
			case '7' :
				if (digitButtons[7].isEnabled())
					digitButtons[7].callOnClick();
				result = false;
				break;
			case '8' :
				if (digitButtons[8].isEnabled())
					digitButtons[8].callOnClick();
				result = false;
				break;
			case '9' :
				if (digitButtons[9].isEnabled())
					digitButtons[9].callOnClick();
				result = false;
				break;
			case 'a' :
			case 'A' :
				if (digitButtons[10].isEnabled())
					digitButtons[10].callOnClick();
				result = false;
				break;
			case 'b' :
			case 'B' :
				if (digitButtons[11].isEnabled())
					digitButtons[11].callOnClick();
				result = false;
				break;
			case 'c' :
			case 'C' :
				if (digitButtons[12].isEnabled())
					digitButtons[12].callOnClick();
				result = false;
				break;
			case 'd' :
			case 'D' :
				if (digitButtons[13].isEnabled())
					digitButtons[13].callOnClick();
				result = false;
				break;
			case 'e' :
			case 'E' :
				if (digitButtons[14].isEnabled())
					digitButtons[14].callOnClick();
				result = false;
				break;
			case 'f' :
			case 'F' :
				if (digitButtons[15].isEnabled())
					digitButtons[15].callOnClick();
				result = false;
				break;
			case '.' :
			case ',' :
				decimalButton.callOnClick();
				result = false;
				break;
			case '*' :
				multiplyButton.callOnClick();
				result = false;
				break;
			case '+' :
				plusButton.callOnClick();
				result = false;
				break;
			case '-' :
				minusButton.callOnClick();
				result = false;
				break;
			case '/' :
			case 247 :
				divideButton.callOnClick();
				result = false;
				break;
			case '=' :
				equalsButton.callOnClick();
				result = false;
				break;
			case '(' :
				leftParenButton.callOnClick();
				result = false;
				break;
			case ')' :
				rightParenButton.callOnClick();
				result = false;
				break;
		}

		// Delete and Enter are matched by key code: Delete acts as clear entry and Enter as
		// equals.
		if (code == KeyEvent.KEYCODE_DEL)
		{
			clearEntryButton.callOnClick();
			result = false;
		}
		else if (code == KeyEvent.KEYCODE_ENTER)
		{
			equalsButton.callOnClick();
			result = false;
		}

		return result;
	}

	@Override
	public boolean onKeyUp(int code, KeyEvent event)
	{
		super.onKeyUp(code, event);

		// The same panel check as in onKeyDown.
		if (modePanel.getVisibility() == View.VISIBLE || bitPanel.getVisibility() == View.VISIBLE)
			return true;

		boolean result = true;

		// Equals already ran on key down; running it again here would repeat it.
		if (code == KeyEvent.KEYCODE_ENTER)
		{
			result = false;
		}

		return result;
	}

	/**
	 * Back closes the mode panel first, then the bit grid, through their own click handlers so the
	 * usual animations and flags apply. Otherwise the default back action runs.
	 */
	@Override
	public void onBackPressed()
	{
		if (modePanel.getVisibility() == View.VISIBLE)
		{
			modePanel.callOnClick();
		} else if (bitPanel.getVisibility() == View.VISIBLE)
		{
			displayPanel.callOnClick();
		} else
		{
			super.onBackPressed();
		}
	}

	/**
	 * Exposes the display panel's layout weight as a float property named weight, for
	 * ObjectAnimator.
	 */
	private class AnimationWrapper
	{
		private LinearLayout layout;

		AnimationWrapper(LinearLayout layout)
		{
			this.layout = layout;
		}


		@Keep
		void setWeight(float weight)
		{
			// Each frame installs new layout parameters, MATCH_PARENT in both directions, with the
			// given weight.
			layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, weight));
		}


	}

}
