/*
 * Models a calculator expression as a tree of nodes, each able to evaluate itself as integer bits,
 * as a double or as a float, and to print itself for a given base. Three static settings (word
 * size, signedness and floating-point mode) are shared across the whole tree and read at
 * evaluation time, so they have to be set before evaluate() runs or a Literal is built from bits.
 * evaluate() picks one evaluation method from those settings and wraps the answer in a new
 * Literal, while each operator node evaluates its children recursively and combines them. In
 * integer mode the operators cut results to the word with the mask -1L >>> (64 - wordSize), e.g.
 * 0xFF for 8 bits.
 */
package com.syberen.calc;

import java.math.BigInteger;

public abstract class Expression
{
	/**
	 * Integer mode: the result is the word's bit pattern held in the low wordSize bits of a long,
	 * and the operator nodes mask their results so nothing is left above the word.
	 */
	public abstract long evalLong();
	/**
	 * Floating mode at 64 bits. Arithmetic nodes work on values, while the bitwise, shift and
	 * rotate nodes work on the raw IEEE bit pattern.
	 */
	public abstract double evalDouble();
	/**
	 * Floating mode below 64 bits, with the same split as evalDouble between value arithmetic and
	 * raw-bit operations.
	 */
	public abstract float evalFloat();

	/**
	 * The base is passed down unchanged, so only Literal nodes use it. Operator nodes only join
	 * their children's text with an operator word.
	 */
	public abstract String format(int base);

	/**
	 * Static, so every tree in the process sees the same width. The 8, 16 and 32 cases get special
	 * handling in division, modulo and arithmetic shift.
	 */
	private static int wordSize = 64;
	private static boolean signed = true;
	/**
	 * When true, evaluate() and Literal ignore the integer path and choose between double and
	 * float by wordSize.
	 */
	private static boolean floatingPoint = false;

	/**
	 * Changing the width affects trees already built, because nodes read it when they evaluate
	 * rather than when they are constructed.
	 */
	public static void setWordSize(int wordSize)
	{
		Expression.wordSize = wordSize;
	}

	public static void setSigned(boolean signed)
	{
		Expression.signed = signed;
	}

	public static void setFloatingPoint(boolean floatingPoint)
	{
		Expression.floatingPoint = floatingPoint;
	}

	/**
	 * A 64-bit floating word goes through evalDouble and any other floating width through
	 * evalFloat. The Java overloads pick the matching Literal constructor for each of the three
	 * results.
	 */
	public Literal evaluate()
	{
		Literal literal;

		if(floatingPoint)
		{
			if(wordSize == 64)
			{
				literal = new Literal(evalDouble());
			}
			else
			{
				literal = new Literal(evalFloat());
			}
		}
		else
		{
			literal = new Literal(evalLong());
		}

		return literal;
	}

	/**
	 * Evaluates to zero in every mode and prints nothing.
	 */
	public static class Zero extends Expression
	{
		@Override
		public long evalLong()
		{
			return 0L;
		}

		@Override
		public double evalDouble()
		{
			return 0D;
		}

		@Override
		public String format(int base)
		{
			return "";
		}

		@Override
		public float evalFloat()
		{
			return 0F;
		}
	}

	/**
	 * Grouping is carried by the shape of the tree, so evaluation just passes through to the inner
	 * node. Only the printed text records the parentheses.
	 */
	public static class Parentheses extends Expression
	{
		private Expression inner;
		private boolean closed; // false if the closing parenthesis is missing

		public Parentheses(Expression inner, boolean closed)
		{
			this.inner = inner;
			this.closed = closed;
		}

		@Override
		public long evalLong()
		{
			return inner.evalLong();
		}

		@Override
		public double evalDouble()
		{
			return inner.evalDouble();
		}

		@Override
		public String format(int base)
		{
			return closed ? "(" + inner.format(base) + ")" : "(" + inner.format(base);
		}

		@Override
		public float evalFloat()
		{
			return inner.evalFloat();
		}
	}

	public static class Negation extends Expression
	{
		private Expression operand;

		public Negation(Expression operand)
		{
			this.operand = operand;
		}

		@Override
		public long evalLong()
		{
			// Two's-complement negation cut to the word, e.g. at 8 bits 1 becomes 0xFF and 0x80
			// stays 0x80.
			return -operand.evalLong() & -1L >>> 64 - wordSize;
		}

