/*
 * Reads a file held on an external media object instead of the local disk, choosing a plain, gzip
 * or zip stream handler from the file's suffix or a given type. updateBlocksInfo keeps copies of
 * the file's head and tail bytes, and checkEquals later re-reads those same offsets to tell
 * whether the file has changed. Ranges are read by asking the media for a stream that starts at an
 * offset. The media must be set through setMedia before any read. setMedia hands the media on to
 * the gzip and zip handlers, so it has to come after the handler has been created; the plain
 * handler reads the outer field directly.
 */
package zalmerio.eye.data.inputs.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.ext.AbstractExternalMedia;
import zalmerio.eye.util.ZalmerioI18nUtil;

public class LinearExternalFileReader extends LinearFileDynamicByteReader {

    /**
     * Source of every stream and file status used here. It is null until setMedia is called, and
     * most reading methods use it without a null check.
     */
    protected AbstractExternalMedia media;

    public LinearExternalFileReader() {
    }

    public LinearExternalFileReader(File f) {
        super(f);
    }

    /**
     * With no type, the lower-cased suffix picks the handler: ".gz" gives gzip, ".zip" gives zip,
     * anything else gives plain. The type "gzip" forces the gzip handler, and any other type gives
     * plain. Any exception falls back to the plain handler.
     */
    protected void setFile0(File f, String type) {
        try {
            String name = f.getName().toLowerCase();
            if (type == null) {
                if (name.endsWith(".gz")) {
                    fileHandler = new GZipExternalFileHandler();

                } else if (name.endsWith(".zip")) {
                    fileHandler = new ZipExternalFileHandler();
                } else {
                    fileHandler = new ExternalFileHandler();
                }
            } else {
                if (type.equals("gzip")) {
                    fileHandler = new GZipExternalFileHandler();
                    // Computes the uncompressed length at once. If this throws, the catch below
                    // replaces the handler with a plain one.
                    fileHandler.length();
                } else {
                    fileHandler = new ExternalFileHandler();
                }
            }

        } catch (Exception e) {
            fileHandler = new ExternalFileHandler();
        }
    }

    /**
     * Compare info is refreshed only when media is set and the media itself reports that it needs
     * updating.
     */
    protected void updateCompareInfo() {
        if (media != null && media.needToUpdateCompareInfo())
            super.updateCompareInfo();
    }

    public void setDataViewMode(int dataViewMode) {
        super.setDataViewMode(dataViewMode);
        // View mode 1 also switches the media into admin mode.
        if (getDataViewMode() == 1 && media != null) {
            media.setAdminMode(true);
        }
    }

