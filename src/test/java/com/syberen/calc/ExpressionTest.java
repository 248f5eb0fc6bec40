/*
 * Checks the evaluation rules of Expression's node classes, which read word size, sign and float
 * mode from static settings shared by every node. Before each test the settings return to signed
 * 64-bit integer and a fresh Calculator is installed in CalcState. Each test then switches mode
 * and builds small trees over Literal leaves, evaluating through evalLong, evalFloat or
 * evalDouble. Integer results are mostly asserted as unsigned bit patterns within the word, float
 * results by value.
 */
package com.syberen.calc;

import com.syberen.calc.Expression.*;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/**
 * The integer and float rules of the expression nodes, under the shared word size, sign and mode.
 */
public class ExpressionTest
{
	@Before
	public void integer64Signed()
	{
		// A fresh Calculator keeps settings a previous test left on the shared one, such as byte
		// order, from carrying over.
		CalcState.calculator = new Calculator();
		mode(64, true, false);
	}

	private static void mode(int wordSize, boolean signed, boolean floatingPoint)
	{
		Expression.setWordSize(wordSize);
		Expression.setSigned(signed);
		Expression.setFloatingPoint(floatingPoint);
	}

	private static Literal n(long value)
	{
		return new Literal(value);
	}

	@Test
	public void resultsKeepOnlyTheWord()
	{
		mode(8, false, false);
		// Each 8-bit result wraps to the low byte: 0xFF + 5 is 0x104, kept as 0x04; 0x10 * 0x10 is
		// 0x100, kept as 0; and the literal 0x1234 itself reads as 0x34.
		assertEquals(0x04, new Addition(n(0xFF), n(5)).evalLong());
		assertEquals(0xFF, new Subtraction(n(0), n(1)).evalLong());
		assertEquals(0x00, new Multiplication(n(0x10), n(0x10)).evalLong());
		assertEquals(0xFB, new Negation(n(5)).evalLong());
		assertEquals(0xFA, new BitwiseNot(n(5)).evalLong());
		assertEquals(0x00, new Increment(n(0xFF)).evalLong());
		assertEquals(0xFF, new Decrement(n(0)).evalLong());
		assertEquals(0x34, n(0x1234).evalLong());
		assertEquals(0x12, new BitwiseXor(n(0x1234), n(0x26)).evalLong());
	}

	@Test
	public void narrowSignedResultsStayInTheWordForTheNextOperator()
	{
		mode(8, true, false);
		// 0xFA is -6: -6 / 2 is -3, 0xFD, and 0xFD lsr 1 is 0x7E.
		assertEquals(0xFD, new Division(n(0xFA), n(2)).evalLong());
		assertEquals(0x7E, new LogicalShiftRight(new Division(n(0xFA), n(2)), n(1)).evalLong());
		// Signed, 0xF9 is -7, and -7 mod 2 is -1, stored as 0xFF.
		assertEquals(0xFF, new Modulo(n(0xF9), n(2)).evalLong());
		// 0x80 asr 1 is 0xC0, and 0xC0 lsr 1 is 0x60.
		assertEquals(0xC0, new ArithmeticShiftRight(n(0x80), n(1)).evalLong());
		assertEquals(0x60, new LogicalShiftRight(new ArithmeticShiftRight(n(0x80), n(1)), n(1)).evalLong());
		mode(16, false, false);
		// Even in unsigned mode asr copies the word's top bit: 0x8000 becomes 0xC000, which
		// unsigned division by 2 turns into 0x6000.
		assertEquals(0x6000, new Division(new ArithmeticShiftRight(n(0x8000), n(1)), n(2)).evalLong());
	}

