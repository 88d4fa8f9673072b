/*
 * Receives syslog datagrams over UDP on one thread and turns them into syslog events on a second
 * thread, with the two linked by a bounded blocking queue. run() opens the socket, starts a
 * DataPacketsInserter, then loops: it receives each packet into a buffer and pushes it onto
 * dpQueue. The inserter pops packets, reuses one InetAddress per sender, and builds and dispatches
 * events. Both loops watch the inherited shutdown flag, and shutdown() closes the socket to
 * release the receive loop. Every tuning value is read from Configuration when the object is
 * built.
 */
package zalmerio.syslog.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.productivity.java.syslog4j.SyslogRuntimeException;
import org.productivity.java.syslog4j.server.SyslogServerEventIF;
import org.productivity.java.syslog4j.server.impl.AbstractSyslogServer;
import org.productivity.java.syslog4j.util.SyslogUtility;

import zalmerio.config.Configuration;
import zalmerio.eye.util.BlockingQueue;

public class ZalmerioUDPNetSyslogServer extends AbstractSyslogServer {
	
	/**
	 * When true, each payload and each event's handling time are logged at error level.
	 */
	protected boolean debug = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsBoolean(
					"listeners.syslog.debug", false);
	
	/**
	 * When false, the inserter still builds events but does not pass them to handleEvent.
	 */
	protected boolean handleEventInDebug = Configuration.getInstance()
	.getPropertiesManager().getPropertyAsBoolean(
			"listeners.syslog.handleEventInDebug", true);

	protected int udpQueueSize = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsInt(
					"listeners.syslog.udpQueueSize", 20000);
	
	/**
	 * Applied to the socket only when positive.
	 */
	protected int udpReceiveBufferSize = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsInt(
					"listeners.syslog.udpReceiveBufferSize", 20 * 1024 * 1024); // size
																				// in
																				// bytes

	protected boolean udpReuseDataBytes = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsBoolean(
					"listeners.syslog.udpReuseDataBytes", false);

	/**
	 * Bytes per datagram buffer; the receive call drops any part of a longer datagram that does
	 * not fit.
	 */
	protected int UDP_BUFFER_SIZE = Configuration.getInstance()
			.getPropertiesManager().getPropertyAsInt(
					"listeners.syslog.udpBufferSize", 4 * 1024);

	protected DatagramSocket ds = null;

	/**
	 * Built during field initialisation, so it must stay declared after udpQueueSize or it would
	 * get capacity 0.
	 */
	protected BlockingQueue dpQueue = new BlockingQueue(udpQueueSize);

	protected DataPacketsInserter dpInserter = null;

	protected static final Logger log = Logger.getLogger(ZalmerioUDPNetSyslogServer.class);

	public ZalmerioUDPNetSyslogServer() {
	}

	public void initialize() throws SyslogRuntimeException {
	}

	/**
	 * The socket is closed after the optional wait, so a blocked receive fails with a "socket
	 * closed" error that run() does not report.
	 */
	public void shutdown() {
		super.shutdown();
		if (syslogServerConfig.getShutdownWait() > 0) {
			SyslogUtility.sleep(syslogServerConfig.getShutdownWait());
		}
		if (ds != null && !ds.isClosed()) {
			ds.close();
		}
		if (dpInserter != null) {
			dpInserter.interrupt();
			dpInserter = null;
		}
	}

	protected DatagramSocket createDatagramSocket()
			throws SocketException, UnknownHostException {
		DatagramSocket datagramSocket = null;
		// With no host set, the socket binds the port on every local address.
		if (syslogServerConfig.getHost() != null) {
			InetAddress inetAddress = InetAddress
					.getByName(syslogServerConfig.getHost());
			datagramSocket = new DatagramSocket(syslogServerConfig.getPort(),
					inetAddress);
		} else {
			datagramSocket = new DatagramSocket(syslogServerConfig.getPort());
		}
		if (udpReceiveBufferSize > 0) {
			datagramSocket.setReceiveBufferSize(udpReceiveBufferSize);
		}
		return datagramSocket;
	}

