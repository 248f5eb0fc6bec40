/*
 * Checks NumberConverter's static conversions between 64-bit patterns, text in bases 2, 8, 10 and
 * 16, and float or double values. Formatting reads the byte order from CalcState.calculator, so
 * each test begins with a fresh Calculator in big order, and the last test switches it to little.
 */
package com.syberen.calc;

import org.junit.Before;
import org.junit.Test;

import java.math.BigInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/**
 * Sign extension, parsing and formatting in the four bases, and the byte-reversed little order.
 */
public class NumberConverterTest
{
	@Before
	public void bigOrder()
	{
		CalcState.calculator = new Calculator();
	}

	@Test
	public void signExtensionCopiesTheTopBitOfTheWidth()
	{
		assertEquals(-1, NumberConverter.signExtend(0xFF, 8, true));
		// Only the low width bits count: 0x18000 at 16 bits is 0x8000, whose top bit makes it
		// -32768.
		assertEquals(-32768, NumberConverter.signExtend(0x18000, 16, true));
		assertEquals(Integer.MIN_VALUE, NumberConverter.signExtend(0x80000000L, 32, true));
		// Unsigned leaves the value as it is.
		assertEquals(0x80000000L, NumberConverter.signExtend(0x80000000L, 32, false));
		assertEquals(-1, NumberConverter.signExtend(0xFFF, 12, true));
	}

	@Test
	public void parsingKeepsTheLow64Bits()
	{
		// Decimal -1 parses to all 64 bits set, and a 65-digit binary string keeps its low 64
		// bits, here 2.
		assertEquals(-1, NumberConverter.parseBits("-1", 10));
		assertEquals(-1, NumberConverter.parseBits("ffffffffffffffff", 16));
		assertEquals(2, NumberConverter.parseBits("10000000000000000000000000000000000000000000000000000000000000010", 2));
		// toBigInteger reads the 64 bits as unsigned, so -1 is 2^64 - 1.
		assertEquals(new BigInteger("18446744073709551615"), NumberConverter.toBigInteger(-1));
		assertThrows(NumberFormatException.class, () -> NumberConverter.parseBits("12", 2));
		// In hex, parseDouble and parseFloat take IEEE bits; for float only the low 32 count, so
		// the leading 1 of 13fc00000 is dropped, leaving 1.5f.
		assertEquals(1.5, NumberConverter.parseDouble("3ff8000000000000", 16), 0);
		assertEquals(1.5f, NumberConverter.parseFloat("13fc00000", 16), 0);
		assertEquals(-0.25f, NumberConverter.parseFloat("-0.25", 10), 0);
	}

	@Test
	public void formattingInTheFourBases()
	{
		assertEquals("ff", NumberConverter.formatLong(0xFF, 16, 8, true));
		// Sign matters only in decimal: 0xFF at 8 bits is -1 signed and 255 unsigned, while hex,
		// octal and binary show the bits.
		assertEquals("-1", NumberConverter.formatLong(0xFF, 10, 8, true));
		assertEquals("255", NumberConverter.formatLong(0xFF, 10, 8, false));
		assertEquals("-32768", NumberConverter.formatLong(0x8000, 10, 16, true));
		assertEquals("377", NumberConverter.formatLong(0xFF, 8, 8, false));
		assertEquals("11111111", NumberConverter.formatLong(0xFF, 2, 8, false));
		assertEquals("18446744073709551615", NumberConverter.formatLong(-1, 10, 64, false));
		// Sixty-four ones in octal make 22 digits, the leading 1 holding the single bit above 63.
		assertEquals("1777777777777777777777", NumberConverter.formatLong(-1, 8, 64, true));
		// Whole doubles drop the .0, while large ones keep Java's exponent form, 1.0E10.
		assertEquals("3", NumberConverter.formatDouble(3.0, 10));
		assertEquals("1.0E10", NumberConverter.formatDouble(1e10, 10));
		assertEquals("0.1", NumberConverter.formatFloat(0.1f, 10));
		// In hex, floating values are formatted as their IEEE bits.
		assertEquals("bff8000000000000", NumberConverter.formatDouble(-1.5, 16));
		assertEquals("bf800000", NumberConverter.formatFloat(-1f, 16));
	}

	@Test
	public void littleOrderShowsTheBytesReversed()
	{
		CalcState.calculator.setBigEndian(false);
		// Little order reverses the bytes within the width and drops leading zeros: 0x1234 shows
		// as 3412, and 0xFF at 32 bits as ff000000.
		assertEquals("3412", NumberConverter.formatLong(0x1234, 16, 16, false));
		assertEquals("2301", NumberConverter.formatLong(0x0123, 16, 16, false));
		assertEquals("ff000000", NumberConverter.formatLong(0xFF, 16, 32, false));
		assertEquals("ff00000000000000", NumberConverter.formatLong(0xFF, 16, 64, false));
		// Binary is reversed too: 0x8000 at 16 bits becomes 0x0080.
		assertEquals("10000000", NumberConverter.formatLong(0x8000, 2, 16, false));
		assertEquals("0", NumberConverter.formatLong(0, 16, 64, false));
		// Decimal ignores the byte order.
		assertEquals("4660", NumberConverter.formatLong(0x1234, 10, 16, false));
		// 1f is 0x3F800000; reversed it is 0x0000803F, shown as 803f.
		assertEquals("803f", NumberConverter.formatFloat(1f, 16));
	}
}
