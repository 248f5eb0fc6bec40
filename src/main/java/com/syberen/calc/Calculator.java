/*
 * Keeps one calculator number as typed text plus its raw bit pattern. In integer mode the value is
 * bits limited to a word size, signed or not; in float mode it is a double at word size 64 and a
 * float otherwise. Key entry goes through appendDigit and backspace, which parse the candidate
 * text with NumberConverter and commit display and value together only when parsing succeeds and,
 * on BigInteger paths, the value fits. Setters for base, sign, word size and number reformat the
 * display from the stored value. decimalPointEntered and trailingZeros keep typing state that the
 * numeric value loses.
 */
package com.syberen.calc;

import java.math.BigInteger;

public class Calculator
{
    /**
     * Text shown to the user, reparsed or reformatted together with the value fields so the two
     * stay in step.
     */
    private String display = "0";
    private int base = 10;
    /**
     * Raw pattern of the current value: the integer itself in integer mode, or the IEEE bits of
     * doubleValue or floatValue in float mode, with floats zero-extended to 64 bits.
     */
    private long bits = 0;
    /**
     * Used only in float mode at word size 64; floatValue serves the 32-bit case.
     */
    private double doubleValue = 0.0;
    private float floatValue = 0;
    private int wordSize = 64;
    private boolean signed = true;
    private boolean floatMode = false;
    private boolean bigEndian = true;
    /**
     * Set when the display ends in a point, or in a point followed only by zeros, e.g. "3." or
     * "3.00".
     */
    private boolean decimalPointEntered = false;
    /**
     * Count of zeros at the end of the display, e.g. 2 for "1.500".
     */
    private int trailingZeros = 0;

    public Calculator()
    {
    }

    public int getBase()
    {
        return base;
    }

    public int getWordSize()
    {
        return wordSize;
    }

    public boolean isSigned()
    {
        return signed;
    }

    public boolean isFloatMode()
    {
        return floatMode;
    }

    public boolean isBigEndian()
    {
        return bigEndian;
    }

    public boolean hasDecimalPoint()
    {
        return decimalPointEntered;
    }

    public int getTrailingZeros()
    {
        return trailingZeros;
    }

    public void backspace()
    {
        // Cleared first and set again below only if the shortened text still ends in a point or in
        // a point plus zeros.
        decimalPointEntered = false;
        try
        {
            if (floatMode)
            {
                // Drops the last character; an empty result becomes "0" so the parser always gets
                // a number.
                String str = display.substring(0, display.length() - 1);
                if (str.length() == 0)
                    str = "0";
                if (wordSize == 64)
                {
                    double num = NumberConverter.parseDouble(str, base);
                    display = str;
                    doubleValue = num;
                    bits = Double.doubleToRawLongBits(doubleValue);
                }
                else
                {
                    float num = NumberConverter.parseFloat(str, base);
                    display = str;
                    floatValue = num;
                    // The mask keeps a negative float's sign bit from being sign-extended into the
                    // upper 32 bits.
                    bits = 0xFFFFFFFFL & Float.floatToRawIntBits(floatValue);
                }
            }
            else
            {
                String str = display.substring(0, display.length() - 1);
                // A lone "-" left after deleting the last digit of a negative number also becomes
                // "0".
                if (str.length() == 0 || str.equals("-"))
                    str = "0";
                long longValue = NumberConverter.parseBits(str, base);
                display = str;
                bits = longValue;
            }
        }
        catch (NumberFormatException e)
        {
        }
        // e.g. "1.5" shortened to "1." keeps its point pending.
        if (display.charAt(display.length() - 1) == '.')
            decimalPointEntered = true;
        int numZeros = 0;
        // Scans from the end counting zeros; if the first other character is '.', the point is
        // still active. E.g. "1.05" shortened to "1.0" gives trailingZeros 1 and
        // decimalPointEntered true. Integer text such as "100" also counts 2.
        for (int i = display.length(); i > 0; i--)
        {
            char c = display.charAt(i - 1);
            if (c == '0')
            {
                numZeros++;
                continue;
            }
            else if (c == '.')
                decimalPointEntered = true;
            break;
        }
        trailingZeros = numZeros;
    }

