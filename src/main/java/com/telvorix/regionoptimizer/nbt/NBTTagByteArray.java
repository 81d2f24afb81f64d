package com.telvorix.regionoptimizer.nbt;

import java.util.Arrays;

public class NBTTagByteArray extends NBTBase {

    private byte[] value;

    public NBTTagByteArray(byte[] value) {
        super((byte) 7);
        this.value = value;
    }

    public byte[] getValue() {
        return value;
    }
    public void setValue(byte[] v) {
        this.value = v;
    }

    /** True when every byte is zero, as in a Section whose Blocks or Add hold only air. */
    public boolean isAllZero() {
        for (byte b : value) {
            if (b != 0) return false;
        }
        return true;
    }

    @Override
    public NBTBase copy() {
        return new NBTTagByteArray(Arrays.copyOf(value, value.length));
    }

    @Override
    public String toString() {
        return "NBTTagByteArray(len=" + value.length + ")";
    }
}