	@Test
	public void divisionAndModReadTheWordAsSignedOrUnsigned()
	{
		mode(8, true, false);
		// Signed 8-bit reads 0xF7 as -9 and 0xF9 as -7; as with Java's remainder, the sign follows
		// the dividend, so both results are -3.
		assertEquals(-3, (byte) new Division(n(0xF7), n(3)).evalLong());
		assertEquals(-3, (byte) new Modulo(n(0xF9), n(4)).evalLong());
		mode(8, false, false);
		// Unsigned, the same bytes are 247 and 249: 247 / 3 is 82, which is 0x52, and 249 mod 4 is
		// 1.
		assertEquals(0x52, new Division(n(0xF7), n(3)).evalLong());
		assertEquals(0x01, new Modulo(n(0xF9), n(4)).evalLong());
		mode(64, false, false);
		// Unsigned 64-bit reads -1 as 2^64 - 1: halving gives 0x7FFFFFFFFFFFFFFF, mod 10 gives 5,
		// and dividing by -2, which is 2^64 - 2, gives 1.
		assertEquals(0x7FFFFFFFFFFFFFFFL, new Division(n(-1), n(2)).evalLong());
		assertEquals(5, new Modulo(n(-1), n(10)).evalLong());
		assertEquals(1, new Division(n(-1), n(-2)).evalLong());
		mode(64, true, false);
		assertEquals(0, new Division(n(-1), n(2)).evalLong());
		assertEquals(-1, new Modulo(n(-1), n(10)).evalLong());
	}

	@Test
	public void divisionOrModByZeroThrowsInEveryIntegerMode()
	{
		// All eight width and sign combinations throw on a zero divisor, while float mode gives
		// infinity as IEEE division does.
		for (int bits : new int[] {8, 16, 32, 64})
			for (boolean signed : new boolean[] {true, false})
			{
				mode(bits, signed, false);
				assertThrows(ArithmeticException.class, () -> new Division(n(5), n(0)).evalLong());
				assertThrows(ArithmeticException.class, () -> new Modulo(n(5), n(0)).evalLong());
			}
		mode(64, true, true);
		assertEquals(Double.POSITIVE_INFINITY, new Division(new Literal(5.0), new Literal(0.0)).evalDouble(), 0);
	}

	@Test
	public void shiftsOutsideTheWordGiveZeroAndNegativeAmountsShiftBack()
	{
		mode(8, true, false);
		assertEquals(0x10, new ShiftLeft(n(1), n(4)).evalLong());
		// A shift by the full width or more gives zero, unlike Java's masking of the shift count.
		assertEquals(0x00, new ShiftLeft(n(1), n(8)).evalLong());
		assertEquals(0x00, new LogicalShiftRight(n(0x80), n(8)).evalLong());
		// -2 as an 8-bit amount reverses the direction.
		assertEquals(0x20, new ShiftLeft(n(0x80), n(0xFE)).evalLong());
		assertEquals(0x04, new LogicalShiftRight(n(1), n(0xFE)).evalLong());
		assertEquals(0x04, new ArithmeticShiftRight(n(1), n(0xFE)).evalLong());
		mode(8, false, false);
		// Unsigned, 0xFE is 254: past the word.
		assertEquals(0x00, new ShiftLeft(n(0x80), n(0xFE)).evalLong());
		mode(64, false, false);
		// Unsigned, -1 is an enormous amount, so the shift gives 0 rather than shifting back by
		// one.
		assertEquals(0, new ShiftLeft(n(1), n(-1)).evalLong());
		mode(64, true, false);
		// At 63 the single set bit reaches the sign: lsr brings it back down to 1, and asr fills
		// the word with ones.
		assertEquals(Long.MIN_VALUE, new ShiftLeft(n(1), n(63)).evalLong());
		assertEquals(1, new LogicalShiftRight(n(Long.MIN_VALUE), n(63)).evalLong());
		assertEquals(-1, new ArithmeticShiftRight(n(Long.MIN_VALUE), n(63)).evalLong());
	}