		@Override
		public double evalDouble()
		{
			return -operand.evalDouble();
		}

		@Override
		public String format(int base)
		{
			return "neg(" + operand.format(base) + ")";
		}

		@Override
		public float evalFloat()
		{
			return -operand.evalFloat();
		}
	}

	public static class Addition extends Expression
	{
		private Expression leftValue;
		private Expression rightValue;

		public Addition(Expression leftValue, Expression rightValue)
		{
			this.leftValue = leftValue;
			this.rightValue = rightValue;
		}

		@Override
		public long evalLong()
		{
			// Carries past the word are dropped, e.g. at 8 bits 0xFF + 0x01 = 0x100, which masks
			// to 0x00.
			return leftValue.evalLong() + rightValue.evalLong() & -1L >>> 64 - wordSize;
		}

		@Override
		public double evalDouble()
		{
			return leftValue.evalDouble() + rightValue.evalDouble();
		}

		@Override
		public String format(int base)
		{
			return leftValue.format(base) + " + " + rightValue.format(base);
		}

		@Override
		public float evalFloat()
		{
			return leftValue.evalFloat() + rightValue.evalFloat();
		}
	}

	public static class Subtraction extends Expression
	{
		private Expression leftValue;
		private Expression rightValue;

		public Subtraction(Expression leftValue, Expression rightValue)
		{
			this.leftValue = leftValue;
			this.rightValue = rightValue;
		}

		@Override
		public long evalLong()
		{
			// Borrows wrap within the word, e.g. at 16 bits 0 - 1 gives 0xFFFF.
			return leftValue.evalLong() - rightValue.evalLong() & -1L >>> 64 - wordSize;
		}

		@Override
		public double evalDouble()
		{
			return leftValue.evalDouble() - rightValue.evalDouble();
		}

		@Override
		public String format(int base)
		{
			return leftValue.format(base) + " - " + rightValue.format(base);
		}

		@Override
		public float evalFloat()
		{
			return leftValue.evalFloat() - rightValue.evalFloat();
		}
	}

	public static class Multiplication extends Expression
	{
		private Expression leftValue;
		private Expression rightValue;

		public Multiplication(Expression leftValue, Expression rightValue)
		{
			this.leftValue = leftValue;
			this.rightValue = rightValue;
		}

		@Override
		public long evalLong()
		{
			// The low bits of a product are the same for signed and unsigned operands, so a single
			// masked long multiply serves both, e.g. at 8 bits 0x10 * 0x10 = 0x100, which masks to
			// 0.
			return leftValue.evalLong() * rightValue.evalLong() & -1L >>> 64 - wordSize;
		}

		@Override
		public double evalDouble()
		{
			return leftValue.evalDouble() * rightValue.evalDouble();
		}

		@Override
		public String format(int base)
		{
			return leftValue.format(base) + " * " + rightValue.format(base);
		}

		@Override
		public float evalFloat()
		{
			return leftValue.evalFloat() * rightValue.evalFloat();
		}
	}

	public static class Division extends Expression
	{
		private Expression leftValue;
		private Expression rightValue;

		public Division(Expression leftValue, Expression rightValue)
		{
			this.leftValue = leftValue;
			this.rightValue = rightValue;
		}

