package com.telvorix.regionoptimizer.nbt;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Hand-rolled NBT binary reader for chunk data.
 *
 * Parses the uncompressed NBT binary format from the given stream into the
 * NBT tag classes of this package. The stream is read as-is; any decompression
 * must already have been applied by the caller.
 *
 * Supported NBT tag types: 1(Byte), 2(Short), 3(Int), 4(Long), 5(Float), 6(Double),
 * 7(ByteArray), 8(String), 9(List), 10(Compound), 11(IntArray).
 * Type 0 (End) terminates compounds and marks an empty root or an empty list element type.
 */
public class NBTReader {

    /** Initial capacity for array payloads; arrays grow as their data is read. */
    private static final int INITIAL_ARRAY_CAPACITY = 8192;

    /**
     * Reads an NBT root compound from the given stream and closes it afterwards.
     */
    public static NBTTagCompound read(InputStream input) throws IOException {
        try (DataInputStream dis = new DataInputStream(input)) {
            return readRoot(dis);
        } catch (StackOverflowError e) {
            throw new IOException("NBT data is nested too deeply", e);
        }
    }

    private static NBTTagCompound readRoot(DataInputStream dis) throws IOException {
        byte typeId = dis.readByte();
        if (typeId == 0) {
            return new NBTTagCompound(); // empty TAG_End root
        }
        if (typeId != 10) {
            throw new IOException("Root tag must be TAG_Compound, got: " + typeId);
        }
        // Root name is read and discarded.
        readString(dis);
        return readCompound(dis);
    }

    private static NBTBase readPayload(DataInputStream dis, byte typeId) throws IOException {
        switch (typeId) {
            case 1:  return new NBTTagByte(dis.readByte());
            case 2:  return new NBTTagShort(dis.readShort());
            case 3:  return new NBTTagInt(dis.readInt());
            case 4:  return new NBTTagLong(dis.readLong());
            case 5:  return new NBTTagFloat(dis.readFloat());
            case 6:  return new NBTTagDouble(dis.readDouble());
            case 7:  return readByteArray(dis);
            case 8:  return new NBTTagString(readString(dis));
            case 9:  return readList(dis);
            case 10: return readCompound(dis);
            case 11: return readIntArray(dis);
            default: throw new IOException("Unknown NBT type id: " + typeId);
        }
    }

    private static NBTTagByteArray readByteArray(DataInputStream dis) throws IOException {
        int length = dis.readInt();
        if (length < 0) throw new IOException("Negative byte array length: " + length);
        // readFully guarantees each part of the array is filled, unlike a plain read(byte[]).
        byte[] data = new byte[Math.min(length, INITIAL_ARRAY_CAPACITY)];
        int filled = 0;
        while (filled < length) {
            if (filled == data.length) {
                data = Arrays.copyOf(data, (int) Math.min(length, (long) data.length * 2));
            }
            dis.readFully(data, filled, data.length - filled);
            filled = data.length;
        }
        return new NBTTagByteArray(data);
    }

    private static NBTTagIntArray readIntArray(DataInputStream dis) throws IOException {
        int length = dis.readInt();
        if (length < 0) throw new IOException("Negative int array length: " + length);
        int[] data = new int[Math.min(length, INITIAL_ARRAY_CAPACITY)];
        for (int i = 0; i < length; i++) {
            if (i == data.length) {
                data = Arrays.copyOf(data, (int) Math.min(length, (long) data.length * 2));
            }
            data[i] = dis.readInt();
        }
        return new NBTTagIntArray(data);
    }

    private static NBTTagList readList(DataInputStream dis) throws IOException {
        byte elementType = dis.readByte();
        int size = dis.readInt();
        if (size < 0) throw new IOException("Negative list size: " + size);
        NBTTagList list = new NBTTagList(elementType);
        for (int i = 0; i < size && elementType != 0; i++) {
            list.getList().add(readPayload(dis, elementType));
        }
        return list;
    }

    static NBTTagCompound readCompound(DataInputStream dis) throws IOException {
        NBTTagCompound compound = new NBTTagCompound();
        while (true) {
            byte typeId = dis.readByte();
            if (typeId == 0) break; // TAG_End terminates the compound
            String name = readString(dis);
            compound.set(name, readPayload(dis, typeId));
        }
        return compound;
    }

    /** Reads NBT's string form: an unsigned short length, then modified UTF-8. */
    static String readString(DataInputStream dis) throws IOException {
        return dis.readUTF();
    }
}
