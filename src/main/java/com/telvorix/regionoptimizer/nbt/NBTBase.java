package com.telvorix.regionoptimizer.nbt;

/**
 * Base of every NBT tag: holds the tag's type id (1 Byte … 11 IntArray), which
 * NBTWriter writes before each payload and NBTTagCompound.hasKeyOfType compares.
 */
public abstract class NBTBase {

    private final byte typeId;

    protected NBTBase(byte typeId) {
        this.typeId = typeId;
    }

    public byte getTypeId() {
        return typeId;
    }

    /** Returns a deep copy of this tag. */
    public abstract NBTBase copy();
}
