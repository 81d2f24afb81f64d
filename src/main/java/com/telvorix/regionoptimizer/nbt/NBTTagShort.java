/*
 * Holds one mutable short as NBT tag type 2; copy returns a separate tag with the same value,
 * which later setValue calls do not affect.
 */
package com.telvorix.regionoptimizer.nbt;

public class NBTTagShort extends NBTBase {

    private short value;

    public NBTTagShort(short value) {
        super((byte) 2);
        this.value = value;
    }

    public short getValue() {
        return value;
    }
    public void setValue(short v) {
        this.value = v;
    }

    @Override
    public NBTBase copy() {
        return new NBTTagShort(value);
    }

    @Override
    public String toString() {
        return "NBTTagShort(" + value + ")";
    }
}
