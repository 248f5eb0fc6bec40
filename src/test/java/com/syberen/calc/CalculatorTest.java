/*
 * Exercises Calculator's digit entry, backspace, base switch, word-size change and bit editing
 * directly, without the screen. Each case begins with mode, which builds a new Calculator,
 * publishes it as CalcState.calculator, and sets the same word size, sign and float flag on both
 * the Calculator and Expression's shared static settings, because the entered number is evaluated
 * under the latter. value then reads the entry back as its raw bits through evalLong.
 */
package com.syberen.calc;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Digit entry, backspace and format changes of the entry state, in the modes MainActivity sets.
 */
public class CalculatorTest
{
	private Calculator calculator;

	private void mode(int wordSize, boolean signed, boolean floatMode)
	{
		calculator = new Calculator();
		CalcState.calculator = calculator;
		calculator.setWordSize(wordSize);
		calculator.setSigned(signed);
		calculator.setFloatMode(floatMode);
		Expression.setWordSize(wordSize);
		Expression.setSigned(signed);
		Expression.setFloatingPoint(floatMode);
	}

	private void type(String digits)
	{
		for (char digit : digits.toCharArray())
			calculator.appendDigit(digit);
	}

	private long value()
	{
		return calculator.getNumber().evalLong();
	}

	@Test
	public void digitEntryIsCappedByWordSizeAndSign()
	{
		mode(8, true, false);
		// 1 and 2 enter, but adding the 8 would make 128, past the signed 8-bit maximum of 127, so
		// that digit is refused and 12 stays.
		type("128");
		assertEquals(12, value());
		calculator.clear();
		type("127");
		assertEquals(127, value());

		mode(8, false, false);
		// Unsigned 8-bit allows up to 255, so 2556 keeps 255 and drops the final 6.
		type("2556");
		assertEquals(255, value());

		mode(8, true, false);
		calculator.setBase(16);
		// In hex the cap is the 8-bit pattern rather than the signed range: ff fits even in signed
		// mode, and the third f would overflow.
		type("fff");
		assertEquals(0xFF, value());

		mode(64, true, false);
		calculator.setBase(2);
		// Leading zeros add nothing and 2 is not a binary digit, so only the final 1 counts.
		type("0021");
		assertEquals(1, value());
	}

	@Test
	public void backspaceDropsTheLastCharacter()
	{
		mode(64, true, false);
		type("123");
		calculator.backspace();
		assertEquals(12, value());
		calculator.clear();
		type("7");
		calculator.backspace();
		assertEquals(0, value());

		mode(64, true, true);
		type("1.00");
		// Float entry counts zeros after the point, and backspace removes one of them before it
		// touches the point.
		assertEquals(2, calculator.getTrailingZeros());
		calculator.backspace();
		assertEquals(1, calculator.getTrailingZeros());
		assertTrue(calculator.hasDecimalPoint());
		type("5");
		assertEquals(1.05, calculator.getNumber().evalDouble(), 0);
		calculator.backspace();
		calculator.backspace();
		calculator.backspace();
		assertFalse(calculator.hasDecimalPoint());
		type("2");
		// Three backspaces remove 5, 0 and the point; once the point is gone, 2 after 1 gives 12,
		// not a fraction.
		assertEquals(12.0, calculator.getNumber().evalDouble(), 0);
	}

	@Test
	public void baseSwitchKeepsTheValueAndTypingGoesOn()
	{
		mode(16, false, false);
		type("255");
		// A base switch keeps the value, and later digits shift it by the new base: 255 is 0xFF, 0
		// then gives 0xFF0, and octal 1 gives 0xFF0 * 8 + 1.
		calculator.setBase(16);
		assertEquals(255, value());
		type("0");
		assertEquals(0xFF0, value());
		calculator.setBase(8);
		type("1");
		assertEquals(0xFF0 * 8 + 1, value());
	}

	@Test
	public void wordSizeChangeZeroExtendsOrCuts()
	{
		mode(8, true, false);
		calculator.setBase(16);
		type("ff");
		// Widening zero-extends: the signed 8-bit ff, which is -1, becomes 0x00FF, not 0xFFFF.
		calculator.setWordSize(16);
		assertEquals(0xFF, value());
		calculator.setNumber(new Expression.Literal(0x1234L));
		calculator.setWordSize(8);
		assertEquals(0x34, value());

		mode(64, true, true);
		type("0.1");
		// In float mode, going from 64 to 32 bits converts the value to float rather than cutting
		// its bits.
		calculator.setWordSize(32);
		Expression.setWordSize(32);
		assertEquals(0.1f, calculator.getNumber().evalFloat(), 0);
		calculator.setWordSize(64);
		Expression.setWordSize(64);
		assertEquals((double) 0.1f, calculator.getNumber().evalDouble(), 0);
		// Typing goes on from the widened value's text.
		type("1");
		assertEquals(Double.parseDouble((double) 0.1f + "1"), calculator.getNumber().evalDouble(), 0);
	}

	@Test
	public void floatEntryInDecimalOrAsBits()
	{
		mode(64, true, true);
		type("1.5");
		// In 64-bit float mode evalLong gives the IEEE bits of 1.5.
		assertEquals(0x3FF8000000000000L, value());

		mode(32, true, true);
		type("1.5");
		assertEquals(1.5f, calculator.getNumber().evalFloat(), 0);
		calculator.clear();
		calculator.setBase(16);
		// Hex entry in float mode types raw bits; the ninth digit would pass 32 bits and is
		// dropped, leaving 0x3FC00000, the bits of 1.5f.
		type("3fc000001");
		assertEquals(1.5f, calculator.getNumber().evalFloat(), 0);
	}

	@Test
	public void setNumberKeepsTheWordAndSetBitFollowsBitOrder()
	{
		mode(8, false, false);
		// -1 is cut to the 8-bit word, 0xFF.
		calculator.setNumber(new Expression.Literal(-1L));
		assertEquals(0xFF, value());

		mode(64, true, false);
		calculator.setBit(3, true);
		assertEquals(8, value());
		// In little order bit indexes follow byte-reversed positions: index 56 is value bit 0 and
		// 59 is bit 3, so the value goes from 8 to 9 and then to 1.
		calculator.setBigEndian(false);
		calculator.setBit(56, true);
		calculator.setBit(59, false);
		assertEquals(1, value());
	}
}
