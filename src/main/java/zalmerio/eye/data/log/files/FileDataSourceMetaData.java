/*
 * Describes a file data source by name, length, modification time and an array of byte blocks, and
 * decides whether two such descriptions match. compareTo treats equal name, time and length as a
 * match; otherwise, when lengths agree, it compares block contents, so a file with a new name or
 * time can still match. isValid and clone both depend on the block array.
 */
package zalmerio.eye.data.log.files;

import java.util.Arrays;
import java.util.Date;

import zalmerio.eye.data.inputs.io.BlockInfo;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.meta.DataSourceMetaData;

public class FileDataSourceMetaData extends DataSourceMetaData {
	private static final long serialVersionUID = -8721307448661244522L;

	public static int BLOCK_SIZE = 500;

	private String fileName;
	private long length;
	private long lastModified;
	private BlockInfo[] blocks;
	protected String fileType;
	/**
	 * Being transient, this is not serialized, so it is null after deserialization until set
	 * again.
	 */
	protected transient Date dateFromHeader;
	
	protected boolean compareDataSourceByFileNameOnly = false;

	public FileDataSourceMetaData() {
		super();
	}

	/**
	 * The file name also becomes the data source name; the blocks array is stored as given.
	 */
	public FileDataSourceMetaData(String fileName, BlockInfo[] blocks, long length, long lastModified) {
		super();
		setDsName(fileName);
		this.fileName = fileName;
		this.blocks = blocks;
		this.length = length;
		this.lastModified = lastModified;
	}

	@Override
	public int compareTo(Object o) {
		// Stays -1 for a null or foreign argument and for every path that finds no match.
		int result = -1;
		if (o != null && o instanceof FileDataSourceMetaData) {
			FileDataSourceMetaData fdsmd = (FileDataSourceMetaData) o;
			if (fdsmd.fileName.equals(this.fileName) 
					&& fdsmd.lastModified == this.lastModified
					&& fdsmd.length == this.length) {
				result = 0;
			} else {
				// Equal length with a differing name or time falls through to the block check;
				// e.g. two 1000-byte files with different names and identical bytes in each of 3
				// blocks yield 0.
				if (fdsmd.length != this.length) {
					result = -1;
				} else {
					if (this.blocks != null && fdsmd.blocks != null) {
						// Differing block counts decide the order; this is the only place 1 is
						// returned.
						if (this.blocks.length < fdsmd.blocks.length) {
							return -1;
						} else if (this.blocks.length > fdsmd.blocks.length) {
							return 1;
						} else{
							// Becomes 0 only after a block matches, so two empty block arrays
							// leave -1; the first mismatch stops with -1.
							int i = 0;
							for (i = 0; i < blocks.length; i++) {
								BlockInfo thisBlock = this.blocks[i];
								BlockInfo otherBlock = fdsmd.blocks[i];
								if (!Arrays.equals(thisBlock.getBytes(), otherBlock.getBytes())) { // found mismatch
									result = -1;
									break;
								}
								result = 0;
							}
						}
					}
				}
			}
		}
		return result;
	}

	@Override
	public boolean isValid() {
		// Valid only with at least one block and no null entry; e.g. {b0, null} gives false.
		if (this.blocks != null && this.blocks.length > 0) {
			boolean result = false;
			for (int i = 0; i < blocks.length; i++) {
				if (blocks[i] == null) {
					result = false;
					break;
				} else {
					result = true;
				}
			}
			return result;
		} else {
			return false;
		}
	}

	@Override
	public Object clone() {
		FileDataSourceMetaData result = null;
		
		result = (FileDataSourceMetaData) super.clone();
		
		if (this.blocks != null) {
			// The clone gets its own array and new BlockInfo objects built from each point and
			// bytes; null entries stay null.
			BlockInfo[] resultBlocks = new BlockInfo[this.blocks.length];
			for (int i = 0; i < this.blocks.length; i++) {
				if (this.blocks[i] != null) {
					resultBlocks[i] = new BlockInfo(this.blocks[i].getPoint(), this.blocks[i].getBytes());
				}
			}
			result.blocks = resultBlocks;
		}
		
		return result;
	}

	@Override
	public void updateFromDataRef(DataReference ref) {
		// A file reference's pointer becomes the new length, which getSize and compareTo then use.
		if (ref instanceof FileDataReference) {
			this.setLength(((FileDataReference) ref).getPointer());
		}
	}

	public String getMetaDataFileName() {
		return fileName;
	}

	public int compareToDataSource(DataSource ds) {
		// always reported as a mismatch
		return -1;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public BlockInfo[] getBlocks() {
		return blocks;
	}

	public void setBlocks(BlockInfo[] blocks) {
		this.blocks = blocks;
	}

	@Override
	public String toString() {
		return "file name:" + fileName + "; modified:" + lastModified + "; length:" + length;
	}

	@Override
	public long getSize() {
		return getLength();
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public Date getDateFromHeader() {
		return dateFromHeader;
	}

	public void setDateFromHeader(Date dateFromHeader) {
		this.dateFromHeader = dateFromHeader;
	}

	public boolean isCompareDataSourceByFileNameOnly() {
		return compareDataSourceByFileNameOnly;
	}

	public void setCompareDataSourceByFileNameOnly(boolean compareDataSourceByFileNameOnly) {
		this.compareDataSourceByFileNameOnly = compareDataSourceByFileNameOnly;
	}
}