	@Test
	public void rotatesWrapWithinTheWordBothWays()
	{
		mode(8, false, false);
		// Rotates wrap within the word: 0x81 rol 1 is 0x03 and ror 1 is 0xC0; 8 is a full turn,
		// and 11 acts as 3, giving 0x0C.
		assertEquals(0x03, new RotateLeft(n(0x81), n(1)).evalLong());
		assertEquals(0xC0, new RotateRight(n(0x81), n(1)).evalLong());
		assertEquals(0x81, new RotateLeft(n(0x81), n(8)).evalLong());
		assertEquals(0x0C, new RotateLeft(n(0x81), n(11)).evalLong());
		mode(64, true, false);
		assertEquals(Long.MIN_VALUE, new RotateRight(n(1), n(1)).evalLong());
		// A negative amount rotates the other way, so rol -1 equals ror 1.
		assertEquals(Long.MIN_VALUE, new RotateLeft(n(1), n(-1)).evalLong());
		assertEquals(5, new RotateLeft(n(5), n(0)).evalLong());
	}

	@Test
	public void floatBitOperatorsWorkOnTheIeeeBits()
	{
		mode(64, true, true);
		// In float mode bit operators act on the IEEE pattern: xor with -0.0 flips only the sign
		// bit, and increment steps to the next representable value.
		assertEquals(-1.5, new BitwiseXor(new Literal(1.5), new Literal(-0.0)).evalDouble(), 0);
		assertEquals(Math.nextUp(1.0), new Increment(new Literal(1.0)).evalDouble(), 0);
		// -1.5 is 0xBFF8000000000000; asr 4 copies the sign bit into the top nibble, giving
		// 0xFBFF800000000000.
		assertEquals(Double.longBitsToDouble(0xFBFF800000000000L),
				new ArithmeticShiftRight(new Literal(-1.5), new Literal(4.0)).evalDouble(), 0);
		assertEquals(0.0, new LogicalShiftRight(new Literal(1.0), new Literal(64.0)).evalDouble(), 0);
		mode(32, true, true);
		assertEquals(-1.5f, new BitwiseOr(new Literal(1.5f), new Literal(-0.0f)).evalFloat(), 0);
		assertEquals(Math.nextDown(1.0f), new Decrement(new Literal(1.0f)).evalFloat(), 0);
		// 1.5f is 0x3FC00000: rol 1 gives 0x7F800000, positive infinity, and ror 1 gives
		// 0x1FE00000; asr 1 of -1.5f, 0xBFC00000, gives 0xDFE00000.
		assertEquals(Float.POSITIVE_INFINITY, new RotateLeft(new Literal(1.5f), new Literal(1.0f)).evalFloat(), 0);
		assertEquals(Float.intBitsToFloat(0x1FE00000), new RotateRight(new Literal(1.5f), new Literal(1.0f)).evalFloat(), 0);
		assertEquals(Float.intBitsToFloat(0xDFE00000), new ArithmeticShiftRight(new Literal(-1.5f), new Literal(1.0f)).evalFloat(), 0);
	}

	@Test
	public void literalsNarrowAndWidenBetweenFloatAndDouble()
	{
		Literal wide = new Literal(0.1);
		// A double literal read as float rounds to the nearest float, and reading it as double
		// afterwards gives that float widened, so the precision lost does not come back.
		assertEquals(0.1f, wide.evalFloat(), 0);
		assertEquals((double) 0.1f, wide.evalDouble(), 0);
		Literal narrow = new Literal(0.5f);
		assertEquals(0.5, narrow.evalDouble(), 0);

		mode(32, true, true);
		// In float mode an integer literal is taken as IEEE bits, 32 or 64 wide according to the
		// word size.
		assertEquals(1.5f, new Literal(0x3FC00000L).evalFloat(), 0);
		mode(64, true, true);
		assertEquals(1.5, new Literal(0x3FF8000000000000L).evalDouble(), 0);
		// format gives the decimal value in base 10 and the raw IEEE bits in base 16.
		assertEquals("1.5", new Literal(1.5).format(10));
		assertEquals("3ff8000000000000", new Literal(1.5).format(16));
	}
}
