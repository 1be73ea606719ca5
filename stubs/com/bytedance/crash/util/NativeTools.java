/*
 * Stand-in for the crash SDK's native tools: the GNU build id of a shared library, read from its
 * ELF program headers (the NT_GNU_BUILD_ID note) in Java. A bare library name is looked up among
 * the files that this process has mapped (/proc/self/maps). "" when there is none.
 */
package com.bytedance.crash.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

public final class NativeTools {
    private static final NativeTools INSTANCE = new NativeTools();

    public static NativeTools get() {
        return INSTANCE;
    }

    public String getBuildID(String nameOrPath) {
        try {
            File file = new File(nameOrPath);
            if (!file.isFile()) {
                file = mapped(nameOrPath);
            }
            return file == null ? "" : readBuildId(file);
        } catch (Exception e) {
            return "";
        }
    }

    private static File mapped(String name) throws Exception {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                int slash = line.indexOf('/');
                if (slash >= 0 && line.endsWith("/" + name)) {
                    return new File(line.substring(slash));
                }
            }
        }
        return null;
    }

    private static String readBuildId(File file) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            ByteBuffer elf = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, raf.length());
            if (elf.getInt(0) != 0x7f454c46) {
                return "";
            }
            boolean is64 = elf.get(4) == 2;
            elf.order(elf.get(5) == 1 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
            long phoff = is64 ? elf.getLong(0x20) : elf.getInt(0x1c) & 0xffffffffL;
            int phentsize = elf.getShort(is64 ? 0x36 : 0x2a) & 0xffff;
            int phnum = elf.getShort(is64 ? 0x38 : 0x2c) & 0xffff;
            for (int i = 0; i < phnum; i++) {
                int ph = (int) (phoff + (long) i * phentsize);
                if (elf.getInt(ph) != 4) { // PT_NOTE
                    continue;
                }
                int off = (int) (is64 ? elf.getLong(ph + 8) : elf.getInt(ph + 4) & 0xffffffffL);
                int size = (int) (is64 ? elf.getLong(ph + 32) : elf.getInt(ph + 16) & 0xffffffffL);
                for (int p = off; p + 12 <= off + size; ) {
                    int nameSize = elf.getInt(p);
                    int descSize = elf.getInt(p + 4);
                    int type = elf.getInt(p + 8);
                    int desc = p + 12 + ((nameSize + 3) & ~3);
                    if (type == 3 && nameSize == 4) { // NT_GNU_BUILD_ID, "GNU\0"
                        StringBuilder id = new StringBuilder();
                        for (int j = 0; j < descSize; j++) {
                            id.append(String.format("%02x", elf.get(desc + j) & 0xff));
                        }
                        return id.toString();
                    }
                    p = desc + ((descSize + 3) & ~3);
                }
            }
            return "";
        }
    }
}
