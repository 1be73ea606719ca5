/*
 * Stand-in for the repackaged ExoPlayer (exoplayer.apk.reduction): the MP4 extractor. It reads the
 * file's boxes as far as the movie header and the track headers: the duration (mvhd) and the size
 * of the video track (tkhd). It decodes no samples. A stream without ftyp and mvhd is not MP4 and
 * gives null.
 */
package exoplayer.apk.reduction.playerevents;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class hg {

    /** What the header says: the duration in microseconds (ad.TIME_UNSET if none) and the video size. */
    public static final class Format {
        public final long durationUs;
        public final int width;
        public final int height;

        Format(long durationUs, int width, int height) {
            this.durationUs = durationUs;
            this.width = width;
            this.height = height;
        }
    }

    private static final int FTYP = 0x66747970;
    private static final int MOOV = 0x6d6f6f76;
    private static final int TRAK = 0x7472616b;
    private static final int MVHD = 0x6d766864;
    private static final int TKHD = 0x746b6864;

    private boolean ftyp;
    private boolean movie;
    private long durationUs;
    private int width;
    private int height;

    public hg(int flags) {
    }

    Format a(InputStream in) throws IOException {
        ftyp = false;
        movie = false;
        durationUs = ad.TIME_UNSET;
        width = 0;
        height = 0;
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        try {
            boxes(data, Long.MAX_VALUE);
        } catch (EOFException e) {
            // the end of the stream: what was read stands
        }
        if (!ftyp || !movie) {
            return null;
        }
        return new Format(durationUs, width, height);
    }

    /** Reads the boxes in the next `length` bytes, going into moov and its tracks. */
    private void boxes(DataInputStream data, long length) throws IOException {
        long read = 0;
        while (read < length) {
            long size = data.readInt() & 0xffffffffL;
            int type = data.readInt();
            long header = 8;
            if (size == 1) {
                size = data.readLong();
                header = 16;
            }
            if (size == 0 || size < header) {
                // a box to the end of the file, or a broken one: nothing more to read
                return;
            }
            long body = size - header;
            if (type == FTYP) {
                ftyp = true;
                skip(data, body);
            } else if (type == MOOV || type == TRAK) {
                boxes(data, body);
            } else if (type == MVHD || type == TKHD) {
                byte[] bytes = new byte[(int) body];
                data.readFully(bytes);
                if (type == MVHD) {
                    movieHeader(bytes);
                } else if (width == 0 && bytes.length >= 8) {
                    // the size ends the track header, as two 16.16 fixed-point numbers
                    width = int32(bytes, bytes.length - 8) >>> 16;
                    height = int32(bytes, bytes.length - 4) >>> 16;
                }
            } else {
                skip(data, body);
            }
            read += size;
        }
    }

    private void movieHeader(byte[] b) {
        movie = true;
        boolean version1 = b[0] == 1;
        long timescale = int32(b, version1 ? 20 : 12) & 0xffffffffL;
        long duration = version1 ? ((long) int32(b, 24) << 32) | (int32(b, 28) & 0xffffffffL) : int32(b, 16) & 0xffffffffL;
        // an unknown duration is all ones
        boolean known = timescale > 0 && duration != (version1 ? -1L : 0xffffffffL);
        durationUs = known ? duration * 1_000_000L / timescale : ad.TIME_UNSET;
    }

    private static int int32(byte[] b, int at) {
        return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
    }

    private static void skip(DataInputStream data, long n) throws IOException {
        while (n > 0) {
            long skipped = data.skip(n);
            if (skipped <= 0) {
                data.readByte();
                skipped = 1;
            }
            n -= skipped;
        }
    }
}
