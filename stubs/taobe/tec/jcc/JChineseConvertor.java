// Stand-in for the taobe.tec.jcc converter, which no registry serves: hands on to opencc4j
// (com.github.houbb:opencc4j), with only the members the app calls.
package taobe.tec.jcc;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.io.IOException;

public class JChineseConvertor {

    private static JChineseConvertor instance;

    private JChineseConvertor() {
    }

    public static synchronized JChineseConvertor getInstance() throws IOException {
        if (instance == null) {
            instance = new JChineseConvertor();
        }
        return instance;
    }

    /** Simplified to traditional Chinese. */
    public String s2t(String text) {
        return ZhConverterUtil.toTraditional(text);
    }
}
