/*
 * Holds one mutable string as NBT tag type 8; copy returns a new tag sharing the same String
 * reference, and String is immutable in Java.
 */
package com.telvorix.regionoptimizer.nbt;

public class NBTTagString extends NBTBase {

    private String value;

    public NBTTagString(String value) {
        super((byte) 8);
        this.value = value;
    }

    public String getValue() {
        return value;
    }
    public void setValue(String v) {
        this.value = v;
    }

    @Override
    public NBTBase copy() {
        return new NBTTagString(value);
    }

    @Override
    public String toString() {
        return "NBTTagString(\"" + value + "\")";
    }
}
