package com.soltefen.fasterxml.uuid;

/**
 * UUID versions, by the number the version nibble holds.
 */
public enum UUIDType {
    RANDOM_BASED(4);

    private final int raw;

    UUIDType(int raw) {
        this.raw = raw;
    }

    public int raw() {
        return raw;
    }
}
