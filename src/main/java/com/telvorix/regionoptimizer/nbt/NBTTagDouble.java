/*
 * Holds one mutable double as NBT tag type 6; copy returns a separate tag with the same value,
 * which later setValue calls do not affect.
 */
package com.telvorix.regionoptimizer.nbt;

public class NBTTagDouble extends NBTBase {

    private double value;

    public NBTTagDouble(double value) {
        super((byte) 6);
        this.value = value;
    }

    public double getValue() {
        return value;
    }
    public void setValue(double v) {
        this.value = v;
    }

    @Override
    public NBTBase copy() {
        return new NBTTagDouble(value);
    }

    @Override
    public String toString() {
        return "NBTTagDouble(" + value + ")";
    }
}
