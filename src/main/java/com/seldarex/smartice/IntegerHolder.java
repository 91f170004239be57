package com.seldarex.smartice;

/**
 * <code>Holder</code> for <code>Integer</code> value type.
 */
public final class IntegerHolder {
    /**
     * Public field for storing a <code>Integer</code> value.
     */
    public Integer  value;

    public IntegerHolder() {
    }

    public IntegerHolder(Integer value) {
        this.value = value;
    }



}