		@Override
		public long evalLong()
		{
			long result;
			long x = leftValue.evalLong();
			long y = rightValue.evalLong();

			// An integer zero divisor throws ArithmeticException on every path here.
			if(signed)
			{
				// The casts read the low 8, 16 or 32 bits as a signed value of that width, so 0xFF
				// at 8 bits divides as -1. Any other size takes the 64-bit path. The result is
				// masked back to the word on return.
				if(Expression.wordSize == 8)
				{
					result = (byte) x / (byte) y;
				}
				else if(Expression.wordSize == 16)
				{
					result = (short) x / (short) y;
				}
				else if(Expression.wordSize == 32)
				{
					result = (int) x / (int) y;
				}
				else
				{
					// At 64 bits Long.MIN_VALUE / -1 overflows back to Long.MIN_VALUE without an
					// exception.
					result = x / y;
				}
			}
			else
			{
				// Unsigned words narrower than 64 bits fit in a non-negative long, so only the
				// full width needs BigInteger.
				if(Expression.wordSize == 64)
				{
					// Unsigned 64-bit division through BigInteger
					BigInteger xBits = BigInteger.valueOf(x & 0x7FFFFFFFFFFFFFFFL);
					BigInteger yBits = BigInteger.valueOf(y & 0x7FFFFFFFFFFFFFFFL);
					// The low 63 bits go in as a non-negative value and bit 63 is set back, giving
					// the unsigned magnitude. For example, x = -1 becomes 2^64 - 1, and dividing
					// it by 2 gives 2^63 - 1, which is 0x7FFFFFFFFFFFFFFF.
					BigInteger bigX = ((x >>> 63 & 1L) == 1L ? xBits.setBit(63) : xBits);
					BigInteger bigY = ((y >>> 63 & 1L) == 1L ? yBits.setBit(63) : yBits);

					// The quotient is never larger than the dividend, so longValue keeps all of
					// its bits.
					result = bigX.divide(bigY).longValue();
				}
				else
				{
					// Masked narrow operands are non-negative, so plain long division is already
					// unsigned, e.g. at 8 bits 0xFF / 2 = 0x7F.
					result = x / y & -1L >>> 64 - wordSize;
				}
			}

			// Narrow signed quotients can be negative longs, and this mask brings them back into
			// the word, e.g. -8 at 8 bits becomes 0xF8.
			return result & -1L >>> 64 - wordSize;
		}

		@Override
		public double evalDouble()
		{
			// IEEE division gives infinity or NaN for a zero divisor instead of throwing.
			return leftValue.evalDouble() / rightValue.evalDouble();
		}

		@Override
		public String format(int base)
		{
			return leftValue.format(base) + " / " + rightValue.format(base);
		}

		@Override
		public float evalFloat()
		{
			return leftValue.evalFloat() / rightValue.evalFloat();
		}
	}

	public static class Modulo extends Expression
	{
		private Expression leftValue;
		private Expression rightValue;

		public Modulo(Expression leftValue, Expression rightValue)
		{
			this.leftValue = leftValue;
			this.rightValue = rightValue;
		}

		@Override
		public long evalLong()
		{
			long result;
			long x = leftValue.evalLong();
			long y = rightValue.evalLong();

			// The remainder takes the sign of the dividend, e.g. at 8 bits 0xF9 (-7) mod 3 gives
			// -1, which returns as 0xFF.
			if(signed)
			{
				if(Expression.wordSize == 8)
				{
					result = (byte) x % (byte) y;
				}
				else if(Expression.wordSize == 16)
				{
					result = (short) x % (short) y;
				}
				else if(Expression.wordSize == 32)
				{
					result = (int) x % (int) y;
				}
				else
				{
					result = x % y;
				}
			}
			else
			{
				if(Expression.wordSize == 64)
				{
					// Unsigned 64-bit remainder through BigInteger
					BigInteger xBits = BigInteger.valueOf(x & 0x7FFFFFFFFFFFFFFFL);
					BigInteger yBits = BigInteger.valueOf(y & 0x7FFFFFFFFFFFFFFFL);
					// Both BigIntegers are non-negative, so mod here matches the unsigned
					// remainder. mod throws ArithmeticException for a zero divisor.
					BigInteger bigX = ((x >>> 63 & 1L) == 1L ? xBits.setBit(63) : xBits);
					BigInteger bigY = ((y >>> 63 & 1L) == 1L ? yBits.setBit(63) : yBits);

					result = bigX.mod(bigY).longValue();
				}
				else
				{
					// Masked narrow operands are non-negative, so the signed remainder is the
					// unsigned one.
					result = x % y & -1L >>> 64 - wordSize;
				}
			}

			return result & -1L >>> 64 - wordSize;
		}

		@Override
		public double evalDouble()
		{
			// Java's floating remainder keeps the dividend's sign, e.g. -7.5 mod 2 gives -1.5.
			return leftValue.evalDouble() % rightValue.evalDouble();
		}

		@Override
		public String format(int base)
		{
			return leftValue.format(base) + " mod " + rightValue.format(base);
		}

		@Override
		public float evalFloat()
		{
			return leftValue.evalFloat() % rightValue.evalFloat();
		}
	}

	/**
	 * Rotates within the word rather than across all 64 bits. A negative amount rotates the other
	 * way, and amounts reduce modulo wordSize.
	 */
	public static class RotateLeft extends Expression
	{
		private Expression value;
		private Expression rotateAmount;

