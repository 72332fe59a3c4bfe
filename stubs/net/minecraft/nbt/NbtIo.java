// Stand-in for Minecraft 1.21.1's NbtIo: binary NBT output of a root compound.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class NbtIo {
    private NbtIo() {}

    /** Writes the compound as an unnamed root tag: type byte, empty name, payload. */
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        out.writeUTF("");
        tag.write(out);
    }
}
