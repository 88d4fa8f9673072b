/*
 * Sends file requests to an agent through a ZalmeRioAgentCommunication and turns the replies into
 * response objects. Each file operation is synchronized on the client, records the time of
 * activity, reconnects if the link is down, sends one message and waits for one reply; error
 * replies become exceptions. connect starts a KeepAliveThread that closes the link after
 * keepAliveTimeout ms without activity, and the next request reconnects through checkForConnected.
 * getFileData also throttles itself, using the measured round trip and processDelay to set a
 * minimum gap before the next send.
 */
package zalmerio.eye.media.telsh.agent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.config.Configuration;
import zalmerio.eye.media.telsh.agent.comm.ZalmeRioAgentCommunication;
import zalmerio.eye.media.telsh.agent.command.data.ZalmeRioAgentFileDataRequest;
import zalmerio.eye.media.telsh.agent.command.data.ZalmeRioAgentFileDataResponse;
import zalmerio.eye.media.telsh.agent.command.data.ZalmeRioAgentOpenFileRequest;
import zalmerio.eye.media.telsh.agent.command.data.ZalmeRioAgentOpenFileResponse;
import zalmerio.eye.messaging.tcp.ZalmeRioTcpMessageExecuter;

public class ZalmeRioAgentClient {

	/**
	 * Read from configuration as a percentage and divided by 100 in the constructor, so 50 becomes
	 * 0.5. A value of 0 or less turns off round-trip throttling.
	 */
	protected double processDelay = -1;
	/**
	 * Lower bound in ms for the gap between data requests; a value of 0 or less disables it.
	 */
	protected long minProcessDelay = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("media.ssh.agent.minProcessDelay", -1);
	protected boolean useSSHTextFormat = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("media.ssh.agent.textFormat", false);
	protected ZalmeRioAgentCommunication comm = null;
	/**
	 * Time of the last operation, read by the keep-alive thread; -1 means nothing has happened
	 * yet.
	 */
	protected long lastActiveTimeStamp = -1;
	protected KeepAliveThread keepAliveThread = null;
	/**
	 * Idle limit of 60000 ms, checked every 10000 ms, so an idle link closes between about 60 and
	 * 70 seconds after the last call.
	 */
	protected long keepAliveTimeout = 60000;
	protected long keepAliveTimeoutCheck = 10000;

	protected long lastSendingTime = -1;
	/**
	 * Minimum gap in ms before the next data request; it applies only when above 0.
	 */
	protected long minTime = -1;
	/**
	 * When the connection itself compresses, TCP data requests do not ask for gzip payloads.
	 */
	protected boolean isConnectionCompress = false;
	
	public ZalmeRioAgentClient(){
		processDelay = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("media.ssh.agent.processDelay", -1);
		if(processDelay > 0) {
			processDelay /= 100;
		}
	}
	

	public ZalmeRioAgentCommunication getComm() {
		return comm;
	}

	public void setComm(ZalmeRioAgentCommunication comm) {
		this.comm = comm;
	}
	
	protected void updateLastActive(){
		lastActiveTimeStamp = System.currentTimeMillis();
	}
	
	
	/**
	 * If comm connects, any running keep-alive thread is stopped and replaced, so only one watches
	 * the link. Returns false when there is no comm or the link is still down.
	 */
	public synchronized boolean connect() throws Exception{
		updateLastActive();
		if(comm != null){
			comm.connect();
			if(comm.isConnected()){
				if(keepAliveThread != null && !keepAliveThread.isStopped){
					keepAliveThread.isStopped = true;
					keepAliveThread.interrupt();
				}
				keepAliveThread = new KeepAliveThread();
				keepAliveThread.start();
				return true;
			}
		}
		return false;
	}
	
	public boolean isConnected(){
		return comm != null && comm.isConnected();
	}
	
	/**
	 * Stops the watcher and closes the link. A later connect, or any request through
	 * checkForConnected, opens it again.
	 */
	public synchronized void close(){
		updateLastActive();
		if(keepAliveThread != null){
			keepAliveThread.isStopped = true;
			keepAliveThread.interrupt();
			keepAliveThread = null;
		}
		closeCommuncation();
	}
	
	protected synchronized void closeCommuncation(){
		if(comm != null){
			comm.close();
		}
	}
	
	/**
	 * Expects comm to be non-null; every caller checks this first.
	 */
	protected void checkForConnected() throws Exception{
		if(!comm.isConnected()){
			connect();
		}
	}
	
	
	
