package com.weltara.sdk.rtc.live;

import java.util.Arrays;

/**
 * A ring buffer implementation for Android/Java.
 */
public class RingBuffer {

    /**
     * Tells full from empty when readPos equals writePos. SAME_WRAP means the writer is on the
     * reader's lap. DIFF_WRAP means it has wrapped past the end once more.
     */
    private enum Wrap {
        SAME_WRAP,
        DIFF_WRAP
    }

    private byte[] data;
    private int elementCount;   // Total number of elements (frames)
    private final int elementSize;   // Size of each element (frame) in bytes
    private int readPos;        // Read position index
    private int writePos;       // Write position index
    private int blockSize;      // Optional: block size for processing
    private Wrap rwWrap;        // State to track if read/write pointers are on the same wrap cycle

    /**
     * Constructor for the RingBuffer.
     *
     * @param elementCount The number of elements (frames) the buffer can hold.
     * @param elementSize  The size of a single element (frame) in bytes.
     */
    public RingBuffer(int elementCount, int elementSize) {
        if (elementCount <= 0 || elementSize <= 0) {
            throw new IllegalArgumentException("Element count and element size must be positive.");
        }
        this.elementCount = elementCount;
        this.elementSize = elementSize;
        this.data = new byte[elementCount * elementSize];
        init();
    }

    /**
     * Initializes or resets the buffer to an empty state.
     */
    public void init() {
        readPos = 0;
        writePos = 0;
        blockSize = 0;
        rwWrap = Wrap.SAME_WRAP;
        // Clear the buffer data
        Arrays.fill(data, (byte) 0);
    }

    /**
     * Writes data to the buffer.
     *
     * @param source        The byte array containing the data to write.
     * @param elementsToWrite The number of elements (frames) to write.
     * @return The number of elements successfully written.
     */
    public int write(byte[] source, int elementsToWrite) {
        // source must hold at least elementsToWrite * elementSize bytes.
        if (source == null) return 0;

        int availableSpace = availableWrite();
        // Unread data is never overwritten. A full buffer returns 0, so callers must free space
        // first.
        if (elementsToWrite > availableSpace) {
            // If not enough space, write as much as possible without overwriting.
            elementsToWrite = availableSpace;
        }

        if (elementsToWrite == 0) {
            return 0;
        }

        int secondPart = elementsToWrite;

        // Check if writing will wrap around the buffer end
        if (writePos + elementsToWrite > elementCount) {
            int firstPart = elementCount - writePos;
            // Write the first part (from writePos to the end of the buffer)
            System.arraycopy(source, 0, data, writePos * elementSize, firstPart * elementSize);
            writePos = 0;
            secondPart = elementsToWrite - firstPart;
            rwWrap = Wrap.DIFF_WRAP;
        }

        // Write the remaining part at writePos
        System.arraycopy(source, (elementsToWrite - secondPart) * elementSize, data, writePos * elementSize, secondPart * elementSize);
        writePos += secondPart;

        return elementsToWrite;
    }

    /**
     * Reads data from the buffer.
     *
     * @param dest         The byte array to store the read data.
     * @param elementsToRead The number of elements (frames) to read.
     * @return The number of elements successfully read.
     */
    public int read(byte[] dest, int elementsToRead) {
        if (dest == null) return 0;

        int availableElements = availableRead();
        int actualRead = Math.min(elementsToRead, availableElements);

        if (actualRead == 0) {
            return 0;
        }

        // readPos can equal elementCount. The first part is then empty and everything is read from
        // index 0.
        int firstPartSize = elementCount - readPos;
        if (actualRead > firstPartSize) {
            // Data wraps around
            System.arraycopy(data, readPos * elementSize, dest, 0, firstPartSize * elementSize);
            System.arraycopy(data, 0, dest, firstPartSize * elementSize, (actualRead - firstPartSize) * elementSize);
        } else {
            // Data is a single contiguous block
            System.arraycopy(data, readPos * elementSize, dest, 0, actualRead * elementSize);
        }

        // Important: readPos is moved here, not in a 'get' method
        moveReadPtr(actualRead);

        return actualRead;
    }

