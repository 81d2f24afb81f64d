/*
 * Holds one mutable float as NBT tag type 5; copy returns a separate tag with the same value,
 * which later setValue calls do not affect.
 */
package com.telvorix.regionoptimizer.nbt;

public class NBTTagFloat extends NBTBase {

    private float value;

    public NBTTagFloat(float value) {
        super((byte) 5);
        this.value = value;
    }

    public float getValue() {
        return value;
    }
    public void setValue(float v) {
        this.value = v;
    }

    @Override
    public NBTBase copy() {
        return new NBTTagFloat(value);
    }

    @Override
    public String toString() {
        return "NBTTagFloat(" + value + ")";
    }
}
