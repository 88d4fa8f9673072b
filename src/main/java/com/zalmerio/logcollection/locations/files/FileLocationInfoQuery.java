package com.zalmerio.logcollection.locations.files;

/**
 * Values that the sub patterns of a FileLocationInfo read to build a file name: the time for date
 * patterns, the file name and directory, and the sequence id. The flags tell the packet writers
 * whether to move to the next sequence, to force a rotation, or not to reuse the previous file.
 */
public class FileLocationInfoQuery {

    protected long time;
    protected String fileName;
    protected String dirPath;
    protected int seq = -1;
    protected boolean increaseSeq;
    protected boolean forceRotation;
    protected boolean unusePreviousFile;

    public FileLocationInfoQuery() {
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDirPath() {
        return dirPath;
    }

    public void setDirPath(String dirPath) {
        this.dirPath = dirPath;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public boolean isIncreaseSeq() {
        return increaseSeq;
    }

    public void setIncreaseSeq(boolean increaseSeq) {
        this.increaseSeq = increaseSeq;
    }

    public boolean isForceRotation() {
        return forceRotation;
    }

    public void setForceRotation(boolean forceRotation) {
        this.forceRotation = forceRotation;
    }

    public boolean isUnusePreviousFile() {
        return unusePreviousFile;
    }

    public void setUnusePreviousFile(boolean unusePreviousFile) {
        this.unusePreviousFile = unusePreviousFile;
    }
}
