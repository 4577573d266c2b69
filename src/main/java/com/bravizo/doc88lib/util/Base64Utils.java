package com.bravizo.doc88lib.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base64 codec using its own character order instead of the standard alphabet; only data encoded
 * with the same alphabet decodes correctly.
 */
public class Base64Utils {
    private static char alphabetCharU = 'U';
    private static char alphabetCharG = 'g';
    /**
     * Index 64 of the alphabet is the padding character used by encode.
     */
    private static String alphabet = "PKJLMNOI3zyx012wvprqstuoHBDCEFGAnhijklm" + alphabetCharG + "fZabcdeYXRST" + alphabetCharU + "VWQ!56789+4=";
    // Mapping table from 6-bit nibbles to Base64 characters.
    private static char[] alphabetChars = alphabet.toCharArray();

    // Mapping table from Base64 characters to 6-bit nibbles.
    private static byte[] decodeTable = new byte[256];

    private static final byte CR = (byte) 0x0D;
    private static final byte LF = (byte) 0x0A;

    static {
        alphabetChars = alphabet.toCharArray();
        // -1 marks characters that decode skips.
        for (int i = 0; i < 256; ++i) decodeTable[i] = -1;
        for (int i = 'A'; i <= 'Z'; ++i) decodeTable[i] = (byte) alphabet.indexOf(i);
        for (int i = 'a'; i <= 'z'; ++i) decodeTable[i] = (byte) alphabet.indexOf(i);
        for (int i = '0'; i <= '9'; ++i) decodeTable[i] = (byte) alphabet.indexOf(i);
        // These two entries are set directly after the letter and digit loops; they give '+' and
        // '!' fixed values in place of indexOf.
        decodeTable['+'] = (byte) 62;
        decodeTable['!'] = (byte) 56;
    }

    /**
     * Rebuilds the alphabet and decode table with the two given characters. Only their first
     * characters count for indexOf-based entries, and any later encode or decode uses the new
     * table.
     */
    public static void init(String charG, String charU) {
        alphabet = "PKJLMNOI3zyx012wvprqstuoHBDCEFGAnhijklm" + charG + "fZabcdeYXRST" + charU + "VWQ!56789+4=";
        alphabetChars = alphabet.toCharArray();
        for (int i = 0; i < 256; ++i) decodeTable[i] = -1;
        for (int i = 'A'; i <= 'Z'; ++i) decodeTable[i] = (byte) alphabet.indexOf(i);
        for (int i = 'a'; i <= 'z'; ++i) decodeTable[i] = (byte) alphabet.indexOf(i);
        for (int i = '0'; i <= '9'; ++i) decodeTable[i] = (byte) alphabet.indexOf(i);
        decodeTable['+'] = (byte) 62;
        decodeTable['!'] = (byte) 56;
    }

    //编码
    public static char[] encode(byte[] data) {
        return encode(data, 0, data.length);
    }

    //解码
    public static byte[] decode(char[] base64Str) throws Exception {
        return decode(base64Str, 0, base64Str.length);
    }

    public static byte[] decode(String str) throws Exception {
        if ((str == null) || ("".equals(str))) {
            // Null or empty input decodes to an empty array.
            return "".getBytes();
        }
        return decode(str.toCharArray());
    }

    /**
     * Converts a Base64 String into the corresponding byte[]. This version
     * correctly skips carriage-return, line-feed and other non-Base64
     * characters.
     */
    public static byte[] decode(char[] chars, int inPos, int inAvail) throws Exception {
        char[] iBuf = new char[inAvail];
        System.arraycopy(chars, inPos, iBuf, 0, inAvail);

        // Count Base64 characters and '=' in the input.
        int validCount = inAvail;
        for (int i = 0; i < iBuf.length; i++) {
            // Characters outside the table are ignored, but '=' still counts toward the output
            // length.
            if ((decodeTable[iBuf[i] & 0xFF] < 0) && (iBuf[i] != '=')) {
                --validCount;
            }
        }

        // Setup the output array. Each 4 input characters convert to 3 output
        // bytes, less one byte per trailing '='.
        int outAvail = (validCount + 3) / 4 * 3;
        for (int i = inAvail - 1, seen = 0; i >= 0 && seen < 2; i--) {
            if (iBuf[i] == '=') {
                outAvail--;
                seen++;
            } else if (decodeTable[iBuf[i] & 0xFF] >= 0) {
                seen++;
            }
        }

        byte out[] = new byte[outAvail];
        int outPos = 0;

        // Collect 6 bits per valid character and emit a byte whenever 8 bits are available.
        int sixters = 0;
        int bitCount = 0;
        for (int i = 0; i < inAvail; i++) {
            int in = decodeTable[iBuf[i] & 0xFF];
            if (in >= 0) {
                bitCount += 6;
                // sixters keeps growing, but only its low bits are read, so the overflowing high
                // bits do not matter.
                sixters = sixters << 6 | in;
                if (bitCount >= 8) {
                    bitCount -= 8;
                    out[outPos++] = (byte) (sixters >> bitCount & 0xFF);
                }
            }
        }

        return out;
    }

