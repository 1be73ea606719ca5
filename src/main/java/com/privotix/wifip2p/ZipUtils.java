/*
 * Splits a merge file whose parts lie back to back, in the order of a "name:size:name:size" list,
 * writing each part to its own file through a memory-mapped read of the input. SplitFile_Mmap
 * writes each part to cachePath as its name without ".unity3d" plus ".pdl". SplitFile_MmapNew
 * writes a part under basePath unless a file of that name already exists there, then falls back to
 * the same .pdl path, and appends the names it placed under basePath to P2PSavefileList.txt in
 * cachePath under a lock shared by all callers. Both reject names with a ".." segment before
 * writing anything.
 */
package com.privotix.wifip2p;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class ZipUtils {
    public static String unzipGameobjectName = "";
    public static String unzipgameFunctionName = "";


    public static AtomicInteger unZippedCount = new AtomicInteger(0);
    public static int totalZipCount = 0;
    private final static int bufferSize = 512 * 1024;

    /**
     * Prefix of the merge files TransferServer writes and hands to these methods.
     */
    public final static String MergeFileName = "P2PTransferMerge";

    /**
     * Serializes appends to the list file when two splits run at once.
     */
    private static ReentrantLock lock = new ReentrantLock();

    /**
     * Checks only even indices, which hold names; odd indices hold sizes.
     */
    private static void checkRelativeNames(String[] dataBlocks) throws IOException {
        for (int n = 0; n < dataBlocks.length; n += 2) {
            for (String part : dataBlocks[n].replace(File.separatorChar, '/').split("/")) {
                if (part.equals("..")) {
                    throw new IOException("Invalid file name: " + dataBlocks[n]);
                }
            }
        }
    }

    public static void SplitFile_MmapNew(File file, String basePath, String cachePath, String mergeTxt) throws Throwable {
        // String.split drops trailing empty strings, so "x.unity3d:100:y:50:" gives four elements;
        // a name holding ':' would shift every later pair.
        String[] dataBlocks = mergeTxt.toString().split(":");
        checkRelativeNames(dataBlocks);
        // Starts with a newline so each call's names begin on a new line of the list file.
        StringBuilder mergeListStr = new StringBuilder(30000);
        mergeListStr.append('\n');
        int dataLength = dataBlocks.length;
        FileChannel inChannel = new RandomAccessFile(file, "r").getChannel();
        WritableByteChannel outChannel = null;
        try {
        long fileLength = file.length();
        int blocksSize = 0;
        String outFileDataName = dataBlocks[0];
        // Sizes are parsed as int, so each part is below 2 GiB; a non-number throws
        // NumberFormatException.
        blocksSize = Integer.parseInt(dataBlocks[1]);

        File outFile = new File(basePath + outFileDataName);
        // already present under basePath: write a .pdl copy into cachePath instead
        if (outFile.exists()) {
            // An existing "x.unity3d" under basePath is written to cachePath + "x.pdl" instead,
            // and that part is not added to the list.
            outFile = new File(String.format("%s%s.pdl", cachePath, outFileDataName.replace(".unity3d", "")));
            if (outFile.exists()) {
                outFile.delete();
            }
            outFile.getName();
        } else {
            // Only the bare file name without ".unity3d" is listed, not its folder.
            mergeListStr.append(outFile.getName().replace(".unity3d", ""));
            mergeListStr.append('\n');
        }
        File outFileTmpPath = new File(outFile.getParent());
        if (!outFileTmpPath.exists()) {
            outFileTmpPath.mkdirs();
        }


        outFile.createNewFile();
        outChannel = Channels.newChannel(new FileOutputStream(outFile));
        long fetchSize = blocksSize;

        int currentIndex = 0;
        long curPos = 0l;
        // Runs while the next part fits in the rest of the file: with length 150 and sizes 100 and
        // 50 both parts are written, while with length 140 the second file is created but stays
        // empty.
        for (; curPos + fetchSize <= fileLength; ) {
            MappedByteBuffer mapBuffer = inChannel.map(FileChannel.MapMode.READ_ONLY, curPos, fetchSize);
            outChannel.write(mapBuffer);
            outChannel.close();
            curPos += fetchSize; //更新
            currentIndex += 2;
            // With an odd element count the size lookup below throws once the last name is
            // reached.
            if (currentIndex >= dataLength) {
                break;
            } else {
                outFileDataName = dataBlocks[currentIndex];
                blocksSize = Integer.parseInt(dataBlocks[currentIndex + 1]);  //再取下个文件的真实间隔
                fetchSize = blocksSize;
                outFile = new File(basePath + outFileDataName);
                if (outFile.exists()) {
                    outFile = new File(String.format("%s%s.pdl", cachePath, outFileDataName.replace(".unity3d", "")));
                    if (outFile.exists()) {
                        outFile.delete();
                    }
                    outFile.getName();
                } else {
                    mergeListStr.append(outFile.getName().replace(".unity3d", ""));
                    mergeListStr.append('\n');
                }

                outFileTmpPath = new File(outFile.getParent());
                if (!outFileTmpPath.exists()) {
                    outFileTmpPath.mkdirs();
                }
                outFile.createNewFile();
                outChannel = Channels.newChannel(new FileOutputStream(outFile));
            }//end if-else
        }//end for

        // Held only for the append, so splits still write their parts in parallel.
        lock.lock();
        try {
        File saveFileInfo = new File(cachePath + "P2PSavefileList.txt");
        if (!saveFileInfo.exists()) {
            saveFileInfo.createNewFile();
        }
        // Append mode; TransferServer deletes this file on bind, so it gathers the lists of each
        // split since then.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(saveFileInfo, true))) {
            bw.write(mergeListStr.toString());
        } catch (Throwable err) {
            throw err;
        }
        } finally {
        lock.unlock();
        }
        } finally {
        try {
            if (outChannel != null) {
                outChannel.close();
            }
        } finally {
            inChannel.close();
        }
        }
    }



    /**
     * Same walk as SplitFile_MmapNew, but each part goes to cachePath as a .pdl file, replacing
     * any existing one, and no list is written.
     */
    public static void SplitFile_Mmap(File mergeFile, String basePath, String cachePath, String mergeTxt) throws Throwable {
        String[] dataBlocks = mergeTxt.toString().split(":");
        checkRelativeNames(dataBlocks);
        int dataLength = dataBlocks.length;
        FileChannel inChannel = new RandomAccessFile(mergeFile, "r").getChannel();
        WritableByteChannel outChannel = null;
        try {
        long fileLength = mergeFile.length();
        int blocksSize = 0;
        String outFileDataName = dataBlocks[0];
        blocksSize = Integer.parseInt(dataBlocks[1]);
        File outFile = new File(String.format("%s%s.pdl", cachePath, outFileDataName.replace(".unity3d", "")));
        File outFileTmpPath = new File(outFile.getParent());
        if (!outFileTmpPath.exists()) {
            outFileTmpPath.mkdirs();
        }
        if (outFile.exists()) {
            outFile.delete();
        }

        outFile.createNewFile();
        outChannel = Channels.newChannel(new FileOutputStream(outFile));
        long fetchSize = blocksSize;

        int currentIndex = 0;
        long curPos = 0l;
        for (; curPos + fetchSize <= fileLength; ) {
            MappedByteBuffer mapBuffer = inChannel.map(FileChannel.MapMode.READ_ONLY, curPos, fetchSize);
            outChannel.write(mapBuffer);
            outChannel.close();
            curPos += fetchSize; //更新
            currentIndex += 2;
            if (currentIndex >= dataLength) {
                break;
            } else {
                outFileDataName = dataBlocks[currentIndex];
                blocksSize = Integer.parseInt(dataBlocks[currentIndex + 1]);  //再取下个文件的真实间隔
                fetchSize = blocksSize;
                outFile = new File(String.format("%s%s.pdl", cachePath, outFileDataName.replace(".unity3d", "")));

                outFileTmpPath = new File(outFile.getParent());
                if (!outFileTmpPath.exists()) {
                    outFileTmpPath.mkdirs();
                }
                if (outFile.exists()) {
                    outFile.delete();
                }
                outFile.createNewFile();
                outChannel = Channels.newChannel(new FileOutputStream(outFile));
            }//end if-else
        }//end for


        } finally {
        try {
            if (outChannel != null) {
                outChannel.close();
            }
        } finally {
            inChannel.close();
        }
        }
    }


}
