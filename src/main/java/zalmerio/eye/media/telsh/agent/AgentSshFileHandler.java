/*
 * Reads a remote file through a ZalmeRioAgentClient one window of bytes at a time, keeping the
 * current window bounds, file length and path in fields inherited from SshFileHandler. The
 * navigation methods work out a start and a byte count from the stored window and call
 * getFileData, which sends the request and then overwrites windowStart, windowEnd and length with
 * the values the agent reports. open stores the path, asks the agent for a file key when online,
 * and reads the first window. Every later data request carries that key, and close releases it.
 * createProxyHandler can hand out a ProxyAgentSshFileHandler that shares this instance and its
 * client.
 */
package zalmerio.eye.media.telsh.agent;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.media.telsh.SshFileHandler;
import zalmerio.eye.media.telsh.SshFileHandlerResult;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.agent.command.data.ZalmeRioAgentFileDataRequest;
import zalmerio.eye.media.telsh.agent.command.data.ZalmeRioAgentFileDataResponse;
import zalmerio.eye.media.telsh.agent.command.data.ZalmeRioAgentOpenFileRequest;
import zalmerio.eye.media.telsh.agent.command.data.ZalmeRioAgentOpenFileResponse;

public class AgentSshFileHandler extends SshFileHandler{
	protected Logger log = Logger.getLogger(getClass());
	
	protected ZalmeRioAgentClient agentClient = null;
	/**
	 * Window size in bytes. The constructor and setBytesCount turn -1 into 100000, so after
	 * construction it is never -1.
	 */
	protected int bytesCount = -1;
	/**
	 * Key returned by the agent's openFile and sent with each data request. It is null until a
	 * file is opened and again after close.
	 */
	protected String fileKey = null;
	
	/**
	 * When true, a response whose length is -1 is rejected with an IOException instead of being
	 * used as the file length.
	 */
	protected boolean validateLength = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("media.ssh.agent.validateLength", true);

	public AgentSshFileHandler(ZalmeRioAgentClient agentClient, boolean isOnline, int bytesCount) {
		this.agentClient = agentClient;
		this.isOnline = isOnline;
		// -1 selects the default window of 100000 bytes.
		if(bytesCount == -1){
			bytesCount = 100000;
		}
		this.bytesCount = bytesCount;
	}
	

	protected void writeDebugMessage(String message) {
		if(log.isDebugEnabled()){
			log.debug("(zalmerio agent info is " + agentClient.getInfo() + ") " + message);
		}
	}
	protected void writeErrorMessage(String message, Throwable e) {
		log.error("(zalmerio agent info is " + agentClient.getInfo() + ") " + message, e);
	}
	
	/**
	 * Returns the result of connect. A null client gives false, and any exception from connect is
	 * logged and also gives false.
	 */
	public boolean initSession(TelShManager media) throws IOException{
		if(agentClient != null){
			try{
				return agentClient.connect();
			}catch (Exception e){
				log.error("Failed to connect agent client " + agentClient.getInfo() , e);
				return false;
			}
		}
		return false;
	}
	
	protected SshFileHandlerResult getFileData(long startPos, long bytesCount) throws IOException{
		return getFileData(startPos, (int)bytesCount);
	}

	
	protected SshFileHandlerResult getFileData(long startPos, int bytesCount) throws IOException{
		return getFileData(startPos, -1, bytesCount);
	}
	
