/*
 * Reads a file stored in HDFS, plain or gzip-compressed, through the fs and media set on the
 * reader, on behalf of the byte reader it extends. setFile0 picks a plain or gzip FileHandler, and
 * those handlers keep one stream open for sequential reads. The other methods open a short-lived
 * stream per call and close it in finally. updateBlocksInfo captures head and tail bytes as a
 * fingerprint, and checkEquals later re-reads the same offsets to judge whether the file is still
 * the one seen before. fs must be set before any read, and media must be set before setFs if setFs
 * is to capture compare info, since updateCompareInfo does nothing while media is null.
 */
package zalmerio.eye.data.inputs.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.dfs.hdfs.HDFSMedia;
import zalmerio.eye.media.dfs.hdfs.ZalmerioHdfsDataInputStream;
import zalmerio.eye.media.dfs.hdfs.ZalmerioHdfsFileSystem;
import zalmerio.eye.util.ZalmerioI18nUtil;

public class LinearFileHdfsMediaReader extends LinearFileDynamicByteReader {
	protected transient HDFSMedia media;
	protected transient ZalmerioHdfsFileSystem fs;

	@Override
	protected void setFile0(File f, String type) {
		try {
			// With no explicit type, a name ending in .gz, in any letter case, selects the gzip
			// handler. The type "gzip" also computes the uncompressed length at once, and any
			// exception from that falls back to the plain handler.
			if (type == null) { 
				if(f.getName().toLowerCase().endsWith(".gz"))
					fileHandler = new GZipHdfsFileHandler();
				else
					fileHandler = new HdfsFileHandler();
			} else if(type.equals("gzip")) {
				fileHandler = new GZipHdfsFileHandler();
				fileHandler.length();
			} else
				fileHandler = new HdfsFileHandler();
		} catch(Exception e) {
			fileHandler = new HdfsFileHandler();
		}
	}
	
	@Override
	protected void updateCompareInfo() {
		if(media != null)
			super.updateCompareInfo();
	}
	

	protected void closeHdfsFile(ZalmerioHdfsDataInputStream fsdis) {
		if(fsdis != null)
		try { fsdis.close(); } catch(Exception e) { }
	}

	@Override
	public void updateBlocksInfo() {
		ZalmerioHdfsDataInputStream fsdis = null;
		try {
			String filePath = file.getPath();
			fsdis = fs.open(filePath);
			XFileInfo fileStatus = fs.getFileStatus(filePath);

			long len = fileStatus.getSize();
			// Files longer than two blocks keep only the first and last blockSize bytes: with
			// blockSize 4096 and length 10000, blocks are stored at 0 and 5904. Shorter files are
			// held whole in one block, so the int cast stays within 2 * blockSize.
			if(len > blockSize * 2) {
				blocks = new BlockInfo[2];
				byte[] bytes = new byte[blockSize];

				fsdis.read(bytes);
				blocks[0] = new BlockInfo(0, bytes);

				// read last block
				long p = len - blockSize;
				fsdis.seek(p);

				bytes = new byte[blockSize];
				fsdis.read(bytes);
				blocks[1] = new BlockInfo(p, bytes);
			} else {
				blocks = new BlockInfo[1];
				byte[] bytes = new byte[(int) len];

				fsdis.read(bytes);
				blocks[0] = new BlockInfo(0, bytes);
			}

			// The BOM count comes from the file's first bytes, which blocks[0] holds in both
			// branches.
			bomChars = ZalmerioI18nUtil.getBomBytesCount(blocks[0].bytes);

			if(enc != null&&enc.equals("UTF-16LE"))
				isUTF16LE = true;

		} catch (Exception e) {
			log.error("Failed to update block info", e);
		} finally {
			closeHdfsFile(fsdis);
		}

	}
	
