// Stand-in for the cn.xddai chardet wrapper, which no registry serves: hands on to juniversalchardet
// (com.github.albfernandez:juniversalchardet), with only the member the app calls.
package cn.xddai.chardet;

import org.mozilla.universalchardet.UniversalDetector;

import java.io.IOException;
import java.io.InputStream;

public class CharsetDetector {

    /**
     * Reads the stream to its end (or until the detector is sure), closes it, and returns the
     * charset found, such as "GB18030", "UTF-8", "BIG5" or "UTF-16LE"; an empty array when none is.
     */
    public String[] detectChineseCharset(InputStream in) throws IOException {
        try {
            String charset = UniversalDetector.detectCharset(in);
            return charset == null ? new String[0] : new String[]{charset};
        } finally {
            in.close();
        }
    }
}
