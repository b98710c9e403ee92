// Stand-in for the uni-app runtime (not served by any registry): only what the components, the example and the tests call.
package io.dcloud.feature.uniapp.ui.action;

import java.util.Map;

/** The page's attributes of one component. */
public class AbsComponentData {
    private final Attrs attrs;

    public AbsComponentData(Map<String, Object> attr) {
        attrs = new Attrs(attr);
    }

    public Attrs getAttrs() {
        return attrs;
    }

    public static class Attrs {
        private final Map<String, Object> attr;

        Attrs(Map<String, Object> attr) {
            this.attr = attr;
        }

        public Map<String, Object> getAttr() {
            return attr;
        }
    }
}
