/*
 * Holds one mutable long as NBT tag type 4; copy returns a separate tag with the same value, which
 * later setValue calls do not affect.
 */
package com.telvorix.regionoptimizer.nbt;

public class NBTTagLong extends NBTBase {

    private long value;

    public NBTTagLong(long value) {
        super((byte) 4);
        this.value = value;
    }

    public long getValue() {
        return value;
    }
    public void setValue(long v) {
        this.value = v;
    }

    @Override
    public NBTBase copy() {
        return new NBTTagLong(value);
    }

    @Override
    public String toString() {
        return "NBTTagLong(" + value + ")";
    }
}