	public void run() {
		try {
			ds = createDatagramSocket();
			// The flag is cleared only once the socket exists; on a socket or host failure run()
			// returns without starting the inserter.
			shutdown = false;
		} catch (SocketException se) {
			log.error("Failed to create UDP syslog socket", se);
			return;
		} catch (UnknownHostException uhe) {
			log.error("Failed to resolve UDP syslog host", uhe);
			return;
		}

		dpInserter = new DataPacketsInserter();
		dpInserter.start();
		byte[] receiveData = new byte[UDP_BUFFER_SIZE];

		byte[][] receiveDataArr = null;
		if (udpReuseDataBytes) {
			// Pool holds two more buffers than the queue capacity, so a full queue, the packet
			// being processed and the packet being received never share a buffer; e.g. queue
			// size 20000 gives 20002 buffers of UDP_BUFFER_SIZE bytes each.
			receiveDataArr = new byte[udpQueueSize + 2][UDP_BUFFER_SIZE];
		}
		// Listeners are initialised before the first packet is received.
		handleInitialize(this);
		int n = 0;
		while (!shutdown) {
			DatagramPacket dp = null;
			try {
				byte[] data = null;
				if (udpReuseDataBytes) {
					// n wraps around the pool; with 20002 buffers, index 20001 is followed by 0.
					data = receiveDataArr[n % receiveDataArr.length];
					// rotate through the pooled buffers so queued packets are not overwritten
					n = (n + 1) % receiveDataArr.length;
				} else {
					// A fresh array lets each queued packet keep its own bytes.
					data = new byte[UDP_BUFFER_SIZE];
				}
				dp = new DatagramPacket(data, data.length);
				ds.receive(dp);
				if (debug && receiveData != null) {
					String msg = new String(data, 0, dp.getLength());
					if (msg != null) {
						log.error(msg);
					}
				}

				dpQueue.push(dp);
			} catch (SocketException se) {
				// A null message gives -1, so that failure is reported like any other.
				int i = se.getMessage() == null ? -1 : se.getMessage()
						.toLowerCase().indexOf("socket closed");
				if (i == -1) {
					handleException(null, this, dp != null ? dp
							.getSocketAddress() : null, se);
				}
			} catch (IOException ioe) {
				handleException(null, this, dp != null ? dp.getSocketAddress()
						: null, ioe);
			}
		}
		handleDestroy(this);
	}

	protected class DataPacketsInserter extends Thread {
		protected long lastErrorLogging = -1;

		public void run() {
			// Keyed by textual address, so repeated packets from one sender share a single
			// InetAddress object.
			HashMap<String, InetAddress> addresses = new HashMap<String, InetAddress>();
			while (!shutdown) {
				try {
					DatagramPacket dp = (DatagramPacket) dpQueue.pop();

					InetAddress address = dp.getAddress();
					String hostAddress = address.getHostAddress();
					if (hostAddress != null) {
						InetAddress currAddress = addresses.get(hostAddress);
						if (currAddress != null) {
							// memory optimization to reuse same InetAddress
							// objects
							address = currAddress;
						} else {
							addresses.put(hostAddress, address);
						}
					}
					if (dp != null) {
						SyslogServerEventIF event = createEvent(
								getConfig(),
								dp.getData(),
								dp.getLength(), address);
						if(handleEventInDebug) {
							long start = -1;
							if (debug) {
								if(handleEventInDebug) {
									start = System.currentTimeMillis();
								}
							}
							// The raw packet is passed along with the parsed event.
							handleEvent(null,
									ZalmerioUDPNetSyslogServer.this, dp, event);
							if (debug) {
								if(handleEventInDebug) {
									long end = System.currentTimeMillis();
									log.error("Time to handle syslog event: "
											+ (end - start) + " ms");
								}
							}
						}
					}
				} catch (Throwable e) {
					// After a logged error, further errors within 10000 ms skip logging, while the
					// loop keeps popping packets.
					if (lastErrorLogging != -1
							&& System.currentTimeMillis() - lastErrorLogging <= 10000) {
						continue;
					}
					log.error("Failed to get UDP packet", e);
					lastErrorLogging = System.currentTimeMillis();
				}
			}
		}
	}

	/**
	 * Pairs a data buffer with the address it came from.
	 */
	protected static class PacketWrapper {
		byte[] data;
		InetAddress address;

		public PacketWrapper(byte[] data, InetAddress address) {
			this.data = data;
			this.address = address;
		}
	}
}