    //去换行和空白
    public static String removeCRLFAndBlank(String str) {
        StringBuffer buff = new StringBuffer();
        char[] charArray = str.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            char c = charArray[i];
            if (c != ' ' && c != CR && c != LF) {
                buff.append(c);
            }
        }
        return buff.toString();
    }

    public static void main(String args[]) throws Exception {
        System.out.println(encode("1234".getBytes()));
        System.out.println(new String(decode(encode("1234".getBytes()))));
    }

    /**
     * Converts a byte[] range into a Base64 character[].
     */
    public static char[] encode(byte[] data, int inPos, int inAvail) {
        byte[] input = new byte[inAvail];
        System.arraycopy(data, inPos, input, 0, inAvail);

        // Setup the char[] to hold the largest possible output.
        char[] out = new char[((inAvail + 2) / 3) * 4];

        int inCount = 0, ix = 0;
        byte chars3[];

        while (inCount < inAvail) {
            // Might be something more than 3 which is the
            // largest allowed for the encoder. Set upper
            // bound to remaining count if so.
            int upper = inAvail - inCount;

            // Set upper to 3 if more than 3.
            if (upper > 3) upper = 3;

            // Copy upper count of bytes into chars3 array.
            chars3 = new byte[3];
            for (int i = 0; i < upper; ++i) chars3[i] = input[inCount + i];
            // Now convert into 4 bytes
            inCount += upper;

            // Each 3 input bytes gets converted into 4 output bytes. Chars might 1, 2 or
            // 3. For 1 and 2, we have some '=' padding.
            // Mask in case value is negative.
            int chars = (chars3[0] & 0xff) << 8;
            if (upper > 1) chars |= (chars3[1] & 0xff);
            chars <<= 8;
            if (upper > 2) chars |= (chars3[2] & 0xff);
            // A group shorter than 3 bytes gets padding characters from index 64 in its unused
            // positions.
            out[ix + 3] = alphabetChars[upper > 2 ? (chars & 0x3f) : 64];
            chars >>= 6;
            out[ix + 2] = alphabetChars[upper > 1 ? (chars & 0x3f) : 64];
            chars >>= 6;
            out[ix + 1] = alphabetChars[(chars & 0x3f)];
            chars >>= 6;
            out[ix + 0] = alphabetChars[(chars & 0x3f)];

            ix += 4;
        }
        return out;
    }

    /**
     * Strips the prefix, CR/LF and the postfix, then decodes the Base64 content.
     */
    public static byte[] decode(String prefixStr, String postfixStr, char[] base64Str) throws Exception {
        return decode(prefixStr, postfixStr, base64Str, 0, base64Str.length);
    }

    /**
     * Strips the prefix, CR/LF and the postfix, then decodes the Base64 content.
     */
    public static byte[] decode(String prefixStr, String postfixStr, char[] base64Str, int off, int len) throws Exception {

        String bss = new String(base64Str, off, len);
        // The prefix is stripped only if present; a missing prefix is kept and its non-alphabet
        // characters are skipped by decode.
        if (bss.startsWith(prefixStr)) {
            bss = bss.substring(prefixStr.length());
        }

        // The text goes through the platform charset and back; this only round-trips cleanly for
        // single-byte characters.
        byte[] contents = bss.getBytes();

        byte[] remibs = null;

        // 去除换行符 CR LF
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bos);

        for (int i = 0; i < contents.length; i++) {
            byte b = contents[i];
            if ((b != '\r') &&
                    (b != '\n')) {
                try {
                    os.writeByte(b);
                } catch (IOException e) {
                }
            }
        }
        remibs = bos.toByteArray();

        String remstr = new String(remibs);
        // The postfix is checked after CR/LF removal, so a trailing line break does not hide it.
        if (remstr.endsWith(postfixStr)) {
            return decode((remstr.substring(0, remstr.length() - postfixStr.length())).toCharArray());
        } else {
            return decode(remstr.toCharArray());
        }
    }

    /**
     * Encodes bytes into Base64 with 64 characters per line, framed by
     * prefix and postfix lines. Returns null on failure.
     *
     * @param prefixStr   the encoding string's prefix.
     * @param postfixStr  the encoding string's postfix.
     * @param decodeBytes the bytes to encode
     */
    public static char[] encode(String prefixStr, String postfixStr, byte[] decodeBytes) {
        return encode(prefixStr, postfixStr, decodeBytes, 0, decodeBytes.length);
    }

    /**
     * Encodes a byte range into Base64 with 64 characters per line, framed by
     * prefix and postfix lines. Returns null on failure.
     *
     * @param prefixStr   the encoding string's prefix.
     * @param postfixStr  the encoding string's postfix.
     * @param decodeBytes the bytes to encode
     */
    public static char[] encode(String prefixStr, String postfixStr, byte[] decodeBytes, int off, int len) {
        try {
            char[] result = encode(decodeBytes, off, len);

            StringBuffer resultStr = new StringBuffer().append(prefixStr).append('\r').append('\n');
            char[] temp = new char[64];
            int length = 0;
            // Writes full 64-character lines, each ending in CRLF. Example: 150 characters give 2
            // full lines and a 22-character remainder.
            for (; length < (result.length / 64); length++) {
                System.arraycopy(result, length * 64, temp, 0, 64);
                resultStr.append(new String(temp)).append('\r').append('\n');
            }
            temp = new char[result.length % 64];
            System.arraycopy(result, length * 64, temp, 0, temp.length);
            resultStr.append(new String(temp));

            // No empty line is added when the output divides evenly into 64.
            if (temp.length != 0)
                resultStr.append('\r').append('\n');

            resultStr.append(postfixStr).append('\r').append('\n');

            return resultStr.toString().toCharArray();
        } catch (Exception e) {
        }
        return null;
    }
}
