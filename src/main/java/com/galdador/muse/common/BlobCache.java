/*
 * Keeps byte blobs by long key in one append-only file, with an in-memory index of where each live
 * record lies. Every write appends at the end and updates the freed-bytes counter in the header,
 * so reopening replays the records into the same index. Inserts are capped by entry count and by
 * file length, which counts dead records too. Freed space is reclaimed only by writeCompacted into
 * a new file.
 */
package com.galdador.muse.common;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

/**
 * A store of byte blobs keyed by long, kept in one file, "<path>.cache". The file starts with a
 * header (magic, version, freed bytes) and then holds records: key, length, data. A record with
 * length -1 clears its key. A later record for a key replaces an earlier one; the index is
 * rebuilt from the records when the file is opened, so a new instance sees what an older one
 * wrote. Space left behind by replaced and cleared records is counted as freed once
 * insertFreeSpace is called for the key, or the key is inserted again, until the file is
 * compacted.
 */
public class BlobCache {
    public static final String SUFFIX = ".cache";

    private static final int MAGIC = 0xB10BCAC4;
    /**
     * Magic and version ints plus the freed-bytes long: 4 + 4 + 8.
     */
    private static final int HEADER_SIZE = 16;
    private static final int FREE_SPACE_OFFSET = 8;
    /**
     * Each record starts with an 8-byte key and a 4-byte length.
     */
    private static final int RECORD_HEADER_SIZE = 12;

    /** Set while the files are being compacted: callers must wait until a reload clears it. */
    public boolean needReload = false;
    /** Set by callers before they change the cache. */
    public boolean isDirty = false;

    private final RandomAccessFile mFile;
    private final int mMaxEntries;
    private final int mMaxBytes;
    private final int mVersion;
    private final HashMap<Long, long[]> mIndex = new HashMap<Long, long[]>(); // {offset, length}
    private long mFreeSpace;

    public static class LookupRequest {
        public long key;
        public byte[] buffer;
    }

    public BlobCache(String path, int maxEntries, int maxBytes, boolean reset, int version)
            throws IOException {
        File file = new File(path + SUFFIX);
        file.getParentFile().mkdirs();
        mFile = new RandomAccessFile(file, "rw");
        mMaxEntries = maxEntries;
        mMaxBytes = maxBytes;
        mVersion = version;
        if (reset || !loadIndex()) {
            resetFile();
        }
    }

    private void resetFile() throws IOException {
        mIndex.clear();
        mFreeSpace = 0;
        mFile.setLength(0);
        mFile.writeInt(MAGIC);
        mFile.writeInt(mVersion);
        mFile.writeLong(0);
    }

    /** Returns false when the file is empty, of another version or broken. */
    private boolean loadIndex() throws IOException {
        long length = mFile.length();
        if (length < HEADER_SIZE) return false;
        mFile.seek(0);
        if (mFile.readInt() != MAGIC || mFile.readInt() != mVersion) return false;
        mFreeSpace = mFile.readLong();
        long offset = HEADER_SIZE;
        while (offset + RECORD_HEADER_SIZE <= length) {
            mFile.seek(offset);
            long key = mFile.readLong();
            int size = mFile.readInt();
            // A negative length marks a clearing record: only its 12-byte header is on disk.
            if (size < 0) {
                mIndex.remove(key);
                offset += RECORD_HEADER_SIZE;
                continue;
            }
            if (offset + RECORD_HEADER_SIZE + size > length) break; // torn last record
            mIndex.put(key, new long[] {offset, size});
            offset += RECORD_HEADER_SIZE + size;
        }
        // Cuts a torn record or a trailing fragment, so the next append starts on a record
        // boundary; e.g. a 30-byte file whose first record claims 5 bytes (16 + 12 + 5 = 33) is
        // cut back to 16.
        mFile.setLength(offset);
        return true;
    }