	/**
	 * Throws when there is no comm or no file name, when no reply arrives, or when the reply is an
	 * error. A reply without data returns a response with no positions or data set.
	 */
	public synchronized ZalmeRioAgentFileDataResponse getFileData(ZalmeRioAgentFileDataRequest request) throws Exception{
		updateLastActive();
		ZalmeRioAgentFileDataResponse result = new ZalmeRioAgentFileDataResponse();
		if(comm != null){
			if(request.getFile() != null && request.getFile().length() != 0){
				
				checkForConnected();
				
				ZalmeRioMessageExecuter exe = comm.createZalmeRioMessageExecuter(); 
				
				ZalmeRioMessage msgOut = new ZalmeRioMessage();
				msgOut.setHandlerKey("getFileData");
				msgOut.setProperty("file", request.getFile());
				if(request.getFileKey() != null){
					msgOut.setProperty("fileKey", request.getFileKey());
				}
				msgOut.setProperty("startPos", String.valueOf(request.getStartPos()));
				msgOut.setProperty("endPos", String.valueOf(request.getEndPos()));
				msgOut.setProperty("bytesCount", String.valueOf(request.getBytesCount()));
				
				boolean isText = useSSHTextFormat;
				boolean isCompress = false;
				// TCP executers always get binary data and request gzip unless the connection
				// already compresses.
				if(exe instanceof ZalmeRioTcpMessageExecuter){
					isText = false;
					isCompress = !isConnectionCompress;
				}
				msgOut.setProperty("text", String.valueOf(isText));
				msgOut.setProperty("compress", String.valueOf(isCompress));
				
				// Example: with minTime 300 and the last send 100 ms ago, the thread sleeps 200 ms
				// before sending.
				long now = System.currentTimeMillis();
				
				//throttle requests so that the agent is not queried more often than minTime allows
				if(minTime > 0 && lastSendingTime > 0){
					if(now - lastSendingTime < minTime){
						Thread.sleep(minTime - (now - lastSendingTime));
					}
				}
				// Read again after any sleep so the round trip measured below excludes the wait.
				now = System.currentTimeMillis();
				
				exe.sendMessage(msgOut);
				ZalmeRioMessage msgIn = exe.receiveMessage();
				
				lastSendingTime = System.currentTimeMillis(); 
				// The gap is round trip / processDelay minus round trip. A 200 ms round trip with
				// processDelay 0.5 gives 400 - 200 = 200 ms, so the agent is busy about half the
				// time.
				if(processDelay > 0){
					minTime = lastSendingTime - now;
					minTime = (long)((double)minTime / processDelay) - minTime;
				}
				// The floor also applies when processDelay is off, since minTime then stays -1.
				if(minProcessDelay > 0 && minTime < minProcessDelay){
					minTime = minProcessDelay;
				}
				if(msgIn == null){
					throw new Exception("problem to receive msg");
				}else if(msgIn.containsError()){
					if(msgIn.getCause() != null){
						throw new Exception(msgIn.getError(), msgIn.getCause());
					}else{
						throw new Exception(msgIn.getError());
					}
				}else if(msgIn.getData() != null){
					try{
						// Missing values default to "-1". A parse failure is swallowed, and fields
						// not yet set keep the response object's values.
						result.setStartPos(Long.parseLong(msgIn.getPropertyStr("startPos", "-1")));
						result.setEndPos(Long.parseLong(msgIn.getPropertyStr("endPos", "-1")));
						result.setLength(Long.parseLong(msgIn.getPropertyStr("length", "-1")));
					}catch (Exception e){
						
					}
					
					if(msgIn.getData() instanceof String){
						String data = (String)msgIn.getData();
						// Encoded first with the platform default charset. If the byte count
						// differs from endPos - startPos, UTF-8 is tried. If that also differs, a
						// short array is padded with zero bytes to the expected size: for a range
						// 0..10 giving 8 and 9 bytes, the result is 10 bytes ending in two zeros.
						// A longer array is kept as is.
						byte[] bytes = data.getBytes();
						if(result.getStartPos() >= 0 && result.getEndPos() > result.getStartPos() &&
							bytes.length != result.getEndPos() - result.getStartPos()){
							byte[] tmpBytes = data.getBytes("UTF-8");
							if(tmpBytes.length == result.getEndPos() - result.getStartPos()){
								bytes = tmpBytes;
							}else{
								int diff = (int)(result.getEndPos() - result.getStartPos());
								if(bytes.length < diff){
									tmpBytes = new byte[diff];
									System.arraycopy(bytes, 0, tmpBytes, 0, bytes.length);
									bytes = tmpBytes;
								}
							}
						}
						result.setData(bytes);
					}else if(msgIn.getData() instanceof byte[]){
						byte[] data = (byte[])msgIn.getData();
						// gzip is undone only when this request asked for compression; the whole
						// payload is read in 1024-byte chunks.
						if(data != null){
							ByteArrayInputStream instream = new ByteArrayInputStream(data);
							InputStream in = isCompress ? new GZIPInputStream(instream) : instream;
		
							byte[] bytes = new byte[1024];
							int len = -1;
							ByteArrayOutputStream outstream = new ByteArrayOutputStream();
							while((len = in.read(bytes)) != -1){
								outstream.write(bytes, 0, len);
							}
							in.close();
							data = outstream.toByteArray();
						}
						result.setData(data);
					}
				}
			}else{
				throw new Exception("No file was supplied");
			}
		}else{
			throw new Exception("no communication was supplied");
		}
		return result;
	}
	
	
	/**
	 * The key is built locally from the path's hashCode and the current time, and sent to the
	 * agent with the path. It is returned only if the agent replies without error.
	 */
	public synchronized ZalmeRioAgentOpenFileResponse openFile(ZalmeRioAgentOpenFileRequest request) throws Exception{
		updateLastActive();
		ZalmeRioAgentOpenFileResponse result = new ZalmeRioAgentOpenFileResponse();
		if(comm != null){
			if(request.getFile() != null && request.getFile().length() != 0){
				
				//generate key
				String key = "file:" + request.getFile().hashCode() + "_" + System.currentTimeMillis();
				result.setFileKey(key);
				
				checkForConnected();
				
				ZalmeRioMessageExecuter exe = comm.createZalmeRioMessageExecuter(); 
				
				ZalmeRioMessage msgOut = new ZalmeRioMessage();
				msgOut.setHandlerKey("openFile");
				msgOut.setProperty("fileKey", key); 
				msgOut.setProperty("file", request.getFile());
				msgOut.setProperty("stayOpen", String.valueOf(request.isStayOpen()));
				
				exe.sendMessage(msgOut);
				ZalmeRioMessage msgIn = exe.receiveMessage();
				
				if(msgIn == null){
					throw new Exception("problem to receive msg for " + request);
				}else if(msgIn.containsError()){
					if(msgIn.getCause() != null){
						throw new Exception(msgIn.getError(), msgIn.getCause());
					}else{
						throw new Exception(msgIn.getError());
					}
				}
			}else{
				throw new Exception("No file was supplied");
			}
		}else{
			throw new Exception("no communication was supplied");
		}
		return result;
	}
	
	
	
