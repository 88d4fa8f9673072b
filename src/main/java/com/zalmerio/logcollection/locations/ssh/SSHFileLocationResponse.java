/*
 * Holds the result of resolving an SSH file location. It extends the file-location response with
 * the remote connection, the remote path and file name, and five shell command templates.
 * SSHLocationInfo.getFile fills the templates only when its connection and directory checks leave
 * the status OK, so otherwise they stay null.
 */
package com.zalmerio.logcollection.locations.ssh;

import com.zalmerio.logcollection.locations.files.FileLocationResponse;

import zalmerio.eye.media.telsh.TelShManager;

public class SSHFileLocationResponse extends FileLocationResponse {

	protected TelShManager sshMedia;
	
	public TelShManager getSshMedia() {
		return sshMedia;
	}
	public void setSshMedia(TelShManager sshMedia) {
		this.sshMedia = sshMedia;
	}


	protected String sshFilePath;
	protected String sshFileName;
	/**
	 * Command templates with bracketed placeholders such as [PATH], [SOURCE_FILE], [TARGET_FILE]
	 * and [TEXT], copied as raw strings from the connection's properties or from defaults.
	 */
	protected String gzipCmd;
	protected String gunzipCmd;
	protected String gunzipToFileCmd;
	protected String echoCmd;
	protected String catCmd;
	
	public String getSshFilePath() {
		return sshFilePath;
	}
	
	public void setSshFilePath(String sshFilePath) {
		this.sshFilePath = sshFilePath;
	}

	public String getSshFileName() {
		return sshFileName;
	}

	public void setSshFileName(String sshFileName) {
		this.sshFileName = sshFileName;
	}
	public String getGzipCmd() {
		return gzipCmd;
	}

	public void setGzipCmd(String gzipCmd) {
		this.gzipCmd = gzipCmd;
	}
	
	public String getGunzipCmd() {
		return gunzipCmd;
	}

	public void setGunzipCmd(String gunzipCmd) {
		this.gunzipCmd = gunzipCmd;
	}

	public String getGunzipToFileCmd() {
		return gunzipToFileCmd;
	}

	public void setGunzipToFileCmd(String gunzipToFileCmd) {
		this.gunzipToFileCmd = gunzipToFileCmd;
	}

	public String getEchoCmd() {
		return echoCmd;
	}

	public void setEchoCmd(String echoCmd) {
		this.echoCmd = echoCmd;
	}

	public String getCatCmd() {
		return catCmd;
	}

	public void setCatCmd(String catCmd) {
		this.catCmd = catCmd;
	}
	
}