		public RotateLeft(Expression value, Expression rotateAmount)
		{
			this.value = value;
			this.rotateAmount = rotateAmount;
		}

		@Override
		public long evalLong()
		{
			long result;
			long n = rotateAmount.evalLong();
			long bits = value.evalLong();

			// A precondition is that the value has no bits above the word, or the right-moving
			// half would carry them into the result.
			if(n < 0)
			{
				n = -n % wordSize;

				result = (bits << wordSize - n | bits >>> n) & -1L >>> 64 - wordSize;
			}
			else
			{
				n = n % wordSize;

				// At 8 bits 0x81 rol 1 gives 0x81 >>> 7 = 0x01 OR 0x102, which masks to 0x03. An
				// amount that reduces to 0 shifts by wordSize, and the OR returns the value
				// unchanged.
				result = (bits >>> wordSize - n | bits << n) & -1L >>> 64 - wordSize;
			}

			return result;
		}

		@Override
		public double evalDouble()
		{
			double result;
			// The amount is truncated toward zero, so 2.9 rotates by 2. The rotation then acts on
			// the raw 64-bit pattern, not on the number.
			long n = (long) rotateAmount.evalDouble();
			long bits = Double.doubleToRawLongBits(value.evalDouble());

			if(n < 0)
			{
				n = -n % wordSize;

				result = Double.longBitsToDouble(bits << wordSize - n | bits >>> n);
			}
			else
			{
				n = n % wordSize;

				result = Double.longBitsToDouble(bits >>> wordSize - n | bits << n);
			}

			return result;
		}

		@Override
		public String format(int base)
		{
			return value.format(base) + " rol " + rotateAmount.format(base);
		}

		@Override
		public float evalFloat()
		{
			float result;
			long n = (long) rotateAmount.evalFloat();
			// The float's 32 bits are zero-extended, so >>> brings in zeros instead of copies of
			// the float sign bit.
			long bits = Float.floatToRawIntBits(value.evalFloat()) & 0xFFFFFFFFL;

			if(n < 0)
			{
				n = -n % wordSize;

				result = Float.intBitsToFloat((int) ((bits << wordSize - n & 0xFFFFFFFFL) | (bits >>> n)));
			}
			else
			{
				n = n % wordSize;

				// The final int cast keeps only the low 32 bits, e.g. at 32 bits 0x80000001 rol 1
				// gives 0x00000001 | 0x100000002, which becomes 3.
				result = Float.intBitsToFloat((int) ((bits >>> wordSize - n & 0xFFFFFFFFL) | (bits << n)));
			}

			return result;
		}
	}

	/**
	 * Mirror of RotateLeft. A positive amount moves bits toward bit 0, and a negative amount
	 * rotates left.
	 */
	public static class RotateRight extends Expression
	{
		private Expression value;
		private Expression rotateAmount;

		public RotateRight(Expression value, Expression rotateAmount)
		{
			this.value = value;
			this.rotateAmount = rotateAmount;
		}

		@Override
		public long evalLong()
		{
			long result;
			long n = rotateAmount.evalLong();
			long bits = value.evalLong();

			if(n < 0)
			{
				n = -n % wordSize;

				result = (bits >>> wordSize - n | bits << n) & -1L >>> 64 - wordSize;
			}
			else
			{
				n = n % wordSize;

				// At 8 bits 0x01 ror 1 gives 0x01 << 7 = 0x80, OR 0, so the result is 0x80.
				result = (bits << wordSize - n | bits >>> n) & -1L >>> 64 - wordSize;
			}

			return result;
		}

		@Override
		public double evalDouble()
		{
			double result;
			long n = (long) rotateAmount.evalDouble();
			long bits = Double.doubleToRawLongBits(value.evalDouble());

			if(n < 0)
			{
				n = -n % wordSize;

				result = Double.longBitsToDouble(bits >>> wordSize - n | bits << n);

			}
			else
			{
				n = n % wordSize;

				result = Double.longBitsToDouble(bits << wordSize - n | bits >>> n);
			}

			return result;
		}

		@Override
		public String format(int base)
		{
			return value.format(base) + " ror " + rotateAmount.format(base);
		}

