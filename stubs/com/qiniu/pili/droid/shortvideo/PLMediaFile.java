/*
 * Stand-in for the Qiniu short-video SDK (com.qiniu.pili.droid.shortvideo, a vendor SDK that no
 * registry serves): an MP4 file's duration, read from its movie header (the moov box's mvhd); 0
 * when the file cannot be read or is no MP4.
 */
package com.qiniu.pili.droid.shortvideo;

import java.io.RandomAccessFile;

public class PLMediaFile {
    private final String path;

    public PLMediaFile(String filePath) {
        path = filePath;
    }

    public long getDurationMs() {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            long moov = find(file, 0, file.length(), "moov");
            if (moov < 0) {
                return 0;
            }
            long mvhd = find(file, moov + 8, moov + boxSize(file, moov), "mvhd");
            if (mvhd < 0) {
                return 0;
            }
            file.seek(mvhd + 8);
            int version = file.readUnsignedByte();
            file.skipBytes(3 + (version == 1 ? 16 : 8));
            long timescale = file.readInt() & 0xffffffffL;
            long duration = version == 1 ? file.readLong() : file.readInt() & 0xffffffffL;
            return timescale == 0 ? 0 : duration * 1000 / timescale;
        } catch (Exception e) {
            return 0;
        }
    }

    public void release() {
    }

    private static long boxSize(RandomAccessFile file, long at) throws Exception {
        file.seek(at);
        return file.readInt() & 0xffffffffL;
    }

    /** The offset of the first box of that type between from and to, or -1. */
    private static long find(RandomAccessFile file, long from, long to, String type) throws Exception {
        for (long at = from; at + 8 <= to; ) {
            long size = boxSize(file, at);
            byte[] name = new byte[4];
            file.readFully(name);
            if (type.equals(new String(name, "ISO-8859-1"))) {
                return at;
            }
            if (size < 8) {
                return -1;
            }
            at += size;
        }
        return -1;
    }
}
