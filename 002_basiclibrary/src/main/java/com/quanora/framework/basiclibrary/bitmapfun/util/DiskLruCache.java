/*
 * Keeps an index of disk entries in access order, mirrored by an append-only journal. open reads
 * the journal, drops entries whose file is gone, then rewrites it compactly and keeps a writer for
 * appending, so the next open replays those appended lines. A caller gets an Editor from edit,
 * writes to its file, then calls commit or abort. commit updates the lengths and total size, then
 * removes least recently accessed entries that have no open editor. Lookups by source choose among
 * clean entries by pixel count.
 */
package com.quanora.framework.basiclibrary.bitmapfun.util;

import com.quanora.framework.basiclibrary.bitmapfun.entity.LoadImage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * 图片的磁盘缓存。每条记录是一个文件：key 为 LoadImage 的 cacheKey（某一尺寸的图）或 srcKey（原图），
 * 同一来源的各尺寸共用 srcKey。编辑时写入 key.tmp，下载完整后提交为文件 key；只下载了一部分时
 * 提交为断点记录（PARTIAL），key.tmp 保留，下次编辑接着下载。
 * 日志文件 journal 每行一条：CLEAN|PARTIAL key srcKey 已下载长度 总长度 宽 高，或 REMOVE key；
 * 打开时读出并重写。总长度超过上限时按最近最少使用删除。
 */
public final class DiskLruCache {
    static final String JOURNAL_FILE = "journal";
    private static final String CLEAN = "CLEAN";
    private static final String PARTIAL = "PARTIAL";
    private static final String REMOVE = "REMOVE";

    private final File mDirectory;
    private final long mMaxSize;
    /**
     * Sum of mLength over every indexed entry, clean or partial; commit, removeEntry and
     * readJournal keep it that way.
     */
    private long mSize = 0;
    private Writer mJournalWriter;
    /**
     * The true access-order flag makes get and put move an entry to the end, so iteration starts
     * with the least recently used entry, the one trimToSize removes first.
     */
    private final LinkedHashMap<String, Entry> mEntries = new LinkedHashMap<String, Entry>(0, 0.75f, true);

    private DiskLruCache(File directory, long maxSize) {
        mDirectory = directory;
        mMaxSize = maxSize;
    }

    public static DiskLruCache open(File directory, long maxSize) throws IOException {
        // If the directory cannot be created, readJournal finds no journal and rebuildJournal
        // throws IOException when it opens the temporary file.
        directory.mkdirs();
        DiskLruCache cache = new DiskLruCache(directory, maxSize);
        cache.readJournal();
        cache.rebuildJournal();
        return cache;
    }

