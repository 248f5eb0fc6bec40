/*
 * Converts between strings and the raw bit patterns of integers, floats and doubles of 8 to 64
 * bits in a given base. Parsing goes through BigInteger and keeps the low 64 bits. Outside base
 * 10, floating-point values are shown as their raw IEEE 754 bits, and when CalcState.calculator is
 * not big-endian formatLong reverses the byte order of the significant nibbles before printing.
 * 64-bit values print as unsigned through toBigInteger.
 */
package com.syberen.calc;

import java.math.BigInteger;

public class NumberConverter {

    /**
     * When signed, reads the low numBits bits as two's complement, so 0xFF with 8 bits gives -1
     * while 0x80 with 16 bits stays 128; unknown widths count as 8, and unsigned values pass
     * through unchanged.
     */
    public static long signExtend(long bits, final int numBits, boolean signed) {
        if (signed) {
            switch (numBits) {
                case 8:
                default:
                    bits = (byte) bits;
                    break;
                case 16:
                    bits = (short) bits;
                    break;
                case 32:
                    bits = (int) bits;
                    break;
                case 64:
                    break;
            }
        }
        return bits;
    }

    public static long parseBits(String string, int base) {
        // Throws NumberFormatException for text that is invalid in the base. A negative number
        // keeps its two's-complement bits, so "-1" sets all 64 bits; bits above 63 are dropped.
        BigInteger bits = new BigInteger(string, base);

        long ret = 0;

        for (int i = 0; i < 64; i++) {
            if (bits.testBit(i)) {
                ret |= (1L << i);
            }
        }

        return ret;
    }

    public static long toLowLongBits(BigInteger value) {
        long ret = 0L;

        for (int i = 0; i < 64; i++) {
            if (value.testBit(i)) {
                ret |= (1L << i);
            }
        }

        return ret;
    }

    public static String formatDouble(double value, int base) {
        String ret;
        if (base == 10) {
            ret = Double.toString(value);
            // Drops a trailing ".0", so "3.0" becomes "3", while "3.5" and exponent forms such as
            // "1.0E10" are kept.
            if (ret.split("\\.").length > 1 && ret.split("\\.")[1].equals("0"))
                ret = ret.substring(0, ret.length() - 2);
            return ret;
        } else {
            // Other bases show the raw IEEE 754 bits as an unsigned 64-bit number.
            return formatLong(Double.doubleToRawLongBits(value), base, 64, false);
        }
    }

    public static String formatFloat(float value, int base) {
        String ret;
        if (base == 10) {
            ret = Float.toString(value);
            if (ret.split("\\.").length > 1 && ret.split("\\.")[1].equals("0"))
                ret = ret.substring(0, ret.length() - 2);
            return ret;
        } else {
            // The mask stops a negative float's bits from sign-extending, so -1.0f gives
            // 0xBF800000 rather than a negative long.
            return formatLong(Float.floatToRawIntBits(value) & 0xFFFFFFFFL, base, 32, false);
        }
    }

    public static String formatLong(long value, int base, int bits, boolean signed) {
        // Example for 16 bits in base 16: 0x1234 splits into nibbles 1, 2, 3, 4, all significant,
        // and the pairs 12 and 34 land at shifts 0 and 8, giving 0x3412. An odd count of
        // significant nibbles is rounded up so the pairs stay aligned.
        if (!CalcState.calculator.isBigEndian() && base != 10) {
            // Split the value into nibbles, most significant first
            byte[] nibbles = new byte[bits / 4];

            // Number of nibbles from the first non-zero one to the end
            int significant = 0;

            for (int i = 0; i < nibbles.length; i++) {
                nibbles[i] = (byte) (((value >>> (bits - 4 - i * 4)) & 0xF));

                if (significant == 0 && nibbles[i] == 0)
                    continue;

                significant++;
            }

            value = 0;

            if (significant % 2 != 0)
                significant++;

            // Repack the significant nibbles pairwise into bytes
            for (int i = nibbles.length - significant; i < nibbles.length; i += 2) {
                value |= ((long) (((i < (nibbles.length - 1)) ? (byte) (nibbles[i] << 4 | nibbles[i + 1]) : nibbles[i]) & 0xFF) << i * 4);
            }
        }

        // Signed decimal output narrows to the width first so its sign bit counts, so 0xFF with 8
        // bits prints -1.
        if (signed && base == 10) {
            switch (bits) {
                case 8:
                    return Long.toString((byte) value, base);
                case 16:
                    return Long.toString((short) value, base);
                case 32:
                    return Long.toString((int) value, base);
                case 64:
                    return Long.toString(value, base);
                default:
                    return Long.toString((byte) value, base);
            }
        } else {
            // 64-bit values print as unsigned, so -1 in base 16 gives ffffffffffffffff; narrower
            // widths print the long as it is.
            return (bits==64) ? (toBigInteger(value).toString(base)) : (Long.toString(value, base));
        }
    }

    /**
     * Builds a non-negative BigInteger from all 64 bits, so a negative long maps to its value plus
     * 2^64.
     */
    public static BigInteger toBigInteger(long value) {
        BigInteger ret = BigInteger.ZERO;

        for (int i = 0; i < 64; i++) {
            if (((value >>> i) & 1) == 1) {
                ret = ret.setBit(i);
            }
        }

        return ret;
    }

    /**
     * In other radixes the string is the raw bit pattern of the double, not a number with a
     * fraction.
     */
    public static double parseDouble(String string, int radix) {
        if (radix == 10)
            return Double.parseDouble(string);
        else
            return Double.longBitsToDouble(parseBits(string, radix));
    }

    public static float parseFloat(String string, int radix) {
        // Outside radix 10 the low 32 parsed bits are taken as the float's raw bits.
        if (radix == 10)
            return Float.parseFloat(string);
        else
            return Float.intBitsToFloat((int) parseBits(string, radix));

    }
}
