/*
 * Keeps the named child tags of an NBT compound (type 10) in insertion order, so NBTWriter emits
 * entries in the order they were read or set. Raw set and get work with any tag. The typed setters
 * wrap a primitive in the matching tag class, and the typed getters unwrap it. copy builds a new
 * compound by calling copy on each child.
 */
package com.telvorix.regionoptimizer.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * NBT compound tag: a Map from String key to NBTBase value.
 *
 * Entries are stored in a LinkedHashMap so that round-trip serialization
 * preserves the key order from the input.
 */
public class NBTTagCompound extends NBTBase {

    private final Map<String, NBTBase> tags;

    public NBTTagCompound() {
        super((byte) 10);
        this.tags = new LinkedHashMap<>();
    }

    /**
     * Replaces any tag already under the key; in a LinkedHashMap a replaced key keeps its original
     * position, so rewriting a key does not move it to the end on output.
     */
    public void set(String key, NBTBase value) {
        tags.put(key, value);
    }

    public NBTBase get(String key) {
        return tags.get(key);
    }

    public boolean hasKey(String key) {
        return tags.containsKey(key);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    /**
     * The returned set is a live view, so removing a key from it removes that entry from this
     * compound.
     */
    public Set<String> keySet() {
        return tags.keySet();
    }

    /**
     * Returns the backing map itself, not a copy; edits through it change this compound, and
     * NBTWriter walks its entries to write them.
     */
    public Map<String, NBTBase> getTags() {
        return tags;
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    // -- Typed setters --

    public void setByte(String key, byte value) {
        tags.put(key, new NBTTagByte(value));
    }

    public void setShort(String key, short value) {
        tags.put(key, new NBTTagShort(value));
    }

    public void setInt(String key, int value) {
        tags.put(key, new NBTTagInt(value));
    }

    public void setLong(String key, long value) {
        tags.put(key, new NBTTagLong(value));
    }

    public void setFloat(String key, float value) {
        tags.put(key, new NBTTagFloat(value));
    }

    public void setDouble(String key, double value) {
        tags.put(key, new NBTTagDouble(value));
    }

    public void setString(String key, String value) {
        tags.put(key, new NBTTagString(value));
    }

    public void setByteArray(String key, byte[] v) {
        tags.put(key, new NBTTagByteArray(v));
    }

    public void setIntArray(String key, int[] v) {
        tags.put(key, new NBTTagIntArray(v));
    }

    // -- Typed getters --
    // All typed getters return a safe default (0, empty string, empty array, compound or list)
    // when the tag is absent or is of the wrong type.

    public byte getByte(String key) {
        // Type is matched with instanceof, so a key holding an NBTTagShort or NBTTagInt gives 0
        // here rather than a converted value; the other typed getters behave the same way.
        NBTBase t = tags.get(key);
        return t instanceof NBTTagByte ? ((NBTTagByte) t).getValue() : (byte) 0;
    }

    public short getShort(String key) {
        NBTBase t = tags.get(key);
        return t instanceof NBTTagShort ? ((NBTTagShort) t).getValue() : (short) 0;
    }

    public int getInt(String key) {
        NBTBase t = tags.get(key);
        return t instanceof NBTTagInt ? ((NBTTagInt) t).getValue() : 0;
    }

    public long getLong(String key) {
        NBTBase t = tags.get(key);
        return t instanceof NBTTagLong ? ((NBTTagLong) t).getValue() : 0L;
    }

    public float getFloat(String key) {
        NBTBase t = tags.get(key);
        return t instanceof NBTTagFloat ? ((NBTTagFloat) t).getValue() : 0.0f;
    }

    public double getDouble(String key) {
        NBTBase t = tags.get(key);
        return t instanceof NBTTagDouble ? ((NBTTagDouble) t).getValue() : 0.0;
    }

    public String getString(String key) {
        NBTBase t = tags.get(key);
        return t instanceof NBTTagString ? ((NBTTagString) t).getValue() : "";
    }

    public byte[] getByteArray(String key) {
        NBTBase t = tags.get(key);
        // The fallback array is allocated fresh on each call and never stored, so writes into it
        // are lost.
        return t instanceof NBTTagByteArray ? ((NBTTagByteArray) t).getValue() : new byte[0];
    }

    public int[] getIntArray(String key) {
        NBTBase t = tags.get(key);
        return t instanceof NBTTagIntArray ? ((NBTTagIntArray) t).getValue() : new int[0];
    }

    public NBTTagCompound getCompound(String key) {
        NBTBase t = tags.get(key);
        // The fallback compound is not stored under the key, so changes made to it are lost; check
        // hasKey first when a change must stay in this compound.
        return t instanceof NBTTagCompound ? (NBTTagCompound) t : new NBTTagCompound();
    }

    public NBTTagList getList(String key) {
        NBTBase t = tags.get(key);
        // The fallback list has element type 0, like an empty list from NBTReader; its first add
        // sets the real type.
        return t instanceof NBTTagList ? (NBTTagList) t : new NBTTagList((byte) 0);
    }

    /**
     * Compares the stored tag's type id with the given id, for example 10 for a compound or 9 for
     * a list; a missing key gives false.
     */
    public boolean hasKeyOfType(String key, byte type) {
        NBTBase t = tags.get(key);
        return t != null && t.getTypeId() == type;
    }

    @Override
    public NBTBase copy() {
        NBTTagCompound copy = new NBTTagCompound();
        for (Map.Entry<String, NBTBase> e : tags.entrySet()) {
            // Puts straight into copy.tags to keep key order; how deep the copy goes depends on
            // each value's own copy method.
            copy.tags.put(e.getKey(), e.getValue().copy());
        }
        return copy;
    }

    @Override
    public String toString() {
        // Prints only key names, not values, so large trees stay short in logs.
        return "NBTTagCompound(keys=" + tags.keySet() + ")";
    }
}