		@Override
		public float evalFloat()
		{
			float result;
			long n = (long) rotateAmount.evalFloat();
			long bits = Float.floatToRawIntBits(value.evalFloat()) & 0xFFFFFFFFL;

			if(n < 0)
			{
				n = -n % wordSize;

				result = Float.intBitsToFloat((int) ((bits >>> wordSize - n & 0xFFFFFFFFL) | (bits << n)));
			}
			else
			{
				n = n % wordSize;

				result = Float.intBitsToFloat((int) ((bits << wordSize - n & 0xFFFFFFFFL) | (bits >>> n)));
			}

			return result;
		}
	}

	public static class Decrement extends Expression
	{
		private Expression operand;

		public Decrement(Expression operand)
		{
			this.operand = operand;
		}

		@Override
		public long evalLong()
		{
			// Wraps at the bottom of the word, e.g. 0 becomes 0xFF at 8 bits.
			return operand.evalLong() - 1 & -1L >>> 64 - wordSize;
		}

		@Override
		public double evalDouble()
		{
			// Steps the raw bit pattern by one unit, not the value by 1.0. For a positive finite
			// value this gives the next smaller double, and a zero pattern becomes all ones.
			return Double.longBitsToDouble(Double.doubleToRawLongBits(operand.evalDouble()) - 1);
		}

		@Override
		public String format(int base)
		{
			return "dec(" + operand.format(base) + ")";
		}

		@Override
		public float evalFloat()
		{
			return Float.intBitsToFloat(Float.floatToRawIntBits(operand.evalFloat()) - 1);
		}
	}

	public static class Increment extends Expression
	{
		private Expression operand;

		public Increment(Expression operand)
		{
			this.operand = operand;
		}

		@Override
		public long evalLong()
		{
			// Wraps at the top of the word, e.g. 0xFF + 1 becomes 0 at 8 bits.
			return operand.evalLong() + 1 & -1L >>> 64 - wordSize;
		}

		@Override
		public double evalDouble()
		{
			// Steps the raw pattern up one unit, which for a positive finite value gives the next
			// larger double.
			return Double.longBitsToDouble(Double.doubleToRawLongBits(operand.evalDouble()) + 1);
		}

		@Override
		public String format(int base)
		{
			return "inc(" + operand.format(base) + ")";
		}

		@Override
		public float evalFloat()
		{
			return Float.intBitsToFloat(Float.floatToRawIntBits(operand.evalFloat()) + 1);
		}
	}

	/**
	 * Shifts right copying the word's sign bit, and a negative amount shifts left instead. Amounts
	 * outside the word give 0.
	 */
	public static class ArithmeticShiftRight extends Expression
	{
		private Expression value;
		private Expression n;

		public ArithmeticShiftRight(Expression value, Expression n)
		{
			this.value = value;
			this.n = n;
		}

		@Override
		public long evalLong()
		{
			long result = 0;
			// The amount is read through NumberConverter.signExtend with the current width and
			// signedness, so its sign decides the shift direction.
			long shiftAmount = NumberConverter.signExtend(n.evalLong(), wordSize, signed);
			long bits = value.evalLong();

			// If this test fails, result keeps its initial 0. That covers amounts of wordSize or
			// more in either direction, and any negative amount in unsigned 64-bit mode.
			if(Math.abs(shiftAmount) < wordSize && (wordSize != 64 || signed || shiftAmount >= 0))
			{
				if(wordSize != 64)
				{
					// Widths other than 8, 16 and 32 match no case here and return 0.
					switch(wordSize)
					{
						case 8:

							// Casting to the narrow type first makes >> copy the sign bit of that
							// width rather than bit 63. The mask drops the copies above the word.
							result = shiftAmount < 0
									? (byte) bits << -shiftAmount & -1L >>> 64 - wordSize
									: (byte) bits >> shiftAmount & -1L >>> 64 - wordSize;
							break;

						case 16:

							result = shiftAmount < 0
									? (short) bits << -shiftAmount & -1L >>> 64 - wordSize
									: (short) bits >> shiftAmount & -1L >>> 64 - wordSize;
							break;

						case 32:

							result = shiftAmount < 0
									? (int) bits << -shiftAmount & -1L >>> 64 - wordSize
									: (int) bits >> shiftAmount & -1L >>> 64 - wordSize;
							break;
					}
				}
				else
				{
					// At 64 bits the word's sign bit is bit 63, so the plain >> already copies it.
					result = shiftAmount < 0
							? bits << -shiftAmount & -1L >>> 64 - wordSize
							: bits >> shiftAmount & -1L >>> 64 - wordSize;
				}
			}

			return result;
		}

