/*
 * Wraps an int array as NBT tag type 11; the constructor, getter and setter share the caller's
 * array, while copy duplicates it with Arrays.copyOf so edits to one array do not reach the other.
 */
package com.telvorix.regionoptimizer.nbt;

import java.util.Arrays;

public class NBTTagIntArray extends NBTBase {

    private int[] value;

    public NBTTagIntArray(int[] value) {
        super((byte) 11);
        this.value = value;
    }

    public int[] getValue() {
        return value;
    }
    public void setValue(int[] v) {
        this.value = v;
    }

    @Override
    public NBTBase copy() {
        return new NBTTagIntArray(Arrays.copyOf(value, value.length));
    }

    @Override
    public String toString() {
        return "NBTTagIntArray(len=" + value.length + ")";
    }
}