    /**
     * Errors on close are swallowed so that cleanup in finally blocks cannot throw.
     */
    protected void closeExternalFile(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * A file longer than two blocks keeps its first and last blockSize bytes. For example, with
     * blockSize 4096 and size 10000, blocks are stored at offsets 0 and 5904. A size of 8192 is
     * not longer than two blocks, so the whole file is kept as one block. Each block is taken with
     * a single read call, so a short read leaves the rest of the buffer zero.
     */
    public void updateBlocksInfo() {

        InputStream is = null;
        try {
            String filePath = file.getPath();
            is = media.open(filePath);
            XFileInfo fileStatus = media.getFileStatus(filePath);

            long len = fileStatus.getSize();
            if (len > blockSize * 2) {
                blocks = new BlockInfo[2];
                byte bytes[] = new byte[blockSize];
                is.read(bytes);
                blocks[0] = new BlockInfo(0, bytes);

                long p = len - blockSize;
                // The head stream is closed before a second stream is opened directly at the tail
                // offset.
                closeExternalFile(is);

                is = media.open(filePath, p);
                bytes = new byte[blockSize];
                is.read(bytes);
                blocks[1] = new BlockInfo(p, bytes);

            } else {
                blocks = new BlockInfo[1];
                byte[] bytes = new byte[(int) len];
                is.read(bytes);
                blocks[0] = new BlockInfo(0, bytes);
            }
            // The BOM length always comes from the head block.
            bomChars = ZalmerioI18nUtil.getBomBytesCount(blocks[0].bytes);
            if (enc != null && enc.equals("UTF-16LE")) {
                isUTF16LE = true;
            }

        } catch (Exception e) {
            log.error("Failed to update block info", e);
        } finally {
            closeExternalFile(is);
        }
    }


    /**
     * Returns false when the file is now shorter than lastLength. When compare info is not kept,
     * it returns true without reading anything. Otherwise each stored block must still fit within
     * the current media size and match byte for byte. Stops at the first mismatch.
     */
    public boolean checkEquals(File f) {
        if (lastLength > f.length())
            return false;
        if (!isKeepCompareInfo()) {
            return true;
        }
        boolean result = true;
        InputStream is = null;
        try {
            String filePath = f.getPath();
            is = media.open(filePath);
            XFileInfo fileStatus = media.getFileStatus(filePath);

            long len = fileStatus.getSize();
            for (int i = 0; result && i < blocks.length; i++) {
                // A block that runs past the current size means the file shrank, which counts as a
                // difference.
                if (len - blocks[i].point >= blocks[i].bytes.length) {
                    // Each block is read through a stream opened at that block's own offset.
                    closeExternalFile(is);
                    is = media.open(filePath, blocks[i].point);
                    byte[] bytes = new byte[blocks[i].bytes.length];
                    is.read(bytes);
                    result = Arrays.equals(blocks[i].bytes, bytes);
                } else {
                    result = false;
                }
            }
        } catch (Exception ex) {
            log.error("Failed to check equals file " + f, ex);
            result = false;
        } finally {
            closeExternalFile(is);
        }
        return result;
    }

    /**
     * Both bounds at -1 return the cached blocks from updateBlocksInfo. Otherwise -1 means the
     * file start or the media size. If end exceeds twice the block size, the head is read from
     * start but recorded at point 0, and the tail is read from end minus the size. For example,
     * start 100, end 5000 and size 1000 give a head read at 100 and a tail at 4000. Returns null
     * if reading fails.
     */
    public BlockInfo[] getBlocks(long start, long end, int timestampMetaDataBlockSize) {

        if (start == -1 && end == -1) {
            return blocks;
        }

        InputStream is = null;

        BlockInfo[] result = null;
        try {
            String filePath = file.getPath();
            is = media.open(filePath);
            XFileInfo fileStatus = media.getFileStatus(filePath);

            long len = fileStatus.getSize();

            if (start == -1)
                start = 0;

            if (end == -1)
                end = len;

            // The test uses end alone, not end minus start.
            if (end > (timestampMetaDataBlockSize * 2)) {
                result = new BlockInfo[2];
                byte[] bytes = new byte[timestampMetaDataBlockSize];
                is.skip(start);

                is.read(bytes);
                result[0] = new BlockInfo(0, bytes);

                long p = end - timestampMetaDataBlockSize;
                closeExternalFile(is);
                is = media.open(filePath, p);
                bytes = new byte[timestampMetaDataBlockSize];
                is.read(bytes);
                result[1] = new BlockInfo(p, bytes);

            } else {
                result = new BlockInfo[1];
                byte[] bytes = new byte[(int) (end - start)];
                is.skip(start);
                is.read(bytes);
                result[0] = new BlockInfo(0, bytes);
            }
            // Overwrites bomChars with the BOM count of this range's head.
            bomChars = ZalmerioI18nUtil.getBomBytesCount(result[0].bytes);

        } catch (Exception e) {
            log.error("Failed to read block info", e);
        } finally {
            closeExternalFile(is);
        }
        return result;
    }

    /**
     * When deflate is set and the file is gzip, a new gzip handler is used, so pos and len refer
     * to decompressed bytes and the shared handler's position is left untouched. Otherwise raw
     * bytes are read from a media stream opened at pos. Returns null if an error happens before
     * the buffer is allocated.
     */
    public byte[] read(long pos, int len, boolean deflate) {

        byte[] bytes = null;
        if (deflate && fileHandler instanceof GZipExternalFileHandler) {
            GZipExternalFileHandler fh = null;
            try {
                fh = new GZipExternalFileHandler();
                fh.setMedia(media);
                fh.open();
                fh.seek(pos);
                bytes = new byte[len];
                fh.read(bytes, 0, len);

            } catch (Exception e) {
                log.error("Failed to read gzip file", e);
            } finally {
                if (fh != null)
                    try {
                        fh.close0();
                    } catch (IOException e) {
                        log.error("Failed to close gzip file", e);
                    }
            }
        } else {
            InputStream fsdis = null;
            try {
                fsdis = media.open(file.getPath(), pos);
                bytes = new byte[len];
                fsdis.read(bytes);
            } catch (Exception e) {
                log.error("Failed to read file", e);
            } finally {
                closeExternalFile(fsdis);
            }
        }
        return bytes;
    }


    /**
     * Drops the read buffer and makes the handler release its open stream.
     */
    public void dispose() {
        super.dispose();
        clearBuffer();
        if (fileHandler != null)
            fileHandler.dispose();
    }

    public void finalize() throws Throwable {
        super.finalize();
        dispose();
    }


    /**
     * A size of zero or less is reported as not ready.
     */
    public boolean isDataSourceOk() throws Exception {
        long length = getSize();
        if (length > 0)
            return true;
        return false;
    }


    /**
     * Plain handler that keeps one sequential media stream and tracks its position in currPos, so
     * reading forward avoids reopening the stream.
     */
    class ExternalFileHandler extends FileHandler {
        InputStream is = null;
        long len = -1;

        long currPos = 0;
        boolean isOpen = false;

        String lastFile = null;

        /**
         * In view modes 2, 3, 4, 6 and 7, or when stayOpen is set, the stream is kept open across
         * calls.
         */
        public void close() throws IOException {
            if (is != null && !this.stayOpen && getDataViewMode() != 3
                    && getDataViewMode() != 4 && getDataViewMode() != 6
                    && getDataViewMode() != 2 && getDataViewMode() != 7) {
                close0();
            }
        }

        /**
         * Does nothing when media is null or stayOpen is set. Otherwise it resets currPos even
         * when no stream exists. The stream reference is kept, but isOpen is cleared so that open
         * creates a new stream.
         */
        public void close0() throws IOException {
            if (media != null)
                if (!this.stayOpen) {
                    if (is != null) {
                        is.close();
                        isOpen = false;
                    }
                    currPos = 0;
                }
        }

        /**
         * Unlike close0, this ignores stayOpen and always releases the stream.
         */
        public synchronized void dispose() {
            super.dispose();
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
                is = null;
                currPos = 0;
            }
        }

        /**
         * Does nothing while a stream is open. Reopening the same path closes the old stream first
         * and resets its position.
         */
        public void open() throws IOException {
            if (media != null)
                if (!isOpen) {
                    if (file.getPath().equals(lastFile)) {
                        close0();
                    }
                    is = media.open(file.getPath());
                    lastFile = file.getPath();
                    isOpen = true;
                }
        }

        /**
         * Loops until the request is filled or a read returns nothing. For example, asking for 10
         * bytes may return 4 and then 6. The loop then exits because 6 is not less than 6, and the
         * final check adds those 6, for a total of 10. An end-of-stream result of -1 is not
         * counted.
         */
        public void read(byte[] bytes, int off, int len) throws IOException {
            int bytesRead = 0;
            int bRead = 0;
            while ((bRead = is.read(bytes, off, len)) < len && bRead > 0) {
                off += bRead;
                len -= bRead;
                bytesRead += bRead;
            }
            if (bRead == len) {
                bytesRead += bRead;
            }

            currPos += bytesRead;
        }

        /**
         * A forward seek skips ahead and reopens at pos if the skip falls short. A backward seek
         * always reopens, because the stream cannot rewind.
         */
        public void seek(long pos) throws IOException {
            if (pos == currPos) {
                return;
            }
            if (pos > currPos) {
                long l = is.skip(pos - currPos);

                if (l < (pos - currPos)) {
                    if (is != null) {
                        is.close();
                    }
                    is = media.open(file.getPath(), pos);
                }
            } else {
                if (is != null) {
                    is.close();
                }
                is = media.open(file.getPath(), pos);
            }
            currPos = pos;
        }
    }

