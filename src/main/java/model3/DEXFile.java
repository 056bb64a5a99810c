package model3;

import java.util.ArrayList;
import java.util.List;

/** A DEX exchange file: "[SECTION]" headers, each followed by "label = value" lines. */
public class DEXFile {

    /** The lines of one section, as parallel lists of labels and values, in file order. */
    public static class DEXsection {
        /**
         * Entry i of label pairs with entry i of value, so add to both lists together.
         */
        public final List<String> label = new ArrayList<>();
        public final List<String> value = new ArrayList<>();
    }
}