	/**
	 * Returns null without contacting the agent when there is no client or the path is empty. On
	 * success it replaces the window and length state, so later forward, backward and
	 * current-window calls start from the positions the agent reported rather than the ones
	 * requested.
	 */
	protected SshFileHandlerResult getFileData(long startPos, long endPos, int bytesCount) throws IOException{
		SshFileHandlerResult result = null;
		if(agentClient != null && filePath != null && filePath.length() > 0){
		
			ZalmeRioAgentFileDataRequest request = new ZalmeRioAgentFileDataRequest();
			request.setFile(filePath);
			request.setStartPos(startPos);
			request.setEndPos(endPos);
			request.setBytesCount(bytesCount);
			request.setFileKey(fileKey);
			
			try {
				ZalmeRioAgentFileDataResponse response = agentClient.getFileData(request);
				if(response.getError() != null && response.getError().length() > 0){
					throw new IOException(response.getError());
				}
				if(validateLength && response.getLength() == -1){
					throw new IOException("File length is -1 for agent " + agentClient.getInfo());
				}
				// The agent's positions replace the requested ones. For example, goToEnd sends -1
				// and Long.MAX_VALUE, and the real bounds are learned only here.
				windowStart = response.getStartPos();
				windowEnd = response.getEndPos();
				length = response.getLength();
				result = new SshFileHandlerResult(response.getData());
				result.setStartPosition(windowStart);
				result.setEndPosition(windowEnd);
				result.setNotConsistent(false);
				result.setMiddlePosition(result.getEndPosition());
				
				// This check only logs. A window of 100..200 that arrives with 90 bytes is still
				// returned to the caller.
				if(windowStart >= 0 && windowEnd > 0 && (windowEnd - windowStart != result.getLength() || windowEnd > length)){
					log.error("Illegal getFile Data - (windowStart=" + windowStart + ", windowEnd=" + windowEnd + ", bytesLength" + result.getLength() + " , length=" + length + ") (" + filePath + " , " + startPos + "," + bytesCount + ") for agent " + agentClient.getInfo());
				}
			}catch (Exception e){
				// Failures, including the IOExceptions thrown above, are logged with their stack
				// and rethrown as a new IOException that carries only the message.
				log.error("Failed to getFile Data (" + filePath + " , " + startPos + "," + bytesCount + ") for agent " + agentClient.getInfo() , e);
				throw new IOException(e.getMessage());
			}	
		}
		return result;
	}



	public boolean canBeUsed() {
		return agentClient != null && agentClient.getComm() != null && agentClient.getComm().canBeUsed(); 
	}

	
	

	/**
	 * Returns null at the start of the file. With windowStart 150000 and bytesCount 100000 it
	 * reads 100000 bytes from 50000. With windowStart 30000 the start clamps to 0 and it reads
	 * 30000 bytes.
	 */
	public SshFileHandlerResult backwardOneWindow() throws IOException {
		if(windowStart == 0){
			return null;
		}
		long start = windowStart - bytesCount;
		if(start < 0){
			start = 0;
		}
		return getFileData(start, windowStart - start);
	}


	
	/**
	 * Returns null once the window reaches the file length. With length 250000, windowEnd 200000
	 * and bytesCount 100000, the end 300000 clamps to 250000, so it reads 50000 bytes from 200000.
	 */
	public SshFileHandlerResult forwardOneWindow() throws IOException {
		if(windowEnd >= length){
			return null;
		}else{
			long end = windowEnd + bytesCount;
			if(end > length){
				end = length;
			}
			return getFileData(windowEnd, end - windowEnd);
		}
	}



	public SshFileHandlerResult getCurrentWindow() throws IOException {
		// A window of 0..0 means nothing has been read yet.
		if(windowStart == 0 && windowEnd == 0){
			return null;
		}
		return getFileData(windowStart, windowEnd - windowStart);
	}


	
	public long getInnerGzipLength(File file) {
		return 0;
	}

	
	public SshFileHandlerResult goToBeginning() throws IOException {
		return getFileData(0, bytesCount);
	}

	
	public SshFileHandlerResult goToEnd() throws IOException {
		// Passes -1 as the start and Long.MAX_VALUE as the end, leaving the choice of window to
		// the agent. The actual bounds come back through getFileData.
		return getFileData(-1, Long.MAX_VALUE, bytesCount);
	}
	
