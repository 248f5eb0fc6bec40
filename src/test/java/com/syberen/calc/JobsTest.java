/*
 * Exercises MainActivity end to end through the Screen base class, which launches the activity
 * fresh before each test with CalcState reset, and which presses, types and reads views by id
 * name. Tests press buttons, type keys, rotate or relaunch, then check the four output rows, their
 * history lines, view visibility, enabled state, colours and bit toggles. The static CalcState,
 * the activity's views and its preferences carry state from one step to the next, so each
 * assertion depends on the order of the presses before it.
 */
package com.syberen.calc;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One test for each job of JOBS.md, driving the screen as a user does.
 */
public class JobsTest extends Screen
{
	/**
	 * Pressing the mode panel itself closes it, as modePanelSetsTheFormat shows.
	 */
	private static final String MODE_PANEL = "ModeSelectPanel";

	/**
	 * Rows are compared as displayed text, grouping spaces included, in the order hex, decimal,
	 * octal, binary.
	 */
	private void assertRows(String hex, String dec, String oct, String bin)
	{
		assertEquals(hex, text("hexOut"));
		assertEquals(dec, text("decOut"));
		assertEquals(oct, text("octOut"));
		assertEquals(bin, text("binOut"));
	}

	private int color(int id)
	{
		// Resource colours are compared with view colours to check theme and bit colouring.
		return activity.getResources().getColor(id);
	}

	private ToggleButton bit(int index)
	{
		return (ToggleButton) view("bitButton" + index);
	}

	private void relaunch()
	{
		// The activity goes down through pause, stop and destroy, then launch resets CalcState and
		// starts it again; the activity's preferences remain, so only what was stored there
		// survives.
		controller.pause().stop().destroy();
		launch();
	}

	@Test
	public void firstLaunchShowsSigned64BitBigOrderWhiteThemeDecimalRowZero()
	{
		// The mode label reads sign (s, u or f), then width, then byte order B or L.
		assertEquals("s64B", text("modeButton"));
		assertEquals("X", text("WhiteThemeButton"));
		assertEquals("", text("BlueThemeButton"));
		assertTrue(activity.decRow.isExpanded());
		assertFalse(activity.hexRow.isExpanded());
		assertRows("0", "0", "0", "0");
	}

	@Test
	public void digitsEnterOnlyWhereValidAndCappedToTheWord()
	{
		press("butt1", "butt2", "butt7");
		assertEquals("127", text("decOut"));
		// In decimal integer entry the hex letters and the decimal point are disabled.
		assertFalse(view("aButton").isEnabled());
		assertFalse(view("fButton").isEnabled());
		assertTrue(view("butt9").isEnabled());
		assertFalse(view("decimalButton").isEnabled());

		// In 8-bit signed mode 128 is over 127, so the 8 is refused.
		press("modeButton", "button8", MODE_PANEL, "clearButton", "butt1", "butt2", "butt8");
		assertEquals("12", text("decOut"));

		// Float 64 enables the decimal point.
		press("modeButton", "button64", "floatButton", MODE_PANEL, "butt1", "decimalButton", "butt2", "butt5");
		assertTrue(view("decimalButton").isEnabled());
		assertEquals("1.25", text("decOut"));
	}

	@Test
	public void multiplicationGoesBeforeAdditionWithHistory()
	{
		press("butt1", "plusButton", "butt2", "starButton", "butt3");
		// While the multiplication waits for its operand, the history shows the pending text; 1 +
		// 2 * 3 gives 7, not 9, and the binary history shows the same steps in base 2.
		assertEquals("1 + 2 * ", text("decHistory"));
		press("equalsButton");
		assertEquals("7", text("decOut"));
		assertEquals("1 + 2 * 3 =", text("decHistory"));
		assertEquals("1 + 10 * 11 =", text("binHistory"));
	}

	@Test
	public void equalsAgainRepeatsTheLastOperation()
	{
		// The second equals reapplies + 3 to the result 8, giving 11, and the history shows that
		// repeat with 8 as the left operand.
		press("butt5", "plusButton", "butt3", "equalsButton", "equalsButton");
		assertEquals("11", text("decOut"));
		assertEquals("8 + 3 =", text("decHistory"));
	}