    public void appendDigit(char digitChar)
    {
        if (digitChar != '0')
            decimalPointEntered = false;
        // A zero typed on a bare "0" is ignored, so the display never becomes "00".
        if (display.equals("0") && digitChar == '0')
            return;
        // A NumberFormatException from any parse below, such as '.' typed in integer mode, is
        // swallowed and leaves display and value as they were.
        try
        {
            if (floatMode)
            {
                if (base == 10)
                {
                    String str = display + digitChar;
                    // '.' leaves the count unchanged and any other nonzero digit resets it, so
                    // "1.0" then "5" gives 0.
                    if (digitChar == '0')
                        trailingZeros++;
                    else if (digitChar != '.')
                        trailingZeros = 0;
                    if (wordSize == 64)
                    {
                        double num = NumberConverter.parseDouble(str, base);
                        display = str;
                        doubleValue = num;
                        bits = Double.doubleToRawLongBits(doubleValue);
                    }
                    else
                    {
                        float num = NumberConverter.parseFloat(str, base);
                        display = str;
                        floatValue = num;
                        bits = 0xFFFFFFFFL & Float.floatToRawIntBits(floatValue);
                    }
                }
                else
                {
                    String str = display + digitChar;
                    // Outside base 10, float-mode digits are read as the raw bit pattern rather
                    // than as a value with a point; a '.' throws here and is ignored.
                    BigInteger bigInt = new BigInteger(str, base);
                    // Accepts the text only if it fits in wordSize bits, e.g. below 2^32 =
                    // 4294967296 at word size 32.
                    if (bigInt.compareTo(new BigInteger("2").pow(wordSize)) < 0)
                    {
                        bits = NumberConverter.toLowLongBits(bigInt);
                        display = str;
                        if (wordSize == 64)
                            doubleValue = Double.longBitsToDouble(bits);
                        else
                            floatValue = Float.intBitsToFloat((int) bits);
                    }
                }
            }
            else
            {
                String str = display + digitChar;
                BigInteger bigInt = new BigInteger(str, base);
                BigInteger two = new BigInteger("2");
                // Signed decimal input is capped below 2^(wordSize-1): at word size 8, "127" is
                // accepted but "128" is dropped. Other bases and unsigned input allow up to
                // 2^wordSize - 1, so hex "FF" fits in 8 bits.
                if (signed && base == 10)
                {
                    if (bigInt.compareTo(two.pow(wordSize - 1)) < 0)
                    {
                        bits = NumberConverter.toLowLongBits(bigInt);
                        display = str;
                    }
                }
                else if (bigInt.compareTo(two.pow(wordSize)) < 0)
                {
                    bits = NumberConverter.toLowLongBits(bigInt);
                    display = str;
                }
            }
        }
        catch (NumberFormatException e)
        {
        }
        // With a point present, decimalPointEntered is set when there are no fraction digits or
        // all of them are zeros. "2." splits to ["2"] and "2.00" has the fraction "00", so both
        // set it; "2.05" does not.
        if (display.contains("."))
        {
            String[] parts = display.split("\\.");
            boolean trailing = true;
            if (parts.length > 1)
                for (int i = 0; i < parts[1].length(); i++)
                    trailing &= parts[1].charAt(i) == '0';
            if (trailing)
                decimalPointEntered = true;
        }
    }

    public void setBase(int newBase)
    {
        // Only the display is re-rendered; the stored value is untouched.
        base = newBase;
        if (floatMode)
        {
            if (wordSize == 64)
                display = NumberConverter.formatDouble(doubleValue, base);
            else
                display = NumberConverter.formatFloat(floatValue, base);
        }
        else
            display = NumberConverter.formatLong(bits, newBase, wordSize, signed);
    }

    public void setBit(int index, boolean state)
    {
        // In little-endian mode the index is mapped as on a 64-bit, 8-byte word, e.g. index 10
        // (byte 1, bit 2) becomes 6*8+2 = 50.
        if (!bigEndian)
        {
            // mirror the byte order, keeping the bit position within the byte
            int byteIndex = index / 8;
            int bitIndex = index % 8;
            int reIndex = 64 - (byteIndex + 1);
            index = reIndex * 8 + bitIndex;
        }
        // Goes through setNumber, so the new bits are trimmed to wordSize and the display is
        // refreshed.
        if (state)
            setNumber(new Expression.Literal(bits | (1L << index)));
        else
            setNumber(new Expression.Literal(bits & ~(1L << index)));
    }

