/*
 * Plain holder for one phone rule, read by RuleListAdapter through the getters; action has a
 * setter but no getter, and nothing is validated.
 */
package com.gardelor.streamer.addon.knox.Utils;

public class PhoneRule {
    /**
     * RuleListAdapter treats 1 as a call rule and 2 as a text rule; any other value renders with
     * no label or icon.
     */
    int id;
    int action;
    int type;
    String value;
    boolean enabled;

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public int getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setId(int id) {
        this.id = id;
    }
}
