package zalmerio.eye.data.util;

import java.io.Serializable;
import java.util.zip.ZipEntry;

/**
 * Serializable copy of the details of one zip entry, kept in ZalmeRioZipEntries so the entries of
 * an archive can be listed again without opening it. -1 marks a value the entry did not have.
 */
public class ZalmeRioZipEntry implements Serializable {

    private static final long serialVersionUID = -6217439186093518372L;

    protected String name;
    protected long   time           = -1;
    protected long   size           = -1;
    protected long   compressedSize = -1;
    protected long   crc            = -1;
    protected int    method         = -1;
    protected String comment;

    public ZalmeRioZipEntry(String name) {
	this.name = name;
    }

    public static ZalmeRioZipEntry createFromZipEntry(ZipEntry entry) {
	ZalmeRioZipEntry result = new ZalmeRioZipEntry(entry.getName());
	result.setTime(entry.getTime());
	result.setSize(entry.getSize());
	result.setCompressedSize(entry.getCompressedSize());
	result.setCrc(entry.getCrc());
	result.setMethod(entry.getMethod());
	result.setComment(entry.getComment());
	return result;
    }

    /**
     * Builds a ZipEntry with the stored details; values the original entry did not have are left
     * unset.
     */
    public ZipEntry createZipEntry() {
	ZipEntry entry = new ZipEntry(name);
	if (time != -1) {
	    entry.setTime(time);
	}
	if (size != -1) {
	    entry.setSize(size);
	}
	if (compressedSize != -1) {
	    entry.setCompressedSize(compressedSize);
	}
	if (crc != -1) {
	    entry.setCrc(crc);
	}
	if (method != -1) {
	    entry.setMethod(method);
	}
	if (comment != null) {
	    entry.setComment(comment);
	}
	return entry;
    }

    public String getName() {
	return name;
    }

    public void setName(String name) {
	this.name = name;
    }

    public long getTime() {
	return time;
    }

    public void setTime(long time) {
	this.time = time;
    }

    public long getSize() {
	return size;
    }

    public void setSize(long size) {
	this.size = size;
    }

    public long getCompressedSize() {
	return compressedSize;
    }

    public void setCompressedSize(long compressedSize) {
	this.compressedSize = compressedSize;
    }

    public long getCrc() {
	return crc;
    }

    public void setCrc(long crc) {
	this.crc = crc;
    }

    public int getMethod() {
	return method;
    }

    public void setMethod(int method) {
	this.method = method;
    }

    public String getComment() {
	return comment;
    }

    public void setComment(String comment) {
	this.comment = comment;
    }
}