    /**
     * Gzip handler with its own media reference, set by setMedia. It wraps the media stream in a
     * decompressor, so positions are uncompressed offsets.
     */
    class GZipExternalFileHandler extends GZipFileHandler {

        AbstractExternalMedia media = null;

        public void open() throws IOException {

            // An existing stream is reused. isStreamError marks a failed open for callers.
            if (is == null) {
                isStreamError = false;
                try {
                    is = new BufferedInputStream(new GZIPInputStream(media.open(file.getPath())));
                } catch (IOException e) {
                    isStreamError = true;
                    log.error("Failed to open gzip file " + (file == null ? "N/A" : file.getAbsolutePath()), e);
                    throw e;
                }
            }
        }

        /**
         * Estimates the size as ten times the compressed size without decompressing, so a
         * 2000-byte .gz file gives 20000. Only a negative file size falls through to length().
         */
        public long getSize() throws Exception {

            long fileLen = file.length();
            if (fileLen < 0) {
                XFileInfo fileStatus = media.getFileStatus(file.getPath());
                if (fileStatus != null)
                    fileLen = fileStatus.getSize();
            }

            long len = -1;
            if (fileLen == 0) {
                len = 0;
            } else if (fileLen > 0) {
                len = fileLen * 10;
            }
            if (len >= 0) {
                return len;
            }

            return length();
        }