	/**
	 * Sends closeFile for the key. A null or empty key throws before anything is sent.
	 */
	public synchronized void closeFile(String fileKey) throws Exception{
		updateLastActive();
		if(comm != null){
			if(fileKey != null && fileKey.length() != 0){
				checkForConnected();
				
				ZalmeRioMessageExecuter exe = comm.createZalmeRioMessageExecuter(); 
				
				ZalmeRioMessage msgOut = new ZalmeRioMessage();
				msgOut.setHandlerKey("closeFile");
				msgOut.setProperty("fileKey", fileKey);
			
				exe.sendMessage(msgOut);
				ZalmeRioMessage msgIn = exe.receiveMessage();
				
				if(msgIn == null){
					throw new Exception("problem to receive msg for close file " + fileKey);
				}else if(msgIn.containsError()){
					if(msgIn.getCause() != null){
						throw new Exception(msgIn.getError(), msgIn.getCause());
					}else{
						throw new Exception(msgIn.getError());
					}
				}
	
			}else{
				throw new Exception("No file was supplied");
			}
		}else{
			throw new Exception("no communication was supplied");
		}
	}
	
	/**
	 * Empty string when there is no comm.
	 */
	public String getInfo(){
		return comm == null ? "" : comm.getAgentInfo();
	}

	public long getKeepAliveTimeout() {
		return keepAliveTimeout;
	}


	public void setKeepAliveTimeout(long keepAliveTimeout) {
		this.keepAliveTimeout = keepAliveTimeout;
	}


	public long getKeepAliveTimeoutCheck() {
		return keepAliveTimeoutCheck;
	}


	public void setKeepAliveTimeoutCheck(long keepAliveTimeoutCheck) {
		this.keepAliveTimeoutCheck = keepAliveTimeoutCheck;
	}
	
	
	//closes the communication once the client has been idle longer than keepAliveTimeout
	class KeepAliveThread extends Thread{
		
		protected boolean isStopped = false;
		
		public KeepAliveThread(){
			
		}
		
		/**
		 * Idle time counts as 0 until the first activity. Once it exceeds keepAliveTimeout the
		 * link is closed and the loop ends. Interruption or any exception also ends it quietly,
		 * and isStopped is then set so connect sees the thread as finished.
		 */
		public void run(){
			
			try{
				long diff = 0;
				while(!isStopped) {
					
					diff = lastActiveTimeStamp == -1 ? 0 : System.currentTimeMillis() - lastActiveTimeStamp;
					if(diff > keepAliveTimeout){
						closeCommuncation();
						break;
					}
					sleep(keepAliveTimeoutCheck);
				}
			}catch (InterruptedException e){
				
			}catch (Exception e2){
				
			}
			isStopped = true;
		}
		
	}


	public boolean isConnectionCompress() {
		return isConnectionCompress;
	}


	public void setConnectionCompress(boolean isConnectionCompress) {
		this.isConnectionCompress = isConnectionCompress;
	}

}
