/*
 * Extends WriterInfo with one FileLocationInfoQuery field, set and read through its accessors.
 */
package com.zalmerio.logcollection.data.writers;

import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;

public class FileWriterInfo extends WriterInfo {
	
	protected FileLocationInfoQuery fileLocInfoQuery;

	public FileLocationInfoQuery getFileLocInfoQuery() {
		return fileLocInfoQuery;
	}

	public void setFileLocInfoQuery(FileLocationInfoQuery fileLocInfoQuery) {
		this.fileLocInfoQuery = fileLocInfoQuery;
	}	
}