        /**
         * The cached length is returned if known. An empty file gives 0. Otherwise the gzip
         * trailer estimate is tried. As a last resort the local file is decompressed in full to
         * count its bytes; that path goes through FileInputStream, not the media.
         */
        public long length() throws IOException {
            if (len >= 0) {
                return len;
            }
            long fileLen = file.length();
            if (fileLen < 0) {
                XFileInfo fileStatus = media.getFileStatus(file.getPath());
                if (fileStatus != null)
                    fileLen = fileStatus.getSize();
            }
            if (fileLen == 0) {
                len = 0;
            }

            if (len < 0) {
                try {
                    len = readExternalGzipFileLength(file);
                } catch (Exception e) {
                    log.error("Failed to read gzip length", e);
                }
            }

            if (len < 0) {
                BufferedInputStream isTmp = new BufferedInputStream(new GZIPInputStream(new FileInputStream(file)));
                len = isTmp.skip(Long.MAX_VALUE);
                isTmp.close();
            }
            return len;
        }

        /**
         * Any view mode other than 4 closes the stream whenever the mode changes.
         */
        public void updateByDataViewMode() {
            if (getDataViewMode() != 4) {
                try {
                    close();
                } catch (IOException e) {
                    log.error("Failed to close reader", e);
                }
            }
        }

        public void read(byte[] bytes, int off, int len) throws IOException {
            int bytesRead = 0;
            int bRead = 0;
            while ((bRead = is.read(bytes, off, len)) < len && bRead > 0) {
                off += bRead;
                len -= bRead;
                bytesRead += bRead;
            }
            if (bRead == len) {
                bytesRead += bRead;
            }

            currPos += bytesRead;
        }

        public AbstractExternalMedia getMedia() {
            return media;
        }

        public void setMedia(AbstractExternalMedia media) {
            this.media = media;
        }
    }

    /**
     * Zip handler that reads only the archive's first entry, through a ZipInputStream over the
     * media stream.
     */
    class ZipExternalFileHandler extends ZipFileHandler {

        AbstractExternalMedia media = null;
        ZipInputStream zipInputStream = null;

