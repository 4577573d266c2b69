/*
 * Converts between bytes and a Base64-style text that uses its own 65-character ALPHABET, with the
 * character at index 64 used as padding. encode packs each group of 3 input bytes into four 6-bit
 * alphabet indices. decode looks each character up in DECODE_TABLE, which the static block builds,
 * and gathers the bits back 8 at a time. The prefix/suffix overloads wrap this core: encoding adds
 * a prefix line, 64-character lines ending in CRLF and a suffix line, and decoding strips the
 * prefix, the line breaks and the suffix before calling the plain decode.
 */
package com.bravizo.doc88lib.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Only static methods and tables. Encoding and decoding must agree on ALPHABET and DECODE_TABLE,
 * so a change to one needs the other kept in step.
 */
public class Base64Util {
	 /** 字符串编码允许用的字符 **/
    private static String ALPHABET = "PJKLMNOI3xyz012wvprqstuoHBCDEFGAnhijklmgfZabcdeYXRSTUVWQ!56789+4=";
 
    /** 字符串编码允许用的字符 **/
    private static char[] ALPHABET_CHARS = ALPHABET.toCharArray();
 
    /**
     * CR and LF bytes are dropped by the prefix/suffix decode before it checks for the suffix.
     */
    static private final byte CR = (byte) '\r';
 
    static private final byte LF = (byte) '\n';
 
    /** 解码表 **/
    private static byte[] DECODE_TABLE = new byte[256];
    static {
        // Every entry starts at -1, so a character outside the mapped set, '=' included, is
        // skipped by decode and not counted as data.
        for (int i = 0; i < 256; i++)
            DECODE_TABLE[i] = -1;
        // Letters and digits map to their position in ALPHABET, the same index encode writes;
        // indexOf gives -1 for a character not in ALPHABET, which leaves it unmapped.
        for (int i = 'A'; i <= 'Z'; i++)
            DECODE_TABLE[i] = (byte) ALPHABET.indexOf(i);
        for (int i = 'a'; i <= 'z'; i++)
            DECODE_TABLE[i] = (byte) ALPHABET.indexOf(i);
        for (int i = '0'; i <= '9'; i++)
            DECODE_TABLE[i] = (byte) ALPHABET.indexOf(i);
 
        // Unlike the loops above, these two entries are fixed values rather than ALPHABET lookups,
        // so editing ALPHABET does not change them.
        DECODE_TABLE['+'] = (byte) '>';
        DECODE_TABLE['!'] = (byte) '8';
    }
 
    /**
     * 字符串编码
     * 
     * @param data
     *            编码数据
     * @return 编码后的数据
     */
    public static char[] encode(byte[] data) {
        // Null data throws NullPointerException at data.length.
        return encode(data, 0, data.length);
    }
 
    /**
     * Copies the requested range, then turns each group of up to 3 bytes into 4 characters. The
     * output length is ((len + 2) / 3) * 4, so 4 bytes give 8 characters and 0 bytes give an empty
     * array.
     */
    public static char[] encode(byte[] data, int offset, int length) {
        // 载入数据到新缓冲
        byte[] tmp = new byte[length];
        System.arraycopy(data, offset, tmp, 0, length);
 
        byte[] av = tmp;
        int len = av.length;
        char[] out = new char[((len + 2) / 3) * 4];
 
        int d0, d3;
        for (int i = 0, op = 0; i < len; i += 3, op += 4) {
            boolean hasSecond = false;
            boolean hasThird = false;
 
            // After the two later shifts by 8 the first byte sits in bits 23-16 of d3. The shift
            // at 67 runs even without a second byte so that this position holds.
            d3 = (av[i] & 0xff) << 8;
 
            if (i + 1 < len) {
                d3 |= av[i + 1] & 0xff;
                hasSecond = true;
            }
 
            d3 = d3 << 8;
 
            if (i + 2 < len) {
                d3 |= av[i + 2] & 0xff;
                hasThird = true;
            }
 
            // 缺少的字节用填充字符补齐
            d0 = 64;
            // Index 64 is the padding character. With the single input byte 0x4D, d3 is 0x4D0000,
            // the last two characters are padding, out[1] takes (0x4D0000 >> 12) & 0x3f = 16 and
            // out[0] takes 0x4D0000 >> 18 = 19.
            if (hasThird) {
                d0 = d3 & 0x3f;
            }
            out[op + 3] = ALPHABET_CHARS[d0];
            d3 >>= 6;
            d0 = 64;
            if (hasSecond) {
                d0 = d3 & 0x3f;
            }
            out[op + 2] = ALPHABET_CHARS[d0];
            d3 >>= 6;
            out[op + 1] = ALPHABET_CHARS[d3 & 0x3f];
            d3 >>= 6;
            out[op + 0] = ALPHABET_CHARS[d3 & 0x3f];
        }
 
        return out;
    }
 
    /**
     * 字符串解码
     * 
     * @param data
     *            编码数据
     * @return 解码后的数据
     */
    public static byte[] decode(char[] data) throws Exception {
        return decode(data, 0, data.length);
    }
    
    public static byte[] decode(String str) throws Exception {
    	// Null or empty input yields a zero-length array instead of reaching the char[] path.
    	if(null!=str &&!"".equals(str)) {
    		return decode(str.toCharArray());
    	}
    	return "".getBytes();
    }
 
