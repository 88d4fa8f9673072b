/*
 * Receives UDP datagrams on a socket and hands each one, with its sender address and length, to
 * the event handler held in the server config. run() binds the socket, starts a
 * DataPacketsInserter thread, then loops: it receives each datagram into a fresh or reused buffer
 * and pushes it onto dpQueue. The inserter thread pops packets, swaps in one shared InetAddress
 * per sender and calls createEvent. initialize(config) must come first, because run, shutdown and
 * createEvent all read the config. Both loops share the shutdown flag, which shutdown() sets
 * before closing the socket and interrupting the inserter.
 */
package zalmerio.netflow.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.productivity.java.syslog4j.SyslogRuntimeException;
import org.productivity.java.syslog4j.util.SyslogUtility;

import zalmerio.config.Configuration;
import zalmerio.eye.util.BlockingQueue;

public class ZalmerioNetFlowServer {

	/**
	 * When true, run() logs each payload as text at error level, and the inserter logs a timing
	 * line if handleEventInDebug is also true.
	 */
	protected boolean debug = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
			"listeners.netflow.debug", false);

	protected boolean handleEventInDebug = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
			"listeners.netflow.handleEventInDebug", true);

	/**
	 * Bounds dpQueue and, when buffers are reused, sizes the buffer ring at udpQueueSize+2.
	 */
	protected int udpQueueSize = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsInt("listeners.netflow.udpQueueSize", 20000);
	
	/**
	 * Zero or a negative value keeps the operating system's default receive buffer.
	 */
	protected int udpReceiveBufferSize = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsInt("listeners.netflow.udpReceiveBufferSize", 20*1024*1024);

	protected boolean udpReuseDataBytes = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("listeners.netflow.udpReuseDataBytes", false);

	/**
	 * Static, so it is read once when the class loads; a datagram longer than this is cut to this
	 * many bytes by DatagramPacket.
	 */
	protected static final int NETFLOW_MAX_BUFFER_SIZE = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsInt("listeners.netflow.udpMaxBufferSize", 4096);

	protected DatagramSocket ds = null;

	/**
	 * Field initializers run in declaration order, so udpQueueSize is already loaded when this
	 * queue is built.
	 */
	protected BlockingQueue dpQueue = new BlockingQueue(udpQueueSize);

	protected DataPacketsInserter dpInserter = null;

	protected static final Logger log = Logger.getLogger(ZalmerioNetFlowServer.class);

	/**
	 * Written by run() and shutdown(), read by both the receive loop and the inserter loop.
	 */
	private boolean shutdown = false;

	private ZalmerioNetFlowServerConfig zalmerioNetFlowServerConfig;

	public void initialize() throws SyslogRuntimeException {
	}

	/**
	 * Only stores the config; the socket is not opened until run().
	 */
	public void initialize(ZalmerioNetFlowServerConfig netflowServerConfig) {
		String host = netflowServerConfig.getHost();
		int port = netflowServerConfig.getPort();
		this.zalmerioNetFlowServerConfig = netflowServerConfig;
	}

	/**
	 * Sets the flag first so both loops stop at their next check, waits the configured
	 * shutdownWait if it is positive, then closes the socket, which makes a blocked receive throw
	 * and lets run() return.
	 */
	public void shutdown() {
		shutdown = true;
		if (zalmerioNetFlowServerConfig.getShutdownWait() > 0) {
			SyslogUtility.sleep(zalmerioNetFlowServerConfig.getShutdownWait());
		}
		
		if (ds != null && !ds.isClosed()) {
			ds.close();
		}
		
		if (dpInserter != null) {
			dpInserter.interrupt();
			dpInserter = null;
		}
	}

	/**
	 * With a host, binds to that resolved address and port; with a null host, binds the port on
	 * all local addresses.
	 */
	protected DatagramSocket createDatagramSocket() throws SocketException, UnknownHostException {
		DatagramSocket datagramSocket = null;
		
		if (this.zalmerioNetFlowServerConfig.getHost() != null) {
			InetAddress inetAddress = InetAddress.getByName(this.zalmerioNetFlowServerConfig.getHost());
			datagramSocket = new DatagramSocket(new InetSocketAddress(inetAddress, this.zalmerioNetFlowServerConfig.getPort()));
		} else {
			datagramSocket = new DatagramSocket(this.zalmerioNetFlowServerConfig.getPort());
		}
		
		if (udpReceiveBufferSize > 0) {
			datagramSocket.setReceiveBufferSize(udpReceiveBufferSize);
		}
		
		return datagramSocket;
	}

	/**
	 * Blocks the caller until shutdown; if the socket cannot be created it logs and returns before
	 * the inserter thread exists.
	 */
	public void run() {

		try {
			this.ds = createDatagramSocket();
			this.shutdown = false;
		} catch (SocketException se) {
			log.error("Could not create DatagramSocket", se);
			return;
		} catch (UnknownHostException e) {
			log.error("Could not resolve host for DatagramSocket", e);
			return;
		}

		dpInserter = new DataPacketsInserter();
		dpInserter.start();

		byte[] receiveData = new byte[NETFLOW_MAX_BUFFER_SIZE];
		byte[][] receiveDataArr = null;
		
		// With the default size of 20000 the ring holds 20002 buffers, so packet n reuses a slot
		// only 20002 packets later and a packet still queued keeps its bytes while the queue holds
		// fewer entries than that.
		if (udpReuseDataBytes) {
			receiveDataArr = new byte[udpQueueSize+2][NETFLOW_MAX_BUFFER_SIZE];
		}

		int n = 0;
		while (!this.shutdown) {
			// advance through the reusable buffer ring so queued packets keep their own data
			n++;

			DatagramPacket dp = null;

			try {
				byte[] data = null;
				if (udpReuseDataBytes) {
					data = receiveDataArr[n % receiveDataArr.length];
				} else {
					data = new byte[NETFLOW_MAX_BUFFER_SIZE];
				}

				dp = new DatagramPacket(data, data.length);
				// Blocks until a datagram arrives; after shutdown closes the socket this throws
				// SocketException, caught below.
				this.ds.receive(dp);

				if (debug) {
					if (receiveData != null) {
						// Decodes the payload with the platform default charset, up to the
						// received length only.
						String msg = new String(data, 0, dp.getLength());
						if (msg != null)
							log.error(msg);
					}
				}

				this.dpQueue.push(dp);

			} catch (java.net.SocketException se) {
				// Receive errors are swallowed and the loop tries again until the shutdown flag is
				// set.
				int i = se.getMessage() == null ? -1 : se.getMessage().toLowerCase().indexOf("socket closed");
			} catch (java.io.IOException e) {
			}
		}
	}

	/**
	 * Pairs payload bytes with the sender address, storing the given array reference as is.
	 */
	protected static class PacketWrapper {
		byte[] data;
		InetAddress address;

		public PacketWrapper(byte[] data, InetAddress address) {
			this.data = data;
			this.address = address;
		}
	}

	/**
	 * Consumer side of dpQueue, so the event handler runs on this thread rather than the receiving
	 * one.
	 */
	protected class DataPacketsInserter extends Thread {
		protected long lastErrorLogging = -1;

		@Override
		public void run() {
			// Keyed by the dotted address string, so every packet from one sender is passed the
			// same InetAddress instance; the first packet's address is stored.
			HashMap<String, InetAddress> addresses = new HashMap<String, InetAddress>();
			while (!shutdown) {
				try {
					DatagramPacket dp = (DatagramPacket) dpQueue.pop();
					if (dp != null) {
						InetAddress address = dp.getAddress();

						String hostAddress = address.getHostAddress();
						if (hostAddress != null) {
							InetAddress currAddress = addresses.get(hostAddress);
							if (currAddress != null) {
								address = currAddress;
							} else {
								addresses.put(hostAddress, address);
							}
						}

						// getData returns the whole buffer, so the received length must travel
						// with it; bytes past it are stale or zero.
						byte[] bytes = dp.getData();

						createEvent(bytes, dp.getLength(), address);

						if (handleEventInDebug) {
							long start = -1l;
							if (debug && handleEventInDebug) {
								start = System.currentTimeMillis();
							}

							if (debug && handleEventInDebug) {
								long end = System.currentTimeMillis();
								log.error("Time to handle syslog event: " + (end - start) + " ms");
							}
						}
					}
				} catch (Throwable e) {
					log.error("Failed to get UDP packet", e);

					// The failure is already logged above; this only refreshes lastErrorLogging
					// when more than 10 seconds have passed since it was last set.
					if ((lastErrorLogging != -1) && ((System.currentTimeMillis() - lastErrorLogging) <= 10000)) {
						continue;
					} else {
						lastErrorLogging = System.currentTimeMillis();
					}
				}
			}
		}

	}
	
	public ZalmerioNetFlowServerConfig getConfig(){
		return this.zalmerioNetFlowServerConfig;
	}

	/**
	 * Requires the config to hold an event handler; the call runs on the inserter thread.
	 */
	public void createEvent(byte[] bytes, int length, InetAddress address) {
		zalmerioNetFlowServerConfig.getZalmerioNetFlowServerEventHandler().handleEvent(bytes, length, address);	
	}

}
