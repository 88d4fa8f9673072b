/*
 * Packet writer metadata narrowed to file targets: it keeps the target only when it is a
 * FileLocationInfo and adds a file size that stays -1 until set.
 */
package com.zalmerio.logcollection.data.writers;

import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;

public class FileWriterMetaData extends PacketWriterMetaData {

	private static final long serialVersionUID = -2500551699799712616L;
	
	protected long fileSize = -1;
	
	public FileLocationInfo getFileLocationInfoTarget(){
		LocationInfo target = super.getTarget();
		if(target != null && target instanceof FileLocationInfo){
			return (FileLocationInfo)target;
		}
		return null;
	}

	/**
	 * Returns null when the stored target is not a FileLocationInfo.
	 */
	public LocationInfo getTarget() {
		return getFileLocationInfoTarget();
	}

	public void setFileLocationInfoTarget(FileLocationInfo target){
		this.target = target;
	}
	
	/**
	 * A target of any other type is ignored, so the previous target stays.
	 */
	public void setTarget(LocationInfo target) {
		if(target instanceof FileLocationInfo){
			setFileLocationInfoTarget((FileLocationInfo)target);
		}
	}	
	
	@Override
	public String toString() {
		// For example "target: <location>, size: 1024, checksum: <hex>", or "target: NA" when
		// there is no file target.
		return "target: " + (getFileLocationInfoTarget() != null ? getFileLocationInfoTarget().toString() + ", size: " + getFileSize() +
	", checksum: " + getCheckSum():"NA");
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
}