	@Override
	public boolean checkEquals(File f) {
		long currentLength;
		try {
			currentLength = fs.getFileStatus(f.getPath()).getSize();
		} catch (Exception ex) {
			log.error("Failed to check equals file " + f, ex);
			return false;
		}
		// A file shorter than at the last check counts as a different file, while growth alone
		// still allows a match.
		if (lastLength > currentLength) {
			return false;
		}

		if (!isKeepCompareInfo()) {
			return true;
		}

		boolean result = true;
		ZalmerioHdfsDataInputStream fsdis = null;
		try {
			String filePath = f.getPath();
			fsdis = fs.open(filePath);

			XFileInfo fileStatus = fs.getFileStatus(filePath);
			long len = fileStatus.getSize();

			for (int i = 0; result && i < blocks.length; i++) {
				// A stored block that no longer fits within the current length fails the match,
				// and the loop stops at the first mismatch.
				if (len - blocks[i].point >= blocks[i].bytes.length) {
					fsdis.seek(blocks[i].point);
					byte[] bytes = new byte[blocks[i].bytes.length];
					fsdis.read(bytes);
					result = Arrays.equals(blocks[i].bytes, bytes);
				} else {
					result = false;
				}
			}
		} catch (Exception ex) {
			log.error("Failed to check equals file " + f, ex);
			result = false;

		} finally {
			closeHdfsFile(fsdis);
		}

		return result;
	}
	@Override
	public BlockInfo[] getBlocks(long start, long end, int metaDataBlockSize) {
		// When both arguments are -1, the cached blocks from updateBlocksInfo are returned without
		// touching HDFS; a single -1 stands for the file start or the file end.
		if (start == -1 && end == -1) {
			return blocks;
		}

		ZalmerioHdfsDataInputStream fsdis = null;
		BlockInfo[] result = null;

		try {
			String filePath = file.getPath();
			fsdis = fs.open(filePath);
			XFileInfo fileStatus = fs.getFileStatus(filePath);

			long len = fileStatus.getSize();
			

			if(start == -1) start = 0;
			if(end == -1) end = len;

			// Compares the range length against two blocks; the first block is stored at the
			// point it was read from.
			if (end - start > metaDataBlockSize * 2) {
				// With start 100, end 1000 and metaDataBlockSize 256, the range of 900 exceeds
				// 512, so 256-byte blocks are read at 100 and at 744.
				result = new BlockInfo[2];
				byte[] bytes = new byte[metaDataBlockSize];

				fsdis.seek(start);
				fsdis.read(bytes);
				result[0] = new BlockInfo(start, bytes);

				// read last block
				long p = end - metaDataBlockSize;
				fsdis.seek(p);

				bytes = new byte[metaDataBlockSize];
				fsdis.read(bytes);
				result[1] = new BlockInfo(p, bytes);
			} else {
				result = new BlockInfo[1];
				// The single-block branch reads from start and sizes the buffer by the range
				// length.
				byte[] bytes = new byte[(int) (end - start)];

				fsdis.seek(start);
				fsdis.read(bytes);
				result[0] = new BlockInfo(start, bytes);
			}

			// The BOM count is replaced with one taken from the first block of the requested
			// range, which is the file start only when start is 0.
			bomChars = ZalmerioI18nUtil.getBomBytesCount(result[0].bytes);

		} catch (Exception e) {
			log.error("Failed to read block info", e);
		} finally {
			closeHdfsFile(fsdis);
		}
		return result;
	}
	
	class HdfsFileHandler extends FileHandler {
		ZalmerioHdfsDataInputStream fsdis = null;
		
		@Override
		public void close() throws IOException {
			// stayOpen keeps the stream alive across close calls; once the stream is closed, fsdis
			// is nulled so that open creates a fresh one.
			if(fsdis != null && !stayOpen) {
				fsdis.close();
				fsdis = null;
			}
		}
		@Override
		public void open() throws IOException {
			if(fsdis == null) {
				fsdis = fs.open(file.getPath());
			}
		}
		@Override
		public void read(byte[] bytes, int off, int len) throws IOException {
			int bytesRead = 0;
			// Partial reads are repeated until len bytes are filled or the stream reports nothing
			// left; a first read that returns the full len skips the loop body.
			while((bytesRead = fsdis.read(bytes, off, len)) < len) {
				// stop when nothing was read or the end of the stream was reached
				if(bytesRead <= 0) break;
				off += bytesRead;
				len -= bytesRead;
			}
		}

