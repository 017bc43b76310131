// Stand-in for the rules engine host: plain, only the members the project calls.
package com.oracle.determinations.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for one value of a rules engine value list, with its display text, optional images and
 * child values.
 */
public class EnumValue {
    private final Object value;
    private final String displayName;
    private final int nodeDepth;
    private final List<EnumValue> childValues = new ArrayList<EnumValue>();
    private String checkedFile;
    private String checkedUrl;
    private String uncheckedFile;
    private String uncheckedUrl;

    public EnumValue(Object value, String displayName, int nodeDepth) {
        this.value = value;
        this.displayName = displayName;
        this.nodeDepth = nodeDepth;
    }

    public Object getValue() {
        return value;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getNodeDepth() {
        return nodeDepth;
    }

    public List<EnumValue> getChildValues() {
        return childValues;
    }

    public String getCheckedFile() {
        return checkedFile;
    }

    public String getCheckedUrl() {
        return checkedUrl;
    }

    public String getUncheckedFile() {
        return uncheckedFile;
    }

    public String getUncheckedUrl() {
        return uncheckedUrl;
    }

    public void setImages(String checkedFile, String checkedUrl, String uncheckedFile, String uncheckedUrl) {
        this.checkedFile = checkedFile;
        this.checkedUrl = checkedUrl;
        this.uncheckedFile = uncheckedFile;
        this.uncheckedUrl = uncheckedUrl;
    }
}