    public void setNumber(Expression.Literal num)
    {
        try
        {
            // Float mode evaluates the literal at the active precision and derives bits from the
            // result.
            if (floatMode)
            {
                if (wordSize == 64)
                {
                    doubleValue = num.evalDouble();
                    display = NumberConverter.formatDouble(doubleValue, base);
                    bits = Double.doubleToRawLongBits(doubleValue);
                }
                else
                {
                    floatValue = num.evalFloat();
                    display = NumberConverter.formatFloat(floatValue, base);
                    bits = 0xFFFFFFFFL & Float.floatToRawIntBits(floatValue);
                }
            }
            else
            {
                // Only the low wordSize bits of the evaluated value are kept: at word size 8, -1
                // yields the BigInteger 255 before conversion. Both base branches below do the
                // same.
                long longVal = num.evalLong();
                if (base != 10)
                {
                    BigInteger bigInt = BigInteger.ZERO;
                    for (int i = 0; i < wordSize; i++)
                    {
                        if (((longVal >>> i) & 1) == 1)
                            bigInt = bigInt.setBit(i);
                    }
                    bits = NumberConverter.toLowLongBits(bigInt);
                    display = NumberConverter.formatLong(bits, base, wordSize, signed);
                }
                else
                {
                    BigInteger bigInt = BigInteger.ZERO;
                    for (int i = 0; i < wordSize; i++)
                    {
                        if (((longVal >>> i) & 1) == 1)
                            bigInt = bigInt.setBit(i);
                    }
                    bits = NumberConverter.toLowLongBits(bigInt);
                    display = NumberConverter.formatLong(bits, base, wordSize, signed);
                }
            }
        }
        catch (NumberFormatException e)
        {
        }
    }

    public void setSigned(boolean newSigned)
    {
        signed = newSigned;
        // In integer mode the bits are trimmed to wordSize and reformatted with the new
        // signedness; in float mode only the flag changes.
        if (!floatMode)
        {
            long newBits = 0;
            for (int i = 0; i < wordSize; i++)
            {
                if (((bits >>> i) & 1) == 1)
                    newBits = newBits | (1L << i);
            }
            bits = newBits;
            display = NumberConverter.formatLong(bits, base, wordSize, newSigned);
        }
    }

    public void clear()
    {
        // Resets the value and typing state only; base, word size, signedness, mode and byte order
        // stay as they are.
        display = "0";
        bits = 0;
        doubleValue = 0.0;
        floatValue = 0;
        decimalPointEntered = false;
        trailingZeros = 0;
    }

    public void setWordSize(int newSize)
    {
        if (floatMode)
        {
            if (newSize != wordSize)
            {
                // Widening float to double is exact, while the narrowing below rounds to the
                // nearest float. The unused field is zeroed so only one field holds the value.
                if (newSize == 64)
                {
                    double tmp = floatValue;
                    floatValue = 0;
                    doubleValue = tmp;
                    display = NumberConverter.formatDouble(doubleValue, base);
                    bits = Double.doubleToRawLongBits(doubleValue);
                }
                else
                {
                    float tmp = (float) doubleValue;
                    doubleValue = 0.0;
                    floatValue = tmp;
                    display = NumberConverter.formatFloat(floatValue, base);
                    bits = 0xFFFFFFFFL & Float.floatToRawIntBits(floatValue);
                }
            }
            // Assigned after the branches because the comparison above needs the old size.
            wordSize = newSize;
        }
        else
        {
            // Masks to the old word size before adopting newSize, then reformats at newSize.
            long newBits = 0;
            for (int i = 0; i < wordSize; i++)
            {
                if (((bits >>> i) & 1) == 1)
                    newBits = newBits | (1L << i);
            }
            bits = newBits;
            wordSize = newSize;
            display = NumberConverter.formatLong(bits, base, newSize, signed);
        }
    }

    public void setFloatMode(boolean newFloat)
    {
        // Only the flag changes; bits, doubleValue, floatValue and display keep their contents
        // until a later setter rewrites them.
        floatMode = newFloat;
    }

    public Expression.Literal getNumber()
    {
        // Returns the active representation: a double at word size 64, a float at any other size,
        // or the raw bits in integer mode.
        if (floatMode)
            if (wordSize == 64)
                return new Expression.Literal(doubleValue);
            else
                return new Expression.Literal(floatValue);
        else
            return new Expression.Literal(bits);
    }

    public void setBigEndian(boolean newBigEndian)
    {
        // Read only by setBit, where it changes how bit indices map to positions.
        bigEndian = newBigEndian;
    }
}
