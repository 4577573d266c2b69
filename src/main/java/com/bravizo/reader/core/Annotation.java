package com.bravizo.reader.core;

/**
 * Kinds of text markup a selection can be given. Each kind carries the style name and colour its
 * marks are stored and synced with (see AnnotationHelper).
 */
public class Annotation {
    public enum Type {
        HIGHLIGHT("highlight", "#ffff60"),
        UNDERLINE("underline", "#ff6565"),
        STRIKEOUT("strikeout", "#ff6565"),
        SQUIGGLY("squiggly", "#ff6565");

        public final String style;
        public final String color;

        Type(String style, String color) {
            this.style = style;
            this.color = color;
        }
    }
}
