/*
 * Serializes an NBTTagCompound tree into the binary NBT layout that NBTReader parses. Each named
 * tag is written as a type byte, a name and a payload, and each compound is closed by a 0 byte.
 * write wraps and closes the stream, while writeRoot emits the root header and then recurses
 * through writePayload, which picks the encoding from getTypeId and casts to the matching tag
 * class. List elements are written as bare payloads because their type appears once in the list
 * header.
 */
package com.telvorix.regionoptimizer.nbt;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

public class NBTWriter {

    public static void write(NBTTagCompound root, String rootName, OutputStream out) throws IOException {
        // Closing the DataOutputStream also closes out, so nothing more can be appended to that
        // stream after write returns.
        try (DataOutputStream dos = new DataOutputStream(out)) {
            writeRoot(dos, root, rootName);
        }
    }

    public static void writeRoot(DataOutputStream dos, NBTTagCompound root, String rootName) throws IOException {
        // Type 10 is written without checking, since the root is always a compound; NBTReader
        // reads the name that follows and then discards it.
        dos.writeByte(10);
        writeString(dos, rootName);
        writeCompoundPayload(dos, root);
    }

    /** Writes the entries of a compound followed by a TAG_End terminator (no nested name). */
    public static void writeCompoundPayload(DataOutputStream dos, NBTTagCompound compound) throws IOException {
        for (Map.Entry<String, NBTBase> e : compound.getTags().entrySet()) {
            writeTag(dos, e.getKey(), e.getValue());
        }
        dos.writeByte(0);
    }

    /** Writes NBT's string form: an unsigned short length, then modified UTF-8 (fails past 65535 bytes). */
    public static void writeString(DataOutputStream dos, String s) throws IOException {
        dos.writeUTF(s);
    }

    private static void writeTag(DataOutputStream dos, String name, NBTBase tag) throws IOException {
        dos.writeByte(tag.getTypeId());
        writeString(dos, name);
        writePayload(dos, tag);
    }

    private static void writePayload(DataOutputStream dos, NBTBase tag) throws IOException {
        // Dispatch goes by the tag's type id, not its class, so the id reported by each tag class
        // must match the cast used here.
        switch (tag.getTypeId()) {
            case 1:  dos.writeByte(((NBTTagByte) tag).getValue()); break;
            case 2:  dos.writeShort(((NBTTagShort) tag).getValue()); break;
            case 3:  dos.writeInt(((NBTTagInt) tag).getValue()); break;
            case 4:  dos.writeLong(((NBTTagLong) tag).getValue()); break;
            case 5:  dos.writeFloat(((NBTTagFloat) tag).getValue()); break;
            case 6:  dos.writeDouble(((NBTTagDouble) tag).getValue()); break;
            case 7:  writeByteArray(dos, (NBTTagByteArray) tag); break;
            case 8:  writeString(dos, ((NBTTagString) tag).getValue()); break;
            case 9:  writeListPayload(dos, (NBTTagList) tag); break;
            case 10: writeCompoundPayload(dos, (NBTTagCompound) tag); break;
            case 11: writeIntArray(dos, (NBTTagIntArray) tag); break;
            default: throw new IOException("Unknown NBT type id: " + tag.getTypeId());
        }
    }

    private static void writeByteArray(DataOutputStream dos, NBTTagByteArray tag) throws IOException {
        byte[] data = tag.getValue();
        // The length prefix is a 4-byte big-endian int; for example, a 3-byte array is written as
        // 00 00 00 03 followed by the three bytes.
        dos.writeInt(data.length);
        dos.write(data);
    }

    private static void writeIntArray(DataOutputStream dos, NBTTagIntArray tag) throws IOException {
        int[] data = tag.getValue();
        dos.writeInt(data.length);
        for (int v : data) dos.writeInt(v);
    }

    private static void writeListPayload(DataOutputStream dos, NBTTagList list) throws IOException {
        // An empty list still writes its element type, which may be 0; NBTReader then reads no
        // elements because the size is 0.
        dos.writeByte(list.getElementType());
        dos.writeInt(list.size());
        for (NBTBase e : list) writePayload(dos, e);
    }

}
