/*
 * Holds one mutable int as NBT tag type 3; copy returns a separate tag with the same value, which
 * later setValue calls do not affect.
 */
package com.telvorix.regionoptimizer.nbt;

public class NBTTagInt extends NBTBase {

    private int value;

    public NBTTagInt(int value) {
        super((byte) 3);
        this.value = value;
    }

    public int getValue() {
        return value;
    }
    public void setValue(int v) {
        this.value = v;
    }

    @Override
    public NBTBase copy() {
        return new NBTTagInt(value);
    }

    @Override
    public String toString() {
        return "NBTTagInt(" + value + ")";
    }
}
