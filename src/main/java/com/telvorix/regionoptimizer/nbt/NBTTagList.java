/*
 * Holds an ordered list of NBT tags (type 9) together with the one element type id that is written
 * ahead of them. add keeps every element to a single type and takes the first element's type when
 * the list is empty. getList exposes the backing ArrayList, which NBTReader fills directly without
 * that check.
 */
package com.telvorix.regionoptimizer.nbt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NBTTagList extends NBTBase implements Iterable<NBTBase> {

    private byte elementType;
    private final List<NBTBase> list;

    public NBTTagList(byte elementType) {
        super((byte) 9);
        this.elementType = elementType;
        this.list = new ArrayList<>();
    }

    public NBTTagList(byte elementType, List<NBTBase> initial) {
        super((byte) 9);
        this.elementType = elementType;
        // Copies the element references into a new ArrayList without checking them against
        // elementType.
        this.list = new ArrayList<>(initial);
    }

    public byte getElementType() {
        return elementType;
    }
    public void setElementType(byte t) {
        this.elementType = t;
    }

    public List<NBTBase> getList() {
        return list;
    }

    public int size() {
        return list.size();
    }
    public boolean isEmpty() {
        return list.isEmpty();
    }

    public NBTBase get(int index) {
        return list.get(index);
    }

    public void add(NBTBase tag) {
        // The check applies only once the list holds something, so an empty list accepts any type
        // whatever elementType says; for example, adding an NBTTagInt sets the type to 3, and a
        // later NBTTagString then throws.
        if (!list.isEmpty() && tag.getTypeId() != elementType) {
            throw new IllegalArgumentException(
                "NBTTagList expects type " + elementType + " but got " + tag.getTypeId());
        }
        if (list.isEmpty()) {
            elementType = tag.getTypeId();
        }
        list.add(tag);
    }

    public void remove(int index) {
        list.remove(index);
    }

    public void remove(NBTBase tag) {
        list.remove(tag);
    }

    @Override
    public Iterator<NBTBase> iterator() {
        return list.iterator();
    }

    @Override
    public NBTBase copy() {
        // Keeps the element type even when the list is empty, so an empty copy writes the same
        // header as the original.
        NBTTagList copy = new NBTTagList(elementType);
        for (NBTBase e : list) {
            copy.list.add(e.copy());
        }
        return copy;
    }

    @Override
    public String toString() {
        return "NBTTagList(type=" + elementType + ", size=" + list.size() + ")";
    }
}