    public synchronized boolean lookup(LookupRequest req) throws IOException {
        long[] entry = mIndex.get(req.key);
        if (entry == null) return false;
        // A new buffer, sized from the index, replaces whatever req.buffer held.
        byte[] buffer = new byte[(int) entry[1]];
        mFile.seek(entry[0] + RECORD_HEADER_SIZE);
        mFile.readFully(buffer);
        req.buffer = buffer;
        return true;
    }

    public synchronized void insert(long key, byte[] data) throws IOException {
        // The entry cap applies only to new keys; replacing an existing key is allowed when full.
        if (!mIndex.containsKey(key) && mIndex.size() >= mMaxEntries) {
            throw new IOException("cache full: " + mMaxEntries + " entries");
        }
        long offset = mFile.length();
        // E.g. with mMaxBytes 100 and an 80-byte file, 10 bytes of data need 80 + 12 + 10 = 102
        // and are refused; both checks come before any write, so a refused insert changes nothing.
        if (offset + RECORD_HEADER_SIZE + data.length > mMaxBytes) {
            throw new IOException("cache full: " + mMaxBytes + " bytes");
        }
        // The old record for the key, if any, is counted as freed before the new one supersedes it
        // in the index.
        insertFreeSpace(key);
        mFile.seek(offset);
        mFile.writeLong(key);
        mFile.writeInt(data.length);
        mFile.write(data);
        mIndex.put(key, new long[] {offset, data.length});
    }

    /** Counts the space of the key's record as freed; a missing key changes nothing. */
    public synchronized void insertFreeSpace(long key) throws IOException {
        long[] entry = mIndex.get(key);
        if (entry == null) return;
        addFreeSpace(RECORD_HEADER_SIZE + entry[1]);
    }

    private void addFreeSpace(long bytes) throws IOException {
        mFreeSpace += bytes;
        mFile.seek(FREE_SPACE_OFFSET);
        // Written through to the header each time, so loadIndex reads the same total back.
        mFile.writeLong(mFreeSpace);
    }

    /** Removes the key, so lookups miss it, here and in every later instance. */
    public synchronized void clearIndexSlot(long key) throws IOException {
        // Only the 12-byte clearing record is counted here; calling insertFreeSpace first, while
        // the key is still indexed, also counts the old record.
        if (mIndex.remove(key) == null) return;
        long offset = mFile.length();
        mFile.seek(offset);
        mFile.writeLong(key);
        mFile.writeInt(-1);
        addFreeSpace(RECORD_HEADER_SIZE);
    }

    /**
     * Writes only the live records into a new cache at path, which then has no freed space.
     */
    public synchronized void writeCompacted(String path) throws IOException {
        new File(path + SUFFIX).delete();
        // The file at path is deleted and rebuilt empty before copying, so path must not be this
        // cache's own.
        BlobCache target = new BlobCache(path, mMaxEntries, mMaxBytes, true, mVersion);
        try {
            LookupRequest req = new LookupRequest();
            for (Map.Entry<Long, long[]> e : mIndex.entrySet()) {
                req.key = e.getKey();
                lookup(req);
                // When the file was always written with these limits, each live record ended
                // within mMaxBytes, so the live records plus a header fit in the target too.
                target.insert(req.key, req.buffer);
            }
        } finally {
            target.close();
        }
    }

    /**
     * Reads {freed bytes, file bytes} of the cache at path without opening it for writing.
     */
    public static long[] readSpace(String path) throws IOException {
        RandomAccessFile file = new RandomAccessFile(path + SUFFIX, "r");
        try {
            if (file.length() < HEADER_SIZE || file.readInt() != MAGIC) {
                throw new IOException("not a cache file: " + path);
            }
            file.seek(FREE_SPACE_OFFSET);
            // E.g. {600, 1000} means 600 of the file's 1000 bytes belong to replaced or cleared
            // records.
            return new long[] {file.readLong(), file.length()};
        } finally {
            file.close();
        }
    }

    public synchronized void close() {
        try {
            mFile.close();
        } catch (IOException e) {
            // nothing is left to write
        }
    }
}
