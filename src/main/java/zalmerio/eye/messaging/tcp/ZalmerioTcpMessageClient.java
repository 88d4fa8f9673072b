/*
 * Exchanges serialized objects with a peer over a pair of streams. connect() raises
 * prepareConnecting, calls createStream() and then the superclass connect; the no-argument
 * createStream does nothing in this class, while the two-stream variant starts InputThread and
 * opens the output stream. InputThread deserializes incoming objects through ObjectStreamFilter
 * and pushes each ZalmeRioMessage onto inputQueue. readObject pops from that shared queue with a
 * timeout, and writeObject writes and flushes straight to the output stream. initilizeProperties
 * creates the queue, so readObject returns null until it has run.
 */
package zalmerio.eye.messaging.tcp;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.common.messaging.util.ObjectStreamFilter;
import zalmerio.eye.util.BlockingQueue;

public class ZalmerioTcpMessageClient extends ZalmeRioClientCommunication {
	protected Logger log = Logger.getLogger(getClass());
	protected boolean isConnected = false;
	/**
	 * Milliseconds; defaults to 30000 and can be replaced by the "responseTimeout" property.
	 */
	protected long responseTimeOut = 30000;
	protected long checkMessageTime = 500;
	protected boolean prepareConnecting = false;
	protected Socket socket = null;
	protected ObjectInputStream in = null;
	protected ObjectOutputStream out = null;
	protected BlockingQueue inputQueue = null;
	protected InputThread inputThread = null;

	public ZalmerioTcpMessageClient() {

	}

	public ZalmerioTcpMessageClient(Properties prop) {
		setProperties(prop);
	}

	@Override
	public void initilizeProperties() {
		super.initilizeProperties();
		inputQueue = new BlockingQueue();
		String timeoutStr = prop.getProperty("responseTimeout");
		if (timeoutStr != null && timeoutStr.length() > 0) {
			// A value that does not parse is ignored and keeps the previous timeout.
			try {
				responseTimeOut = Long.parseLong(timeoutStr);
			} catch (Exception e) {
			}
		}
		inputQueue.setBlockOnMax(false);
		inputQueue.setTimeoutWithoutBlock(1000);
		// readObject compares its elapsed wait against this value to tell a timeout from an empty
		// result.
		inputQueue.setMaxBlockPopTime(responseTimeOut);
	}

	@Override
	public void connect() throws Exception {
		try {
			// The flag is reset in finally even if stream creation fails, and isConnected is set
			// only after both steps succeed.
			prepareConnecting = true;
			createStream();
			super.connect();
		} finally {
			prepareConnecting = false;
		}
		isConnected = true;
	}

	protected void createStream() throws Exception {
	
	}
	protected void createStream(InputStream inStream,OutputStream outStream) throws Exception {
		if (inStream == null || outStream == null) {
			return;
		}
		// Building the ObjectInputStream inside the thread keeps the caller from blocking while it
		// waits for the peer's stream header.
		inputThread = new InputThread(inStream);
		inputThread.start();
		
		try {
			out = new ObjectOutputStream(outStream);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void close() {
		if (inputThread != null) {
			// The flag ends the read loop only after the current readObject returns, and closing
			// the socket below makes a blocked read throw.
			inputThread.isStopped = true;	
		}
		try {
			super.close();
		} catch (Exception e) {
		} finally {
			isConnected = false;
			if (inputQueue != null) {
				inputQueue.dispose();
			}
			if (inputThread != null) {
				inputThread.interrupt();
			}
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e) {
				}
			}
		}
		
	}

	public boolean isConnected() {
		// All three must hold: the flag, a socket, and that socket reporting connected.
		return isConnected && socket != null && socket.isConnected();
	}

	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	protected long getResponseTimeOut() {
		return responseTimeOut;
	}

	protected void setResponseTimeOut(long responseTimeOut) {
		this.responseTimeOut = responseTimeOut;
	}

	protected long getCheckMessageTime() {
		return checkMessageTime;
	}

	protected void setCheckMessageTime(long checkMessageTime) {
		this.checkMessageTime = checkMessageTime;
	}

	public boolean isPrepareConnecting() {
		return prepareConnecting;
	}

	public void setPrepareConnecting(boolean prepareConnecting) {
		this.prepareConnecting = prepareConnecting;
	}

	@Override
	public ZalmeRioMessageExecuter createZalmeRioMessageExecuter() {
		return new ZalmeRioTcpMessageExecuter(this);
	}

	class InputThread extends Thread {
		protected boolean isStopped = false;
		protected InputStream inStream = null;

		public InputThread(InputStream inStream) {
			this.inStream = inStream;
		}

		public void run() {
			long start = System.currentTimeMillis();

			try {
				in = new ObjectInputStream(inStream);
				in.setObjectInputFilter(ObjectStreamFilter.FILTER);
				Object obj;
				while (in != null && !isStopped) {
					obj = in.readObject();
					// Objects that are not ZalmeRioMessage are read and dropped.
					if (obj instanceof ZalmeRioMessage) {
						ZalmeRioMessage msg = (ZalmeRioMessage) obj;
						inputQueue.push(msg);
					}
				}
			} catch (Exception e) {
				// Any exception, including end of stream, ends the thread quietly, and finally
				// disposes the queue on every exit path.
				return;
			} finally {
				inputQueue.dispose();
			}
		}
	}

	public Object readObject() throws Exception {
		if (inputQueue == null) {
			return null;
		}
		long start = System.currentTimeMillis();
		Object result = inputQueue.pop();
		
		// an empty pop that took the whole blocking time is a timeout
		if (result == null && (inputQueue == null ||
				(inputQueue.isMaxBlockPopTimeEnable() && (inputQueue
						.getMaxBlockPopTime() > 0)))) {
			// For example, with a 30000 ms limit, a null after 30000 ms or more throws, while an
			// earlier null is returned as is.
			long diff = System.currentTimeMillis() - start;
			if (diff >= inputQueue.getMaxBlockPopTime()) {
				throw new Exception("zalmerio agent reacd timeout ("+inputQueue.getMaxBlockPopTime()+")");
			}
		}
		return result;
	}

	public void writeObject(Object obj) throws Exception {
		if (out != null && obj != null) {
			out.writeObject(obj);
			// Flushing sends each object at once; a null object or a missing stream is skipped
			// silently.
			out.flush();
		}
	}
}
