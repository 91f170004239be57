package com.seldarex.smartice;

/**
 * <code>Holder</code> for <code>Long</code> value type.
 */
public final class LongHolder {
    /**
     * Public field for storing a <code>Long</code> value.
     */
    public Long  value;

    public LongHolder() {
    }

    public LongHolder(Long value) {
        this.value = value;
    }



}