        /**
         * Closes both streams and clears them, so the next open starts again from the archive
         * start.
         */
        public void close0() throws IOException {
            if (is != null) {
                is.close();
            }
            if (zipInputStream != null) {
                zipInputStream.close();
            }
            is = null;
            zipInputStream = null;
            currPos = 0;
        }

        /**
         * Reuses a ZipInputStream left by getZipEntry if one exists, then moves to the next entry
         * and reads the data from there.
         */
        public void open() throws IOException {

            if (is == null) {
                isStreamError = false;
                try {
                    if (zipInputStream == null) {
                        zipInputStream = new ZipInputStream(media.open(file.getPath()));
                    }
                    zipInputStream.getNextEntry();
                    is = new BufferedInputStream(zipInputStream);

                } catch (IOException e) {
                    isStreamError = true;
                    log.error("Failed to open zip file " + getFilePath(), e);
                    throw e;
                }
            }
        }

        /**
         * The entry is cached, so the entry header is read at most once.
         */
        protected ZipEntry getZipEntry() throws IOException {

            if (entry != null)
                return entry;

            if (zipInputStream == null) {
                zipInputStream = new ZipInputStream(media.open(file.getPath()));
            }

            entry = zipInputStream.getNextEntry();
            return entry;
        }

        /**
         * Uses the size recorded in the entry header. ZipEntry reports -1 when that size is
         * unknown, and len then stays negative. A stream opened only to probe the header is closed
         * so that it doesn't affect a later open.
         */
        public long length() throws IOException {

            if (len >= 0) {
                return len;
            }

            ZipEntry entry = getZipEntry();
            len = entry.getSize();

            if (is == null && zipInputStream != null) {
                zipInputStream.close();
                zipInputStream = null;
            }

            return len;
        }

        public AbstractExternalMedia getMedia() {
            return media;
        }

        public void setMedia(AbstractExternalMedia media) {
            this.media = media;
        }

    }

    /**
     * Files under 4 bytes give 0. Otherwise the last 4 bytes, the gzip trailer's size field, are
     * read through a stream opened at the file size minus 4.
     */
    protected final long readExternalGzipFileLength(File file) throws IOException {

        byte tmp[] = new byte[4];
        InputStream fsdis = null;
        long len = 0;
        try {
            String filePath = file.getPath();
            long fLen = file.length();
            if (fLen < 4) {
                return 0;
            }
            fsdis = media.open(filePath, fLen - 4);
            fsdis.read(tmp);
            long uncompressedLength = read4(tmp, 0);

            // the gzip trailer holds only 32 bits of the size; widen it using an estimate from the compressed size
            long compressedLength = file.length();
            long expectedUncompressedLength = compressedLength * 20;
            // For example, a 300 MiB file gives an estimate of 6291456000, which is above
            // 4294967295. So 4294967295 is added once and the estimate drops to 1996488705, which
            // ends the loop. A 1 MiB file gives 20 MiB and keeps the trailer value unchanged.
            while (expectedUncompressedLength > (1024L * 1024L * 1024L * 4L - 1)) {
                uncompressedLength += (1024L * 1024L * 1024L * 4L - 1);
                expectedUncompressedLength -= (1024L * 1024L * 1024L * 4L - 1);
            }
            len = uncompressedLength;
        } finally {
            if (fsdis != null)
                fsdis.close();
        }
        return len;
    }

    public AbstractExternalMedia getMedia() {
        return media;
    }

    /**
     * The gzip and zip handlers keep their own media field, so it is forwarded here. A handler
     * created after this call would not receive it.
     */
    public void setMedia(AbstractExternalMedia media) {

        this.media = media;
        if (fileHandler instanceof GZipExternalFileHandler) {
            ((GZipExternalFileHandler) fileHandler).setMedia(media);
        } else if (fileHandler instanceof ZipExternalFileHandler) {
            ((ZipExternalFileHandler) fileHandler).setMedia(media);
        }
        if (isKeepCompareInfo())
            updateCompareInfo();
    }
}