    public static byte[] decode(char[] data, int offset, int length) throws Exception{
        // 载入数据到新缓冲
        char[] tmp = new char[length];
        System.arraycopy(data, offset, tmp, 0, length);
 
        // 计算有效字符数
        int len = tmp.length;
        // len counts only characters that carry data or are '='. Anything else, such as spaces or
        // CRLF, is ignored here and in the bit loop below.
        for (int i = 0; i < tmp.length; i++) {
            if (DECODE_TABLE[tmp[i] & 0xff] < 0 && tmp[i] != '=') {
                len--;
           }
        }
 
        // compute number of bytes represented.
        int bytes = ((len + 3) / 4) * 3;
 
        // Trailing ignored characters are stepped over so that up to two '=' at the real end each
        // cut one byte. For example, 8 counted characters ending in '==' give (8 + 3) / 4 * 3 = 6,
        // minus 2, so 4 bytes.
        int i = tmp.length;
        while (i > 0 && DECODE_TABLE[tmp[i - 1] & 0xff] < 0 && tmp[i - 1] != '=')
            i--;
 
        if (i > 0)
            if (tmp[i - 1] == '=')
                bytes--;
        if (i > 1)
             if (tmp[i - 2] == '=')
                bytes--;
 
        byte[] out = new byte[bytes];
 
        int buffer = 0;
        int mask = 0xff;
        int count = 0;
        int index = 0;
        // Each mapped character adds 6 bits, and once 8 or more are held the top 8 of them become
        // a byte. Only the low count + 6 bits are ever read, so bits shifted off the top of the
        // int do not matter.
        for (int ii = 0; ii < tmp.length; ii++) {
            byte value = DECODE_TABLE[tmp[ii] & 0xff];
            if (value >= 0) {
                buffer = buffer << 6;
                count += 6;
                buffer += (value & 0xff);
                if (count >= 8) {
                    count -= 8;
                    out[index++] = (byte) ((buffer >> count) & mask);
                }
            }
        }
 
        return out;
    }
 
    /**
     * 移除字符串中的空格和回车换行符
     * 
     * @param data
     *            字符串
     * @return 移除后的字符串
     */
    public static String removeCRLFAndBlank(String data) {
        StringBuffer sb = new StringBuffer();
 
        char[] temp = data.toCharArray();
        for (int i = 0; i < temp.length; i++) {
            // Only space, CR and LF are removed; tabs and other whitespace stay.
            if (temp[i] == ' ' || temp[i] == '\r' || temp[i] == '\n')
                continue;
 
            sb.append(temp[i]);
        }
 
        return sb.toString();
    }
 
 
    /**
     * @param prefix
     *            前缀
     * @param suffix
     *            后缀
     * @param data
     *            编码数据
     * @return 字节数组
     */
    public static byte[] decode(String prefix, String suffix, char[] data) throws Exception {
        return decode(prefix, suffix, data, 0, data.length);
    }
 
    /**
     * The prefix and the suffix are each removed only if present; otherwise the text passes to
     * decode unchanged.
     */
    public static byte[] decode(String prefix, String suffix, char[] data, int offset, int length) throws Exception {
        // 载入数据到新缓冲
        String str = new String(data, offset, length);
 
        // 移除前缀
        if (str.startsWith(prefix))
            str = str.substring(prefix.length());
 
        // Line breaks are removed before the suffix test, so a suffix followed by CRLF, as the
        // prefixed encode writes it, still matches at the end. getBytes and new String both use
        // the platform default charset.
        byte[] src = str.getBytes();
		ByteArrayOutputStream bais = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bais);
		for (int i = 0; i < src.length; i++) {
			if (src[i] == CR || src[i] == LF) {
				continue;
			}
			// ByteArrayOutputStream writes do not throw IOException, so the catch only satisfies
			// the checked signature of writeByte.
			try {
				dos.writeByte(src[i]);
			} catch (IOException ignore) {
			}
		}
 
        String bufferString = new String(bais.toByteArray());
 
        // 移除后缀
        if (bufferString.endsWith(suffix)) {
            bufferString = bufferString.substring(0, bufferString.length() - suffix.length());
        }
 
        return decode(bufferString.toCharArray());
    }
    
    
    public static char[] encode(String prefix,String suffix,byte[] data){
    	// Null data throws here, before the catch in the overload can turn it into null.
    	return encode(prefix,suffix,data,0,data.length);
    }
    
    public static char[] encode(String prefix,String suffix,byte[] data,int offset,int length){
    	// Any exception inside, such as an offset or length outside data, is caught and the method
    	// returns null.
    	try {
			char[] base64char  = encode(data,offset,length);
	    	
	    	StringBuffer baseData = new StringBuffer();
			// The layout is the prefix and CRLF, then full 64-character lines each ending in CRLF,
			// then any shorter remainder with CRLF, then the suffix and CRLF. For example, 100
			// encoded characters give one full line and a 36-character line.
			baseData.append(prefix).append('\r').append('\n');
			int max = 64;
			int count = base64char.length / max;
			int i = 0;
			for (i = 0; i < count; i++) {
				char[] temp = new char[max];
				System.arraycopy(base64char, max*i, temp, 0, max);
				baseData.append(new String(temp)).append('\r').append('\n');
			}
			int right = base64char.length%max;
			char[] temp = new char[right];
			System.arraycopy(base64char, max*i, temp, 0, right);
			baseData.append(new String(temp));
			// When the length is an exact multiple of 64, right is 0 and no empty line is added
			// before the suffix.
			if(right != 0) {
				baseData.append('\r').append('\n');
			}
			baseData.append(suffix).append('\r').append('\n');	
			return baseData.toString().toCharArray();
		} catch (Exception e) {
			return null;
		}
    }
    
    
}