		@Override
		public double evalDouble()
		{
			double result;
			long shiftAmount = (long) n.evalDouble();
			long bits = Double.doubleToRawLongBits(value.evalDouble());

			// Out-of-range amounts give the value 0.0, not a zero bit pattern with the sign kept.
			if(Math.abs(shiftAmount) >= wordSize)
			{
				result = 0;
			}
			else
			{
				result = shiftAmount < 0
						? Double.longBitsToDouble(bits << -shiftAmount)
						: Double.longBitsToDouble(bits >> shiftAmount);
			}

			return result;
		}

		@Override
		public String format(int base)
		{
			return value.format(base) + " asr " + n.format(base);
		}

		@Override
		public float evalFloat()
		{
			float result;
			// The bits stay an int, so >> copies the float's sign bit (bit 31), e.g. 0x80000000
			// asr 1 gives 0xC0000000.
			int shiftAmount = (int) n.evalFloat();
			int bits = Float.floatToRawIntBits(value.evalFloat());

			if(Math.abs(shiftAmount) >= wordSize)
			{
				result = 0;
			}
			else
			{
				result = shiftAmount < 0
						? Float.intBitsToFloat(bits << -shiftAmount)
						: Float.intBitsToFloat(bits >> shiftAmount);
			}

			return result;
		}
	}

	/**
	 * Shifts right filling zeros, and a negative amount shifts left. Out-of-range amounts give 0
	 * under the same test as ArithmeticShiftRight.
	 */
	public static class LogicalShiftRight extends Expression
	{
		private Expression value;
		private Expression n;

		public LogicalShiftRight(Expression value, Expression n)
		{
			this.value = value;
			this.n = n;
		}

		@Override
		public long evalLong()
		{
			long shiftAmount = NumberConverter.signExtend(n.evalLong(), wordSize, signed);

			// Masked values have zeros above the word, so >>> brings zeros into the top of the
			// word, e.g. at 8 bits 0x80 lsr 1 gives 0x40 where asr gives 0xC0.
			return Math.abs(shiftAmount) < wordSize && (wordSize != 64 || signed || shiftAmount >= 0)
					? shiftAmount < 0
					? value.evalLong() << -shiftAmount & -1L >>> 64 - wordSize
					: value.evalLong() >>> shiftAmount & -1L >>> 64 - wordSize
					: 0;
		}

		@Override
		public double evalDouble()
		{
			double result;
			long shiftAmount = (long) n.evalDouble();
			long bits = Double.doubleToRawLongBits(value.evalDouble());

			if(Math.abs(shiftAmount) >= wordSize)
			{
				result = 0;
			}
			else
			{
				result = shiftAmount < 0
						? Double.longBitsToDouble(bits << -shiftAmount)
						: Double.longBitsToDouble(bits >>> shiftAmount);
			}

			return result;
		}

		@Override
		public String format(int base)
		{
			return value.format(base) + " lsr " + n.format(base);
		}

		@Override
		public float evalFloat()
		{
			float result;
			long shiftAmount = (long) n.evalFloat();
			// Zero-extended to a long, so the left shift can overflow past bit 31, and the &
			// 0xFFFFFFFFL drops that overflow before the int cast.
			long bits = Float.floatToRawIntBits(value.evalFloat()) & 0xFFFFFFFFL;

			if(Math.abs(shiftAmount) >= wordSize)
			{
				result = 0;
			}
			else
			{
				result = shiftAmount < 0
						? Float.intBitsToFloat((int) (bits << -shiftAmount & 0xFFFFFFFFL))
						: Float.intBitsToFloat((int) (bits >>> shiftAmount & 0xFFFFFFFFL));
			}

			return result;
		}
	}

	/**
	 * Shifts left, and a negative amount shifts right with zero fill. Out-of-range amounts give 0
	 * under the same test as the right shifts.
	 */
	public static class ShiftLeft extends Expression
	{
		private Expression value;
		private Expression n;

		public ShiftLeft(Expression value, Expression n)
		{
			this.value = value;
			this.n = n;
		}

