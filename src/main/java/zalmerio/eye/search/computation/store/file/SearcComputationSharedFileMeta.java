/*
 * Describes where a piece of repository data sits in a file: source, file name, start position and
 * length, with -1 meaning unset. Equality compares all four fields and treats null strings as
 * equal to each other. The time range and step keep the -1 defaults of SearcComputationSharedMeta.
 */
package zalmerio.eye.search.computation.store.file;

import java.io.Serializable;

import zalmerio.eye.search.computation.store.SearcComputationSharedMeta;

public class SearcComputationSharedFileMeta extends SearcComputationSharedMeta implements Serializable{
	private static final long serialVersionUID = 7380590379920931044L;
	protected String source=null;
	protected String fileName=null;
	protected long startPos=-1;
	protected int length=-1;
	public SearcComputationSharedFileMeta() {
		super();
	}
	public SearcComputationSharedFileMeta(String source) {
		super();
		this.source = source;
	}

	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}

	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public long getStartPos() {
		return startPos;
	}
	public void setStartPos(long startPos) {
		this.startPos = startPos;
	}
	public int getLength() {
		return length;
	}
	public void setLength(int length) {
		this.length = length;
	}
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof SearcComputationSharedFileMeta){
			SearcComputationSharedFileMeta meta=(SearcComputationSharedFileMeta)obj;
			// Two nulls match through ==. A null paired with a non-null fails, because the null
			// guard makes the && false and the negation returns false.
			if(!((source==meta.source) || (source!=null && meta.source!=null) && source.equals(meta.source))){
				return false;
			}
			if(!((fileName==meta.fileName) || (fileName!=null && meta.fileName!=null) && fileName.equals(meta.fileName))){
				return false;
			}
			// Positions and lengths compare exactly, so an unset -1 equals only another -1.
			if(startPos!=meta.startPos || length!=meta.length){
				return false;
			}
			return true;
		}
		return false;
	}
	@Override
	public String toString(){
		StringBuffer buffer=new StringBuffer();
		// Nulls print as empty text rather than "null".
		buffer.append("file meta: source=").append(source==null?"":source);
		buffer.append(", fileName=").append(fileName==null?"":fileName);
		buffer.append(", startPos=").append(startPos);
		buffer.append(", length=").append(length);
		return buffer.toString();
	}
	/**
	 * False for a single file entry; a multi meta returns true instead.
	 */
	public boolean isAppendedResults() {
		return false;
	}
	/**
	 * A plain file meta holds no in-memory data, so this is null.
	 */
	public Serializable getMemoryData(){
		return null;
	}
}