    private void readJournal() throws IOException {
        File journal = new File(mDirectory, JOURNAL_FILE);
        if (!journal.isFile()) {
            return;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(journal), "UTF-8"));
        try {
            String line;
            // Later lines override earlier ones for the same key: put replaces the entry and
            // REMOVE deletes it. For example, "CLEAN a s 10 10 1 1" followed by "REMOVE a" leaves
            // no entry a.
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(" ");
                if (parts.length == 2 && REMOVE.equals(parts[0])) {
                    mEntries.remove(parts[1]);
                } else if (parts.length == 7 && (CLEAN.equals(parts[0]) || PARTIAL.equals(parts[0]))) {
                    try {
                        Entry entry = new Entry(parts[1], parts[2]);
                        entry.mClean = CLEAN.equals(parts[0]);
                        entry.mLength = Long.parseLong(parts[3]);
                        entry.mContentLength = Long.parseLong(parts[4]);
                        entry.mWidth = Integer.parseInt(parts[5]);
                        entry.mHeight = Integer.parseInt(parts[6]);
                        mEntries.put(entry.mKey, entry);
                    } catch (NumberFormatException e) {
                        // 写了一半的行
                    }
                }
            }
        } finally {
            reader.close();
        }
        // A clean entry needs its key file and a partial entry needs key.tmp; an entry whose file
        // is gone is dropped, and the rest add their lengths to mSize.
        Iterator<Entry> iterator = mEntries.values().iterator();
        while (iterator.hasNext()) {
            Entry entry = iterator.next();
            if ((entry.mClean ? entry.getCleanFile() : entry.getDirtyFile()).isFile()) {
                mSize += entry.mLength;
            } else {
                iterator.remove();
            }
        }
    }

    /**
     * The journal is written to journal.tmp and then renamed over the old one, so it ends up with
     * one line per live entry and no REMOVE lines.
     */
    private void rebuildJournal() throws IOException {
        File journalTmp = new File(mDirectory, JOURNAL_FILE + ".tmp");
        Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(journalTmp), "UTF-8"));
        try {
            for (Entry entry : mEntries.values()) {
                writer.write(entry.toJournalLine());
            }
        } finally {
            writer.close();
        }
        File journal = new File(mDirectory, JOURNAL_FILE);
        journal.delete();
        journalTmp.renameTo(journal);
        // Append mode, so commit and removeEntry add lines after the rebuilt ones.
        mJournalWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(journal, true), "UTF-8"));
    }

    /**
     * Each line is flushed at once; a write error is only printed and the in-memory index goes on
     * without it.
     */
    private void writeJournal(String line) {
        try {
            mJournalWriter.write(line);
            mJournalWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 完整的记录，没有时返回 null
     */
    public synchronized Entry get(String key) {
        // The lookup also marks a partial entry as recently used, even though null is returned for
        // it.
        Entry entry = mEntries.get(key);
        return entry != null && entry.mClean ? entry : null;
    }

    /**
     * 开始写入一条记录
     * @param isBigImage true 写原图（key 为 srcKey），false 写 loadImage 的尺寸（key 为 cacheKey）
     * @return 这条记录正在被写入时返回 null
     */
    public synchronized Editor edit(LoadImage loadImage, boolean isBigImage) {
        String key = isBigImage ? loadImage.getSrcKey() : loadImage.getCacheKey();
        Entry entry = mEntries.get(key);
        if (entry == null) {
            entry = new Entry(key, loadImage.getSrcKey());
            mEntries.put(key, entry);
        } else if (entry.mCurrentEditor != null) {
            return null;
        }
        entry.mCurrentEditor = new Editor(entry);
        return entry.mCurrentEditor;
    }

    /**
     * 同一来源（url 或路径）中像素最多的完整记录
     */
    public Entry getMostBigImage(String url) {
        return findImage(Utils.hashKeyForDisk(url), true);
    }

    /**
     * 同一来源（url 或路径）中像素最少的完整记录
     */
    public Entry getMostSmallImage(String url) {
        return findImage(Utils.hashKeyForDisk(url), false);
    }

    /**
     * For isBig an entry replaces the current pick only when it has strictly more pixels;
     * otherwise when it has the same or fewer. With 100x100 then 50x200 (both 10000), the big
     * search keeps the first and the small search takes the second. The long casts keep width
     * times height from overflowing int.
     */
    private synchronized Entry findImage(String srcKey, boolean isBig) {
        Entry found = null;
        for (Entry entry : mEntries.values()) {
            if (entry.mClean && entry.mSrcKey.equals(srcKey) && (found == null
                    || (isBig == ((long) entry.mWidth * entry.mHeight > (long) found.mWidth * found.mHeight)))) {
                found = entry;
            }
        }
        return found;
    }

    /**
     * 同一来源中能盖住 width x height 的最小的完整记录；都不够大时为原图（没有则 null）
     */
    synchronized Entry getSimilarImage(String srcKey, int width, int height) {
        Entry found = null;
        for (Entry entry : mEntries.values()) {
            // Wanting 100x100 from 200x200, 120x150 and 80x300: 80x300 is too narrow, and 120x150
            // (18000 pixels) beats 200x200 (40000). When none is large enough, the clean srcKey
            // entry is returned, even if it is smaller than asked.
            if (entry.mClean && entry.mSrcKey.equals(srcKey) && entry.mWidth >= width && entry.mHeight >= height
                    && (found == null || (long) entry.mWidth * entry.mHeight < (long) found.mWidth * found.mHeight)) {
                found = entry;
            }
        }
        return found != null ? found : get(srcKey);
    }

    /**
     * Callers hold the cache lock; both files are deleted and a REMOVE line is journaled.
     */
    private void removeEntry(Entry entry) {
        mEntries.remove(entry.mKey);
        mSize -= entry.mLength;
        entry.getCleanFile().delete();
        entry.getDirtyFile().delete();
        writeJournal(REMOVE + " " + entry.mKey + "\n");
    }

    private void trimToSize() {
        // Iterates over a copy because removeEntry changes the map. Entries being edited are
        // skipped, so the size can stay above mMaxSize.
        Iterator<Entry> iterator = new ArrayList<Entry>(mEntries.values()).iterator();
        while (mSize > mMaxSize && iterator.hasNext()) {
            Entry entry = iterator.next();
            if (entry.mCurrentEditor == null) {
                removeEntry(entry);
            }
        }
    }

    public final class Entry {
        private final String mKey;
        private final String mSrcKey;
        private boolean mClean;
        private long mLength;
        private long mContentLength;
        private int mWidth;
        private int mHeight;
        private Editor mCurrentEditor;

        private Entry(String key, String srcKey) {
            mKey = key;
            mSrcKey = srcKey;
        }

        public File getCleanFile() {
            return new File(mDirectory, mKey);
        }

        /**
         * Holds the data being written and, for a partial entry, the bytes downloaded so far.
         */
        File getDirtyFile() {
            return new File(mDirectory, mKey + ".tmp");
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHegiht() {
            return mHeight;
        }

        private String toJournalLine() {
            return (mClean ? CLEAN : PARTIAL) + " " + mKey + " " + mSrcKey + " " + mLength + " " + mContentLength
                    + " " + mWidth + " " + mHeight + "\n";
        }
    }

    public final class Editor {
        private final Entry mEntry;

        private Editor(Entry entry) {
            mEntry = entry;
        }

        /**
         * 写入用的文件；断点记录的文件里已有下载了的部分
         */
        public File getFile() {
            return mEntry.getDirtyFile();
        }

        /**
         * 下载完整（downloadLength >= contentLength）时成为完整记录，否则记为断点
         */
        public void commit(long downloadLength, long contentLength, int width, int height) {
            synchronized (DiskLruCache.this) {
                mEntry.mCurrentEditor = null;
                // The old length is taken out before the new one is added. For example, partial
                // 300 committed as commit(1000, 1000, w, h) adds 700 to mSize and turns the entry
                // clean.
                mSize -= mEntry.mLength;
                // Passing the same value twice, as ImageCache does, always yields a clean entry.
                mEntry.mClean = downloadLength >= contentLength;
                if (mEntry.mClean) {
                    mEntry.getCleanFile().delete();
                    mEntry.getDirtyFile().renameTo(mEntry.getCleanFile());
                } else {
                    // A partial commit keeps key.tmp for resuming and deletes any earlier clean
                    // file, so get returns null for this key until a full commit.
                    mEntry.getCleanFile().delete();
                }
                mEntry.mLength = downloadLength;
                mEntry.mContentLength = contentLength;
                mEntry.mWidth = width;
                mEntry.mHeight = height;
                mSize += downloadLength;
                // Putting the entry again marks it most recently used before trimming.
                mEntries.put(mEntry.mKey, mEntry);
                writeJournal(mEntry.toJournalLine());
                trimToSize();
            }
        }

        /**
         * 放弃写入的内容；原有的完整记录不变
         */
        public void abort() {
            synchronized (DiskLruCache.this) {
                mEntry.mCurrentEditor = null;
                // The written data is lost, including a partial download. A never-committed or
                // partial entry is removed and journaled as REMOVE, while a clean entry keeps its
                // file and length.
                mEntry.getDirtyFile().delete();
                if (!mEntry.mClean && mEntries.get(mEntry.mKey) == mEntry) {
                    removeEntry(mEntry);
                }
            }
        }
    }
}
