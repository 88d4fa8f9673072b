/*
 * Sends and receives one serialized message over HTTP to a remote endpoint built from the
 * communicator's settings. The constructor runs initCom, which turns the relative remoteApi into a
 * full URL; both transfer methods then add messageId and action query parameters to it.
 * sendMessage records the message id, copies the session id and posts the object through
 * sendDataObject. receiveMessage reuses that stored id, so it expects a prior send. Each stream
 * carries a count int, then at most one message followed by its attached files.
 */
package zalmerio.common.messaging.http;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.common.messaging.util.MessageFileUtil;
import zalmerio.common.messaging.util.ObjectStreamFilter;

/**
 * Message executer using http communication
 * 
 *
 */
public class ZalmeRioHttpMessageExecuter extends ZalmeRioMessageExecuter {
	
	/**
	 * Supplies the URL parts, session id, timeout and compression flag; the constructor reads it
	 * immediately, so it must not be null.
	 */
	protected ZalmeRioHttpClientCommunication httpComm = null;
	
	
	/**
	 * unique message id etc
	 */
	protected String messageId = null;	
	
	/**
	 * remote message interface jsp. Will be initilized according the given protocol, host, port and 
	 * cotnext
	 */
	protected String remoteApi = "message/messageApi.jsp";
	
	/**
	 * Replaced in initCom by the communicator's value; only the receive request sends it to the
	 * server, and only reading applies gzip, so sent data stays uncompressed.
	 */
	protected boolean compressTraffic = true;
	
	/**
	 * Creates new http message executer, using the given communicator
	 * @param comm
	 */
	public ZalmeRioHttpMessageExecuter(final ZalmeRioHttpClientCommunication comm){
		httpComm = comm;
		initCom();
	}
	
	/**
	 * Init the commnuication protocol
	 */
	public void initCom(){	
		String url = httpComm.getZalmerioUrl();
		if (url == null || url.length() == 0){
			remoteApi = httpComm.getProtocol()+"://"+httpComm.getHost()+":"+
			httpComm.getPort()+"/"+httpComm.getContext() +"/"+remoteApi;
		} else {
			if (! url.endsWith("/")) url += "/";
			remoteApi = url+remoteApi;
		}
		
		this.compressTraffic = httpComm.isCompressTraffic();
	}
		
	/**
	 * (non-Javadoc)
	 * @see zalmerio.common.messaging.MessageExecuter#sendMessage(zalmerio.common.messaging.ZalmeRioMessage)
	 */
	@Override
	public void sendMessage(ZalmeRioMessage msg) {
		// Stored so a later receiveMessage asks for the reply to this same id.
		messageId = msg.getMessageId();
		
		// set session id. this is a client so the session Id should indicate that this active 
		// client exists
		if (httpComm.getSessionId() != null) msg.setSessionId(httpComm.getSessionId());

		try {
			sendDataObject(msg);
		} catch (Exception e){	
			String err = "Failed to send message " + msg.getPropertiesList(); 
			writeException(err, e);
			// Failures are not rethrown; the caller finds the error on the message itself.
			msg.setError(err, e);
		}
	
	}

	/**
	 * (non-Javadoc)
	 * @see zalmerio.common.messaging.MessageExecuter#receiveMessage()
	 */
	@Override
	public ZalmeRioMessage receiveMessage() {

		ZalmeRioMessage message = null;
		String urls = remoteApi + "?messageId="+getMessageId()+"&action=receive" + "&compressTraffic="+compressTraffic;
		try
		{
			URL url = new URL(urls);
			URLConnection con = url.openConnection();
			
			// Zero or a negative value leaves the connection's default connect timeout.
			if (httpComm.getConnectionTimeout() > 0){
				con.setConnectTimeout(httpComm.getConnectionTimeout());
			}
			
			con.setRequestProperty("Content-Type", "application/octet-stream");
			
			InputStream is = null;
			is = con.getInputStream();
			
			ObjectInputStream objIn = null;
			
			if (compressTraffic){
				GZIPInputStream zis = new GZIPInputStream(is);
				objIn =	 new ObjectInputStream(zis);
			} else {
				objIn =	 new ObjectInputStream(is);				
			}
			// The shared filter is set before any object is read, so it governs every class
			// deserialized from the stream.
			objIn.setObjectInputFilter(ObjectStreamFilter.FILTER);
			
			// message count; only a single message is supported
			objIn.readInt();
			
			message = (ZalmeRioMessage)  objIn.readObject();
			
			// Files follow the message object and are read in the order writeFiles wrote them.
			MessageFileUtil.readFiles(objIn, message);
			
			objIn.close();
			

		} catch (Exception e) { 
			writeException("Fail to recieve msg from "+urls, e);
		} 
		// On any failure the caller gets a placeholder carrying an "error" property rather than
		// null.
		if (message == null){
			message = new ZalmeRioMessage();
			message.setProperty("error", "Unable to receive message");
		}
		return message;
	}
	
	
	
	protected void writeException(String message, Exception e){
		if (this.isWriteExceptions())
			e.printStackTrace();
	}
	
	
	public void sendDataObject(ZalmeRioMessage msg) throws Exception {
		URLConnection con = null;
		String urls = remoteApi + "?messageId="+getMessageId()+"&action=send";
		try	{			
			URL url = new URL(urls);
			con = url.openConnection();
			con.setUseCaches(false);
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/octet-stream");		

			if (httpComm.getConnectionTimeout() > 0){
				con.setConnectTimeout(httpComm.getConnectionTimeout());
			}
			
			ObjectOutputStream objOut = new ObjectOutputStream(con.getOutputStream());
			if (msg == null) {
				// A count of 0 means no message; otherwise a count of 1 precedes the object and
				// its files, the layout receiveMessage reads.
				objOut.writeInt(0);
			} else {
				objOut.writeInt(1);
				objOut.writeObject(msg);
				MessageFileUtil.writeFiles(objOut, msg);
			}
			objOut.flush();
			objOut.close();
			
			// Opening the response completes the request, and for HTTP an error status surfaces
			// here as an exception.
			con.getInputStream();
				
			return;

		} catch (Exception e) {
			writeException("Fail to send data to "+urls, e);
			// Rethrown so sendMessage can record the error on the message.
			throw e;
		}
	}


	public String getMessageId() {
		return messageId;
	}

	public boolean isWriteExceptions() {
		return writeExceptions;
	}

}
