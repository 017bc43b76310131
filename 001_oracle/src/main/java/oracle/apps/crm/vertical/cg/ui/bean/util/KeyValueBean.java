/*
 * Immutable pair whose equals and hashCode both cover key and value, either of which may be null.
 */
package oracle.apps.crm.vertical.cg.ui.bean.util;

import java.util.Objects;

/**
 * A key with its display value, for example a legal entity id with its name. Two beans are equal
 * when key and value are equal, so they can group records in a map.
 */
public class KeyValueBean {
    private final String key;
    private final Object value;

    public KeyValueBean(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof KeyValueBean)) {
            return false;
        }
        KeyValueBean bean = (KeyValueBean) other;
        // Objects.equals treats two nulls as equal, so ("a", null) equals ("a", null); otherwise
        // the value's own equals decides.
        return Objects.equals(key, bean.key) && Objects.equals(value, bean.value);
    }

    @Override
    public int hashCode() {
        // Consistent with equals. A mutable value must not change its hash while the bean sits in
        // a map or set.
        return Objects.hash(key, value);
    }

    @Override
    public String toString() {
        // Nulls print as "null", for example "id=null".
        return key + "=" + value;
    }
}