	@Test
	public void holdingEqualsRepeatsIt() throws Exception
	{
		press("butt5", "plusButton", "butt3", "equalsButton");
		View equals = view("equalsButton");
		// Holding is a touch down with no up; the loop waits up to 100 steps of 50 ms for the
		// repeat timer to change the value, then cancels the touch.
		equals.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// The repeats come from a timer thread, in real time.
		for (int i = 0; i < 100 && text("decOut").equals("8"); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		equals.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
		idle();
		long value = Long.parseLong(text("decOut"));
		// The number of repeats depends on timing, so only the form 8 + 3k with k at least one is
		// checked.
		assertTrue(value >= 11 && (value - 8) % 3 == 0);
	}

	private String result(String... presses)
	{
		// Clearing first makes each call start from zero with no pending operation.
		press("clearButton");
		press(presses);
		press("equalsButton");
		return text("decOut");
	}

	@Test
	public void bitwiseAndShiftOperators()
	{
		// 12 and 10 is 8, or is 14, xor is 6; 7 mod 3 is 1; 1 lsl 4 is 16; 256 lsr 4 is 16; sign
		// turns 16 into -16 before asr 2, which gives -4.
		assertEquals("8", result("butt1", "butt2", "andButton", "butt1", "butt0"));
		assertEquals("14", result("butt1", "butt2", "orButton", "butt1", "butt0"));
		assertEquals("6", result("butt1", "butt2", "xorButton", "butt1", "butt0"));
		assertEquals("1", result("butt7", "modButton", "butt3"));
		assertEquals("16", result("butt1", "lslButton", "butt4"));
		assertEquals("16", result("butt2", "butt5", "butt6", "lsrButton", "butt4"));
		assertEquals("-4", result("butt1", "butt6", "signButton", "asrButton", "butt2"));
		// 1 ror 1 moves the set bit to the top of the 64-bit word.
		result("butt1", "rorButton", "butt1");
		assertEquals("8000 0000 0000 0000", text("hexOut"));
		assertEquals("6", result("butt3", "rolButton", "butt1"));
		// not applies at once without equals, and in signed 64-bit mode not 5 is -6.
		press("clearButton", "butt5", "notButton");
		assertEquals("-6", text("decOut"));
		assertEquals("not(5)", text("decHistory"));
	}

	@Test
	public void unaryOperatorsOnTypedNumberAndResult()
	{
		// Unary operators act at once on a typed number or on a result and are recorded as
		// name(operand); inc after equals works on the result 8.
		press("butt5", "signButton");
		assertEquals("-5", text("decOut"));
		assertEquals("neg(5)", text("decHistory"));
		press("clearButton", "butt5", "decButton");
		assertEquals("4", text("decOut"));
		press("clearButton", "butt5", "plusButton", "butt3", "equalsButton", "incButton");
		assertEquals("9", text("decOut"));
		assertEquals("inc(8)", text("decHistory"));
	}

	@Test
	public void parenthesesNestAndUnmatchedCloseIsIgnored()
	{
		// 2 * (3 + 4) is 14, and the nested ((1 + 2) * 3) is 9.
		press("butt2", "starButton", "leftPButton", "butt3", "plusButton", "butt4", "rightPButton", "equalsButton");
		assertEquals("14", text("decOut"));
		assertEquals("2 * (3 + 4) =", text("decHistory"));

		press("clearButton", "leftPButton", "leftPButton", "butt1", "plusButton", "butt2", "rightPButton",
				"starButton", "butt3", "rightPButton", "equalsButton");
		assertEquals("9", text("decOut"));
		assertEquals("((1 + 2) * 3) =", text("decHistory"));

		// Three additive entries left open by a nested parenthesis fold in order.
		press("clearButton", "leftPButton", "butt1", "minusButton", "butt2", "minusButton", "leftPButton",
				"butt3", "rightPButton", "plusButton", "butt4", "rightPButton", "equalsButton");
		// Folded from left to right, 1 - 2 is -1, minus (3) is -4, and plus 4 is 0.
		assertEquals("0", text("decOut"));
		assertEquals("(1 - 2 - (3) + 4) =", text("decHistory"));

		// The close with no open parenthesis changes nothing, so 5 + 1 gives 6.
		press("clearButton", "butt5", "rightPButton", "plusButton", "butt1", "equalsButton");
		assertEquals("6", text("decOut"));
	}

	@Test
	public void clearBackspaceAndClearEntry()
	{
		// A short click on clear entry removes the last typed digit, so 23 becomes 2.
		press("butt1", "plusButton", "butt2", "butt3", "ceButton");
		assertEquals("2", text("decOut"));
		// A long click empties the entry to 0 but keeps the pending 1 + in history, so 5 then
		// equals gives 6.
		press("butt4", "long:ceButton");
		assertEquals("0", text("decOut"));
		assertEquals("1 + ", text("decHistory"));
		press("butt5", "equalsButton");
		assertEquals("6", text("decOut"));
		press("clearButton");
		assertRows("0", "0", "0", "0");
		assertEquals("", text("decHistory"));

		// The long click also replaces the division-by-zero Error with 0.
		press("butt5", "divideButton", "butt0", "equalsButton", "long:ceButton");
		assertEquals("0", text("decOut"));
	}

	@Test
	public void divisionOrModByZeroShowsErrorUntilClear()
	{
		press("butt5", "divideButton", "butt0", "equalsButton");
		// A zero divisor shows Error in every row; digits and operators leave it in place until
		// clear.
		assertRows("Error", "Error", "Error", "Error");
		press("butt7", "plusButton");
		assertEquals("Error", text("decOut"));
		press("clearButton", "butt7");
		assertEquals("7", text("decOut"));
		press("modButton", "butt0", "equalsButton");
		assertRows("Error", "Error", "Error", "Error");
	}

	@Test
	public void tappingARowChoosesTheInputBase()
	{
		// Tapping a row expands it, makes its base the entry base and enables just its digits: f
		// in hex, 7 but not 8 in octal, 1 but not 2 in binary; ff is 255.
		press("hexRow");
		assertTrue(activity.hexRow.isExpanded());
		assertFalse(activity.decRow.isExpanded());
		assertTrue(view("fButton").isEnabled());
		press("fButton", "fButton");
		assertEquals("255", text("decOut"));

		press("octRow");
		assertTrue(activity.octRow.isExpanded());
		assertTrue(view("butt7").isEnabled());
		assertFalse(view("butt8").isEnabled());
		press("clearButton", "butt1", "butt7");
		// Octal 17 is 15, and binary 101 is 5.
		assertEquals("15", text("decOut"));

		press("binRow");
		assertFalse(view("butt2").isEnabled());
		assertTrue(view("butt1").isEnabled());
		press("clearButton", "butt1", "butt0", "butt1");
		assertEquals("5", text("decOut"));
	}

	@Test
	public void valueShownGroupedInEveryBase()
	{
		press("butt1", "butt2", "butt3", "butt4", "butt5", "butt6", "butt7");
		// 1234567 is 0x12D687; hex and binary are grouped in fours, decimal and octal in threes,
		// and binary is padded to whole groups of four.
		assertRows("12 D687", "1 234 567", "4 553 207", "0001 0010 1101 0110 1000 0111");

		press("clearButton");
		for (char digit : "4294967296".toCharArray())
			press("butt" + digit);
		// 2^32 needs 33 bits; the binary row puts each 32 bits on its own line, top bits first.
		assertEquals("0001\n0000 0000 0000 0000 0000 0000 0000 0000", text("binOut"));
	}

	@Test
	public void randomFillsTheWord()
	{
		press("randButton");
		String first = text("hexOut");
		press("randButton");
		// The check assumes two random 64-bit words differ.
		assertNotEquals(first, text("hexOut"));

		press("modeButton", "button32", "floatButton", MODE_PANEL, "randButton");
		float value = Float.parseFloat(text("decOut").replace(" ", ""));
		// In 32-bit float mode the random value is a float in [0, 1), and the hex row shows its
		// IEEE bits.
		assertTrue(value >= 0 && value < 1);
		assertEquals(Float.floatToIntBits(value), Long.parseLong(text("hexOut").replace(" ", ""), 16));
	}

	@Test
	public void bitPanelShowsAndEditsTheValue()
	{
		// 8 sets bit 3 only; opening the bit panel hides the keypad.
		press("butt8", "bitButton");
		assertEquals(View.VISIBLE, view("bitButtons").getVisibility());
		assertEquals(View.GONE, view("buttonTable").getVisibility());
		assertTrue(bit(3).isChecked());
		assertFalse(bit(2).isChecked());

		// Toggling bit 0 adds 1, giving 9.
		press("bitButton0");
		assertEquals("9", text("decOut"));

		// Tapping the display closes the bit panel, brings back the keypad and keeps the decimal
		// row and the value.
		press("display");
		assertEquals(View.GONE, view("bitButtons").getVisibility());
		assertEquals(View.VISIBLE, view("buttonTable").getVisibility());
		assertTrue(activity.decRow.isExpanded());
		assertEquals("9", text("decOut"));
	}

	@Test
	public void modePanelSetsTheFormat()
	{
		press("modeButton");
		assertEquals(View.VISIBLE, view(MODE_PANEL).getVisibility());
		// 16 bits has no float format, so float is disabled; in float mode 16 bits and signed are
		// disabled, and the order letter stays L.
		press("unsignedButton", "button16", "littleButton");
		assertEquals("u16L", text("modeButton"));
		assertFalse(view("floatButton").isEnabled());

		press("button32", "floatButton");
		assertEquals("f32L", text("modeButton"));
		assertFalse(view("button16").isEnabled());
		assertFalse(view("signedButton").isEnabled());

		press(MODE_PANEL);
		assertEquals(View.GONE, view(MODE_PANEL).getVisibility());
	}

	@Test
	public void floatModeShowsIeeeBitsAndColoursSignAndExponent()
	{
		press("modeButton", "button32", "floatButton", MODE_PANEL, "butt1", "decimalButton", "butt5");
		// 1.5f is 0x3FC00000; the octal row shows that bit pattern, 7 760 000 000, not 1.5.
		assertRows("3FC0 0000", "1.5", "7 760 000 000", "0011 1111 1100 0000 0000 0000 0000 0000");

		// Widening to 64 bits keeps the value 1.5 and shows its double bits.
		press("modeButton", "button64", MODE_PANEL);
		assertEquals("3FF8 0000 0000 0000", text("hexOut"));
		press("bitButton");
		// In the bit panel the sign bit 63 is green, bit 52, the lowest exponent bit, is blue, and
		// mantissa bit 51 is black; 0x3FF8... has bit 61 set and bit 62 clear.
		assertEquals(color(R.color.green), bit(63).getCurrentTextColor());
		assertEquals(color(R.color.blue), bit(52).getCurrentTextColor());
		assertEquals(color(R.color.black), bit(51).getCurrentTextColor());
		assertTrue(bit(61).isChecked());
		assertFalse(bit(62).isChecked());
	}

	@Test
	public void themeRecoloursViewsAndStatusBar()
	{
		// The theme buttons sit in the mode panel; the chosen one shows X and the others are
		// empty.
		press("modeButton", "BlueThemeButton");
		assertEquals("X", text("BlueThemeButton"));
		assertEquals("", text("WhiteThemeButton"));
		assertEquals(color(R.color.blueThemeBg), ((ColorDrawable) view("plusButton").getBackground()).getColor());
		assertEquals(color(R.color.lightThemeBg), ((TextView) view("plusButton")).getCurrentTextColor());
		// A disabled letter key takes the status-bar colour as its text colour.
		assertEquals(color(R.color.blueThemeStatusBar), ((TextView) view("aButton")).getCurrentTextColor());
		assertEquals(color(R.color.blueThemeStatusBar), activity.getWindow().getStatusBarColor());
	}

	@Test
	public void settingsAreRestoredAtTheNextLaunch()
	{
		// Format and theme are both expected back after the relaunch.
		press("modeButton", "unsignedButton", "button16", "littleButton", "RedThemeButton");
		relaunch();
		assertEquals("u16L", text("modeButton"));
		assertEquals("X", text("RedThemeButton"));

		// A stored mode with no order letter, here f32, restores with big order.
		activity.getPreferences(Context.MODE_PRIVATE).edit().putString("mode", "f32").commit();
		relaunch();
		assertEquals("f32B", text("modeButton"));
	}

	@Test
	public void hardwareKeysTypeAndOperate()
	{
		// Characters map to digits and operators and ENTER to equals: 12 + 3 * 2 is 18.
		keys("12+3*2 ENTER");
		assertEquals("18", text("decOut"));
		assertEquals("12 + 3 * 2 =", text("decHistory"));
		// DEL removes the 5 of 45; a is not a decimal digit, so it is ignored.
		keys("45 DEL");
		assertEquals("4", text("decOut"));
		keys("a");
		assertEquals("4", text("decOut"));

		press("modeButton");
		// While the mode panel is open, typed digits are ignored.
		keys("7");
		assertEquals("4", text("decOut"));
	}

	@Test
	public void backClosesModePanelThenBitPanelThenLeaves()
	{
		// Back closes the mode panel first, then the bit panel, and finishes the activity only
		// when neither is open.
		press("bitButton", "modeButton", "back");
		assertEquals(View.GONE, view(MODE_PANEL).getVisibility());
		assertEquals(View.VISIBLE, view("bitButtons").getVisibility());
		press("back");
		assertEquals(View.GONE, view("bitButtons").getVisibility());
		assertFalse(activity.isFinishing());
		press("back");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rotationKeepsValueHistoryBaseAndPanels()
	{
		// Recreating the activity keeps the pending ff + history, the entry 1, the hex base and
		// its enabled letters.
		press("hexRow", "fButton", "fButton", "plusButton", "butt1", "rotate");
		assertEquals("ff + ", text("hexHistory"));
		assertEquals("1", text("hexOut"));
		assertTrue(activity.hexRow.isExpanded());
		assertTrue(view("aButton").isEnabled());

		// -2 has every bit but bit 0 set; in little order, bit 56 shows value bit 0 and bit 57
		// shows bit 1, and both panels stay open.
		press("clearButton", "butt2", "signButton", "modeButton", "littleButton", "bitButton", "rotate");
		assertEquals(View.VISIBLE, view(MODE_PANEL).getVisibility());
		assertEquals(View.VISIBLE, view("bitButtons").getVisibility());
		assertFalse(bit(56).isChecked());
		assertTrue(bit(57).isChecked());
		assertEquals("neg(2)", text("decHistory"));
	}
}
