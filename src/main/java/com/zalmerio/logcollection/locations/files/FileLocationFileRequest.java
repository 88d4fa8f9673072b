/*
 * Carries the parent directory and file name that a file location resolves into a target file;
 * ExternalMediaLocationInfo.getFile reads both through getParent and getFileName. The writer
 * status is set only by the three-argument constructor or by setStatus, and is null otherwise.
 * chId and caId are set only through their setters, and isGzipMode starts as false.
 */
package com.zalmerio.logcollection.locations.files;

import com.zalmerio.logcollection.data.writers.PacketWriterStatus;

public class FileLocationFileRequest {

    protected String parent;
    protected String fileName;
    protected String chId;
    protected String caId;
    protected boolean isGzipMode;
    protected PacketWriterStatus status;
    
    public FileLocationFileRequest(String parent, String fileName) {
        this.parent = parent;
        this.fileName = fileName;
    }
    
    public FileLocationFileRequest(String parent, String fileName, PacketWriterStatus status) {
        this.parent = parent;
        this.fileName = fileName;
        this.status = status;
    }
    
    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getChId() {
        return chId;
    }

    public void setChId(String chId) {
        this.chId = chId;
    }

    public String getCaId() {
        return caId;
    }

    public void setCaId(String caId) {
        this.caId = caId;
    }

    public boolean isGzipMode() {
        return isGzipMode;
    }

    public void setGzipMode(boolean isGzipMode) {
        this.isGzipMode = isGzipMode;
    }
    
    public PacketWriterStatus getStatus() {
        return status;
    }

    public void setStatus(PacketWriterStatus status) {
        this.status = status;
    }
    
}
