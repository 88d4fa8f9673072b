package com.zalmerio.logcollection.locations.files;

import java.io.File;

/**
 * Answer of a location to a file lookup: the file to write to or read from. The file is null when
 * the location could not resolve one.
 */
public class FileLocationResponse {

    protected File file;

    public FileLocationResponse() {
    }

    public FileLocationResponse(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
