// Stand-in for Minecraft's NbtIo: compound tags to and from files, in the stand-in's own typed binary form.
package net.minecraft.nbt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    public static void write(CompoundTag tag, Path file) {
        // Gzipped here, with numbers written as text; the game's write with this signature writes
        // plain uncompressed binary NBT, so neither reads the other's files.
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(file)))) {
            writeTag(out, tag);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static CompoundTag read(Path file) {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
            // Read failures surface as UncheckedIOException here, where the game's read declares a
            // checked IOException.
            return (CompoundTag) readTag(in, in.readByte());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void writeTag(DataOutputStream out, Tag tag) throws IOException {
        out.writeByte(tag.getId());
        if (tag instanceof CompoundTag compound) {
            out.writeInt(compound.size());
            for (String key : compound.getAllKeys()) {
                out.writeUTF(key);
                writeTag(out, compound.get(key));
            }
        } else if (tag instanceof ListTag list) {
            out.writeInt(list.size());
            for (Tag element : list) {
                writeTag(out, element);
            }
        } else if (tag instanceof StringTag string) {
            out.writeUTF(string.getAsString());
        } else {
            out.writeUTF(String.valueOf(((NumericTag) tag).value()));
        }
    }

    private static Tag readTag(DataInputStream in, byte id) throws IOException {
        switch (id) {
            case Tag.TAG_COMPOUND -> {
                CompoundTag compound = new CompoundTag();
                int size = in.readInt();
                for (int i = 0; i < size; i++) {
                    String key = in.readUTF();
                    compound.put(key, readTag(in, in.readByte()));
                }
                return compound;
            }
            case Tag.TAG_LIST -> {
                ListTag list = new ListTag();
                int size = in.readInt();
                for (int i = 0; i < size; i++) {
                    list.add(readTag(in, in.readByte()));
                }
                return list;
            }
            case Tag.TAG_STRING -> {
                return StringTag.valueOf(in.readUTF());
            }
            default -> {
                String text = in.readUTF();
                return new NumericTag(id, switch (id) {
                    case Tag.TAG_BYTE -> Byte.parseByte(text);
                    case Tag.TAG_LONG -> Long.parseLong(text);
                    case Tag.TAG_FLOAT -> Float.parseFloat(text);
                    case Tag.TAG_DOUBLE -> Double.parseDouble(text);
                    default -> Integer.parseInt(text);
                });
            }
        }
    }
}
