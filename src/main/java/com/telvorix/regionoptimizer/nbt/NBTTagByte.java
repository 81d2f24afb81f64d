/*
 * Holds one mutable signed byte as NBT tag type 1; copy returns a separate tag with the same
 * value, which later setValue calls do not affect.
 */
package com.telvorix.regionoptimizer.nbt;

public class NBTTagByte extends NBTBase {

    private byte value;

    public NBTTagByte(byte value) {
        super((byte) 1);
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
    public void setValue(byte v) {
        this.value = v;
    }

    @Override
    public NBTBase copy() {
        return new NBTTagByte(value);
    }

    @Override
    public String toString() {
        return "NBTTagByte(" + value + ")";
    }
}