		@Override
		public void seek(long pos) throws IOException {
			fsdis.seek(pos);
		}

	}
	class GZipHdfsFileHandler extends GZipFileHandler {
		@Override
		public void open() throws IOException {
			if(is == null) {
				isStreamError = false;
				try {
					is = new BufferedInputStream(new GZIPInputStream(fs.open(file.getPath())));
				} catch (IOException e) {
					isStreamError = true;
					LinearFileDynamicByteReader.log.error(
							"Failed to open gzip file " + (file==null?"N/A":file.getAbsolutePath()), e); 
					throw e;
				}
			}			
		}
		@Override
		public long getSize() throws Exception {
			return length();
		}
		/**
		 * get gzip file length using cached method is it was read
		 */
		@Override
		public long length() throws IOException {
			// A non-negative len is a cached result, so the trailer lookup and any full
			// decompression run at most once per handler.
			if(len >= 0)
				return len;
			
			// an empty file has zero length
			XFileInfo fileStatus = fs.getFileStatus(file.getPath());
			if(fileStatus != null && fileStatus.getSize() == 0) {
				len = 0;
			}

			// check the length from the last 4 bytes of the gzip
			try {
				len = readHdfsGzipLength(file);
			} catch(Exception e) {
				LinearFileDynamicByteReader.log.error("Failed to read gzip length", e);
			}
			
			// When the trailer gave no usable length, the length is found by decompressing to the
			// end and counting the skipped bytes.
			if(len < 0) {
				BufferedInputStream isTmp = new BufferedInputStream(
						new GZIPInputStream(new FileInputStream(file)));
				len = isTmp.skip(Long.MAX_VALUE);
				isTmp.close();
			}
			return len;
		}

		@Override
		public void updateByDataViewMode() {
			// The stream is closed unless the data view mode equals 4, in which case it stays
			// open.
			if(getDataViewMode() != 4) {
				try {
					close();
				} catch(IOException e) {
					LinearFileDynamicByteReader.log.error("Failed to close reader", e);
				}
			}
		}
	}

	protected String  getAbsoluteFilePath() {
		return file==null?"N/A":file.getAbsolutePath();
	}
	/** Reads gzip stream file length */
	protected final long readHdfsGzipLength(File file) throws IOException {
		byte[] tmp = new byte[4];
		ZalmerioHdfsDataInputStream fsdis = null;
		long len = 0;
		
		try {
			String filePath = file.getPath();
			fsdis = fs.open(filePath);
			long fLen = fs.getFileStatus(filePath).getSize();
			// the uncompressed size is stored in the last 4 bytes
			if (fLen < 4) {
				return 0;
			} else {
				fsdis.seek(fLen - 4);
				fsdis.read(tmp);
				long uncompressedLength = read4(tmp, 0);

				long compressedLength = fLen;
				// The loop adds MAX_UNCOMPRESSED_SIZE to the trailer value once for each multiple
				// of it that a 20-to-1 estimate from fLen exceeds. For example, an estimate of 2.5
				// times MAX_UNCOMPRESSED_SIZE passes the test twice and adds it twice.
				long expectedUncompressedLength = compressedLength * 20;

				while (expectedUncompressedLength > MAX_UNCOMPRESSED_SIZE) {
					uncompressedLength += MAX_UNCOMPRESSED_SIZE;
					expectedUncompressedLength -= MAX_UNCOMPRESSED_SIZE;
				}
				len = uncompressedLength;
			}
		} finally { 
			if(fsdis != null) fsdis.close();
		}
		return len;
	}

	@Override
	public byte[] read(long pos, int len, boolean deflate) {
		byte[] bytes = null;
		// if it was gzip file we must handle it and read only in one way
		if (deflate && fileHandler instanceof GZipHdfsFileHandler) {
			GZipFileHandler fh = null;
			try {
				fh = new GZipHdfsFileHandler();
				fh.open();
				fh.seek(pos);
				bytes = new byte[len];
				fh.read(bytes, 0, len);
			} catch (Exception e) {
				log.error("Failed to read gzip file", e);
			} finally {
				if(fh != null) try { fh.close0(); } catch (IOException e) { log.error("Failed to close gzip file", e); }
			}
		} else {
			ZalmerioHdfsDataInputStream fsdis = null;
			try {
				// Reads with deflate off, and any read on a plain file, take raw bytes straight
				// from HDFS at pos.
				fsdis = fs.open(file.getPath());
				fsdis.seek(pos);
				bytes = new byte[len];
				fsdis.read(bytes);
			} catch (Exception e) {
				log.error("Failed to read file", e);
			} finally {
				closeHdfsFile(fsdis);
			}
		}
		return bytes;
	}
	
	public HDFSMedia getMedia() {
		return media;
	}
	public void setMedia(HDFSMedia media) {
		this.media = media;
	}

	public ZalmerioHdfsFileSystem getFs() {
		return fs;
	}
	public void setFs(ZalmerioHdfsFileSystem fs) {
		this.fs = fs;
		// Compare info is refreshed as soon as a file system is available, which only takes effect
		// if media was set first.
		if(isKeepCompareInfo())
			updateCompareInfo();
	}
}