	/**
	 * Does nothing without a client or path. A null response leaves any earlier fileKey in place,
	 * while an exception is logged and rethrown as an IOException.
	 */
	protected void openFile() throws IOException{
		if(agentClient != null && filePath != null && filePath.length() > 0){
			ZalmeRioAgentOpenFileRequest request = new ZalmeRioAgentOpenFileRequest(filePath, isFastForward());
			try {
				ZalmeRioAgentOpenFileResponse response = agentClient.openFile(request);
				if(response != null){
					fileKey = response.getFileKey();
				}
				
			} catch (Exception e) {
				log.error("Failed to " + request, e);
				throw new IOException(e.getMessage());
			}
		}
	}
	
	/**
	 * When online, this always asks for a new key, even if one is already held. reOpen asks only
	 * when no key is held.
	 */
	public SshFileHandlerResult open(String path, boolean calculateLineNumbers) throws IOException {
		this.filePath = path;
		isOpened = true;
		if(isOnline){
			openFile();
		}
		return goToBeginning();
	}
	
	public SshFileHandlerResult reOpen(String path, boolean calculateLineNumbers) throws IOException {
		this.filePath = path;
		isOpened = true;
		if(fileKey == null && isOnline){
			openFile();
		}
		return goToBeginning();
	}
	


	/**
	 * A count of -1 means one window, shifted back so it does not run past the end. With length
	 * 250000 and startPos 200000, the start becomes 150000. With length 40000 the start would be
	 * -60000, so it reads all 40000 bytes from 0. An IOException is logged and gives null.
	 */
	public SshFileHandlerResult read(long startPos, int count) {
		try{
			boolean notConsistent = false;
			if(count == -1){
				count = bytesCount;
				if(startPos + count > length){
					startPos = length - count;
					if(startPos  < 0){
						startPos = 0;
						count = (int)length;
					}
				}
			}
			
			SshFileHandlerResult result = getFileData(startPos, count);
			result.setNotConsistent(notConsistent);
			return result;
		}catch (IOException e){
			writeErrorMessage("failed to read " + filePath + " , " + startPos + " , " + count, e);
			return null;
		}
	}

	public ZalmeRioAgentClient getAgentClient() {
		return agentClient;
	}


	public void setAgentClient(ZalmeRioAgentClient agentClient) {
		this.agentClient = agentClient;
	}
	
	

	public void setBytesCount(int bytesCount) {
		// -1 resets the size to the default of 100000, as in the constructor.
		if(bytesCount == -1){
			bytesCount = 100000;
		}
		this.bytesCount = bytesCount;
	}
	
	
	/**
	 * A proxy needs the configuration switch (off by default), proxyAllowed and a connected
	 * client; otherwise this returns null. The proxy receives this handler's current bytesCount,
	 * which its close later restores.
	 */
	public SshFileHandler createProxyHandler(){
		boolean allowCreateProxyHandler = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("media.ssh.agent.allowCreateProxyHandler", false);
		if(allowCreateProxyHandler && proxyAllowed){
			if(agentClient != null && agentClient.isConnected()){
				return new ProxyAgentSshFileHandler(agentClient, true, bytesCount, this);
			}
		}
		return null;
	}
	
	
	public void close() throws IOException{
		close(false);
	}
	
	
	/**
	 * Releases the agent-side file key and clears it even when closeFile fails, since that failure
	 * is swallowed. The client connection is closed only when closeAgent is true.
	 */
	public void close(boolean closeAgent) throws IOException{
		if(agentClient != null){
			if(fileKey != null){
				try{
					agentClient.closeFile(fileKey);
				}catch (Exception e){

				}
				fileKey = null;
			}
			
			
			if(closeAgent){
				agentClient.close();
			}
		}
		if(isOpened){
			isOpened = false;
			filePath = null;
		}
	}
	
	/**
	 * Closes the agent connection too. Errors are logged, not thrown.
	 */
	public void dispose(){
		dispose(true);
	}
	
	public void dispose(boolean closeAgent){
		try {
			close(closeAgent);
		} catch (Exception e) {
			log.error("An error occured while closing the agent ssh handler " + (agentClient == null ? "" : agentClient.getInfo()) , e);
		}
	}

}
