/*
 * Wraps another AgentSshFileHandler and forwards almost every call to it, so callers see the
 * wrapped handler's window, length, path, status and client. open and reOpen first switch the
 * wrapped handler online with the default window size. close switches it offline again, restores
 * the window size copied at creation, and closes only the file. The no-argument dispose keeps the
 * shared agent connection open. A proxy reports proxying as not allowed and creates no further
 * proxies.
 */
package zalmerio.eye.media.telsh.agent;

import java.io.File;
import java.io.IOException;

import zalmerio.eye.common.DataStatus;
import zalmerio.eye.media.telsh.SshFileHandler;
import zalmerio.eye.media.telsh.SshFileHandlerResult;
import zalmerio.eye.media.telsh.TelShManager;

public class ProxyAgentSshFileHandler extends AgentSshFileHandler {

	/**
	 * Wrapped handler that holds all file state and the agent client read or changed through this
	 * proxy.
	 */
	protected AgentSshFileHandler handler;
	
	public ProxyAgentSshFileHandler(ZalmeRioAgentClient agentClient, boolean isOnline, int bytesCount, AgentSshFileHandler handler) {
		super(agentClient, isOnline, bytesCount);
		this.handler = handler;
	}


	/**
	 * Does not connect, since createProxyHandler builds a proxy only over a connected client. It
	 * closes any file the wrapped handler has open and always returns true.
	 */
	public boolean initSession(TelShManager media) throws IOException{
		if(handler.isOpened()){
			handler.close(); //close file (but not agent !!!)
		}
		return true;
	}
	
	/**
	 * bytesCount here is the size the wrapped handler had when the proxy was created, so this
	 * undoes the default size that open set. Going offline also means a later open on the wrapped
	 * handler skips requesting a file key.
	 */
	public void close() throws IOException{
		handler.setOnline(false);
		handler.setBytesCount(bytesCount);
		handler.close(); //close file but not agent !!!
	}
	
	
	public void dispose(){
		handler.dispose(false);
		//agent belongs to handler, so it is not closed here
		
	}



	public void dispose(boolean closeAgent) {
		handler.dispose(closeAgent);
	}


	

	public long getWindowStart() {
		return handler.getWindowStart();
	}


	public long getWindowEnd() {
		return handler.getWindowEnd();
	}


	public void setLength(long length) {
		handler.setLength(length);
	}


	public long getLength() {
		return handler.getLength();
	}


	public void clearInput(boolean emptyQueue) {
		handler.clearInput(emptyQueue);
	}


	public boolean isOpened() {
		return handler.isOpened();
	}


	public void setOpened(boolean isOpened) {
		handler.setOpened(isOpened);
	}


	public void clearStatus() {
		handler.clearStatus();
	}


	public DataStatus getStatus() {
		return handler.getStatus();
	}


	public void setStatus(DataStatus dataStatus) {
		handler.setStatus(dataStatus);
	}


	public void adjustResult(SshFileHandlerResult result, long startPos, int count) {
		handler.adjustResult(result, startPos, count);
	}


	public String getFilePath() {
		return handler.getFilePath();
	}


	public void setFilePath(String filePath) {
		handler.setFilePath(filePath);
	}


	public boolean isFastForward() {
		return handler.isFastForward();
	}


	public void setFastForward(boolean fastForward) {
		handler.setFastForward(fastForward);
	}


	/**
	 * Reports proxying as not allowed for a proxy; createProxyHandler below likewise returns null.
	 */
	public boolean isProxyAllowed() {
		return false;
	}


	
	public boolean canBeUsed() {
		return handler.canBeUsed();
	}

	
	public SshFileHandlerResult backwardOneWindow() throws IOException {
		return handler.backwardOneWindow();
	}

	
	public SshFileHandlerResult forwardOneWindow() throws IOException {
		return handler.forwardOneWindow();
	}



	public SshFileHandlerResult getCurrentWindow() throws IOException {
		return handler.getCurrentWindow();
	}


	
	public long getInnerGzipLength(File file) {
		return handler.getInnerGzipLength(file);
	}

	
	public SshFileHandlerResult goToBeginning() throws IOException {
		return handler.goToBeginning();
	}

	
	public SshFileHandlerResult goToEnd() throws IOException {
		return handler.goToEnd();
	}
	
	/**
	 * Going online makes the wrapped handler request a file key. Size -1 gives it the default
	 * window of 100000 bytes.
	 */
	public SshFileHandlerResult open(String path, boolean calculateLineNumbers) throws IOException {
		handler.setOnline(true);
		handler.setBytesCount(-1);
		return handler.open(path, calculateLineNumbers);
	}
	
	/**
	 * Same switches as open, but the wrapped reOpen requests a key only if it holds none.
	 */
	public SshFileHandlerResult reOpen(String path, boolean calculateLineNumbers) throws IOException {
		handler.setOnline(true);
		handler.setBytesCount(-1);
		return handler.reOpen(path, calculateLineNumbers);
	}



	public SshFileHandlerResult read(long startPos, int count) {
		return handler.read(startPos, count);
	}


	public ZalmeRioAgentClient getAgentClient() {
		return handler.getAgentClient();
	}


	public void setAgentClient(ZalmeRioAgentClient agentClient) {
		handler.setAgentClient(agentClient);
	}
	
	public SshFileHandler createProxyHandler(){
		return null;
	}

}