		@Override
		public long evalLong()
		{
			long shiftAmount = NumberConverter.signExtend(n.evalLong(), wordSize, signed);

			// The mask drops bits pushed past the word, e.g. at 8 bits 0x81 lsl 1 = 0x102, which
			// masks to 0x02.
			return Math.abs(shiftAmount) < wordSize && (wordSize != 64 || signed || shiftAmount >= 0)
					? shiftAmount < 0
					? value.evalLong() >>> -shiftAmount & -1L >>> 64 - wordSize
					: value.evalLong() << shiftAmount & -1L >>> 64 - wordSize
					: 0;
		}

		@Override
		public double evalDouble()
		{
			double result;
			long shiftAmount = (long) n.evalDouble();
			long bits = Double.doubleToRawLongBits(value.evalDouble());

			if(Math.abs(shiftAmount) >= wordSize)
			{
				result = 0;
			}
			else
			{
				// A negative amount shifts the raw double bits right with zero fill, so the sign
				// bit is cleared.
				result = shiftAmount < 0
						? Double.longBitsToDouble(bits >>> -shiftAmount)
						: Double.longBitsToDouble(bits << shiftAmount);
			}

			return result;
		}

		@Override
		public String format(int base)
		{
			return value.format(base) + " lsl " + n.format(base);
		}

		@Override
		public float evalFloat()
		{
			float result;
			long shiftAmount = (long) n.evalFloat();
			long bits = Float.floatToRawIntBits(value.evalFloat()) & 0xFFFFFFFFL;

			if(Math.abs(shiftAmount) >= wordSize)
			{
				result = 0;
			}
			else
			{
				// Masking after each shift keeps only the 32 bits the float can hold.
				result = shiftAmount < 0
						? Float.intBitsToFloat((int) (bits >>> -shiftAmount & 0xFFFFFFFFL))
						: Float.intBitsToFloat((int) (bits << shiftAmount & 0xFFFFFFFFL));
			}

			return result;
		}
	}

	public static class BitwiseXor extends Expression
	{
		private Expression leftValue;
		private Expression rightValue;

		public BitwiseXor(Expression leftValue, Expression rightValue)
		{
			this.leftValue = leftValue;
			this.rightValue = rightValue;
		}

		@Override
		public long evalLong()
		{
			// The mask keeps the result inside the word even if an operand carries bits above it.
			return (leftValue.evalLong() ^ rightValue.evalLong()) & -1L >>> 64 - wordSize;
		}

		@Override
		public double evalDouble()
		{
			// Works on raw patterns, so the result is whatever double those bits spell rather than
			// a numeric combination.
			return Double.longBitsToDouble(Double.doubleToRawLongBits(leftValue.evalDouble()) ^ Double.doubleToRawLongBits(rightValue.evalDouble()));
		}

		@Override
		public String format(int base)
		{
			return leftValue.format(base) + " xor " + rightValue.format(base);
		}

		@Override
		public float evalFloat()
		{
			return Float.intBitsToFloat(Float.floatToRawIntBits(leftValue.evalFloat()) ^ Float.floatToRawIntBits(rightValue.evalFloat()));
		}
	}

	public static class BitwiseNot extends Expression
	{
		private Expression operand;

		public BitwiseNot(Expression operand)
		{
			this.operand = operand;
		}

		@Override
		public long evalLong()
		{
			// Here the mask is essential, because ~ also flips the bits above the word, e.g. at 8
			// bits not(0x0F) is 0xF0, not 0xFFFFFFFFFFFFFFF0.
			return ~operand.evalLong() & -1L >>> 64 - wordSize;
		}

		@Override
		public double evalDouble()
		{
			return Double.longBitsToDouble(~Double.doubleToRawLongBits(operand.evalDouble()));
		}

		@Override
		public String format(int base)
		{
			return "not(" + operand.format(base) + ")";
		}

		@Override
		public float evalFloat()
		{
			return Float.intBitsToFloat(~Float.floatToRawIntBits(operand.evalFloat()));
		}
	}

	public static class BitwiseOr extends Expression
	{
		private Expression leftValue;
		private Expression rightValue;

		public BitwiseOr(Expression leftValue, Expression rightValue)
		{
			this.leftValue = leftValue;
			this.rightValue = rightValue;
		}

		@Override
		public long evalLong()
		{
			return (leftValue.evalLong() | rightValue.evalLong()) & -1L >>> 64 - wordSize;
		}