    /**
     * Gets the currently available elements to read.
     */
    public int availableRead() {
        // Example: with 8 elements, readPos 6, writePos 2 and DIFF_WRAP, 4 elements are readable.
        return (rwWrap == Wrap.SAME_WRAP) ? writePos - readPos : (elementCount - readPos) + writePos;
    }

    /**
     * Gets the currently available space to write.
     */
    public int availableWrite() {
        return elementCount - availableRead();
    }

    /**
     * Moves the read pointer by a specified number of elements.
     *
     * @param numberToMove The number of elements to move. Positive moves forward, negative moves back.
     * @return The actual number of elements moved.
     */
    public int moveReadPtr(int numberToMove) {
        int currentAvailableWrite = availableWrite();
        int currentAvailableRead = availableRead();
        int newReadPos = readPos;

        // Clamp the move operation to what's possible
        if (numberToMove > currentAvailableRead) {
            numberToMove = currentAvailableRead;
        }
        if (numberToMove < -currentAvailableWrite) {
            numberToMove = -currentAvailableWrite;
        }

        newReadPos += numberToMove;

        // Handle pointer wrap-around; a read position equal to elementCount is kept
        // so that an emptied buffer whose write position is at the end stays empty
        if (newReadPos > elementCount) {
            // Example: capacity 8, readPos 6, move 3 gives 9, which wraps to 1 in SAME_WRAP.
            newReadPos -= elementCount;
            rwWrap = Wrap.SAME_WRAP;
        }
        if (newReadPos < 0) {
            newReadPos += elementCount;
            rwWrap = Wrap.DIFF_WRAP;
        }

        this.readPos = newReadPos;
        // Returns the clamped amount, which can be smaller than requested or negative.
        return numberToMove;
    }

    /**
     * Increases the buffer's capacity by the specified number of additional elements.
     * If the buffer is not empty, its data will be preserved.
     *
     * @param additionalElements The number of additional elements the buffer should be able to hold.
     */
    public void growBuffer(int additionalElements) {
        if (additionalElements <= 0) {
            return;
        }

        int newElementCount = elementCount + additionalElements;
        byte[] newData = new byte[newElementCount * elementSize];

        int availableElements = availableRead();
        if (availableElements > 0) {
            // While data is present, readPos >= writePos only occurs in DIFF_WRAP. The head part
            // stays at the front and the tail moves to the end of the larger array, so the added
            // space opens between writePos and readPos.
            if (readPos >= writePos) {
                // Case 1: Buffer is wrapped (two chunks)
                // Copy the chunk from the start of the old buffer to writePos
                if (writePos > 0) {
                    System.arraycopy(data, 0, newData, 0, writePos * elementSize);
                }
                // Copy the chunk from readPos to the end of the old buffer
                System.arraycopy(data, readPos * elementSize, newData, (readPos + additionalElements) * elementSize, (elementCount - readPos) * elementSize);
                // readPos needs to be updated because the data moved
                readPos += additionalElements;
            } else {
                // Case 2: Buffer is a single contiguous block
                System.arraycopy(data, readPos * elementSize, newData, readPos * elementSize, availableElements * elementSize);
            }
        }

        data = newData;
        // elementCount changes only after the copies, which rely on the old count.
        elementCount = newElementCount;
        // The old buffer will be garbage collected
    }

    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    public int getBlockSize() {
        return this.blockSize;
    }

    @Override
    public String toString() {
        return String.format("jdoe RingBuffer[readPos=%d, writePos=%d, wrap=%s, availRead=%d, availWrite=%d, capacity=%d]",
                readPos, writePos, rwWrap, availableRead(), availableWrite(), elementCount);
    }
}