		@Override
		public double evalDouble()
		{
			return Double.longBitsToDouble(Double.doubleToRawLongBits(leftValue.evalDouble()) | Double.doubleToRawLongBits(rightValue.evalDouble()));
		}

		@Override
		public String format(int base)
		{
			return leftValue.format(base) + " or " + rightValue.format(base);
		}

		@Override
		public float evalFloat()
		{
			return Float.intBitsToFloat(Float.floatToRawIntBits(leftValue.evalFloat()) | Float.floatToRawIntBits(rightValue.evalFloat()));
		}
	}

	public static class BitwiseAnd extends Expression
	{
		private Expression leftValue;
		private Expression rightValue;

		public BitwiseAnd(Expression leftValue, Expression rightValue)
		{
			this.leftValue = leftValue;
			this.rightValue = rightValue;
		}

		@Override
		public long evalLong()
		{
			// & binds left to right, so this is (left & right) & mask.
			return leftValue.evalLong() & rightValue.evalLong() & -1L >>> 64 - wordSize;
		}

		@Override
		public double evalDouble()
		{
			return Double.longBitsToDouble(Double.doubleToRawLongBits(leftValue.evalDouble()) & Double.doubleToRawLongBits(rightValue.evalDouble()));
		}

		@Override
		public String format(int base)
		{
			return leftValue.format(base) + " and " + rightValue.format(base);
		}

		@Override
		public float evalFloat()
		{
			return Float.intBitsToFloat(Float.floatToRawIntBits(leftValue.evalFloat()) & Float.floatToRawIntBits(rightValue.evalFloat()));
		}
	}

	/**
	 * Holds a number as a double, a float or bare bits, and converts lazily between them. Zero
	 * marks the unused field, so only one of value and floatValue is non-zero at a time, and bits
	 * follows whichever was last set.
	 */
	public static class Literal extends Expression
	{
		private double value;
		private long bits; // raw bits of the current value
		private float floatValue;

		public Literal(double value)
		{
			this.value = value;
			this.bits = Double.doubleToRawLongBits(value);
		}

		public Literal(float floatValue)
		{
			this.floatValue = floatValue;
			this.bits = Float.floatToRawIntBits(floatValue) & 0xFFFFFFFFL;
		}

		/**
		 * The mode is read once here, so the same bits decode differently depending on the
		 * settings when the Literal is built. Below 64 bits only the low 32 bits become the float.
		 */
		public Literal(long bits)
		{
			this.bits = bits;

			if(floatingPoint)
			{
				if(wordSize == 64)
				{
					this.value = Double.longBitsToDouble(bits);
				}
				else
				{
					this.floatValue = Float.intBitsToFloat((int) bits);
				}
			}
		}

		@Override
		public long evalLong()
		{
			// Masks the stored bits in place, so later format calls also see the word-sized
			// pattern.
			bits = bits & -1L >>> 64 - wordSize;

			return bits;
		}

		@Override
		public double evalDouble()
		{
			if(value == 0 && floatValue != 0) // Only the float value is set, widen it to double
			{
				// Moving the value across and zeroing floatValue makes a later evalFloat narrow it
				// back, so calls can alternate without both fields staying set.
				value = floatValue;
				floatValue = 0;

				bits = Double.doubleToRawLongBits(value); // Make sure bits is exactly the bits of value
			}

			return value;
		}

		@Override
		public String format(int base)
		{
			// In integer mode the stored bits are passed as they stand together with the width and
			// signedness, and the floating modes pass the value obtained through evalDouble or
			// evalFloat.
			return floatingPoint
					? wordSize == 64
					? NumberConverter.formatDouble(evalDouble(), base)
					: NumberConverter.formatFloat(evalFloat(), base)
					: NumberConverter.formatLong(bits, base, wordSize, signed);
		}

		@Override
		public float evalFloat()
		{
			if(value != 0 && floatValue == 0) // Only the double value is set, narrow it to float
			{
				// Narrowing can lose precision or overflow to infinity, and that float becomes the
				// stored value and bits.
				floatValue = (float) value;
				value = 0;

				bits = Float.floatToRawIntBits(floatValue) & 0xFFFFFFFFL; // Make sure bits is exactly the bits of floatValue
			}

			return floatValue;
		}
	}
}
