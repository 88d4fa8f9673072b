/*
 * Carries agent messages over an SSH channel opened from a TelShManager by wrapping that channel
 * in a ZalmerioTcpSSHChannelMessageClient. setMedia must be called before connect, which opens the
 * channel and connects the client. createZalmeRioMessageExecuter and its console variant then take
 * executers from that client, and close shuts down both the client and the channel.
 */
package zalmerio.eye.media.telsh.agent.comm.forward;

import com.sshtools.ssh2.Ssh2Channel;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.Properties;

import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.agent.comm.console.ZalmeRioAgentConsoleCommunication;
import zalmerio.eye.messaging.tcp.ZalmerioTcpMessageClient;

/**
 * This communication class is used to forward ZalmeRio messages through the
 * established SSH connection.
 */
public class ZalmeRioAgentForwardCommunication extends
		ZalmeRioAgentConsoleCommunication {

	protected ZalmeRioMessageExecuter executer = null;

	protected ZalmerioTcpMessageClient client = null;

	protected BufferedReader reader = null;

	protected PrintWriter writer = null;

	protected TelShManager media = null;

	protected Ssh2Channel channel = null;

	/**
	 * Empty constructor
	 */
	public ZalmeRioAgentForwardCommunication() {

	}

	public ZalmeRioAgentForwardCommunication(Properties prop) {
		super(prop);

	}

	@Override
	public ZalmeRioMessageExecuter createZalmeRioMessageExecuter() {
		try {
			// Depends on connect having created the client. If connect has not run yet, or if
			// creation fails, the exception is printed and the previously cached executer is
			// returned, which may be null.
			executer = client.createZalmeRioMessageExecuter();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return executer;
	}

	@Override
	public boolean canBeUsed() {

		// Checks only that media is set and that the channel is open; the client's connected state
		// is not consulted.
		return (media != null && channel != null && !channel.isClosed());
	}

	@Override
	public void close() {
		// The parent's close runs only when a client exists, and its failures are swallowed so
		// that the client and the channel still get closed.
		if (client != null) {
			try {
				super.close();
			} catch (Exception e) {

			}

			client.close();
		}

		if (channel != null) {
			try {
				channel.close();
			} catch (Exception e) {

			}
		}
	}

	@Override
	public void connect() throws Exception {
		if (media != null) {
			//try to open channel and create communication client
			channel = media.openChannel();
			if (channel != null && !channel.isClosed()) {
				try {
					Properties prop = new Properties();
					prop.setProperty("responseTimeout", String.valueOf(maxBlockTimeout));
					client = new ZalmerioTcpSSHChannelMessageClient(prop, channel);
					
					client.initilizeProperties();
					
					client.connect();
					isConnected = client.isConnected();
				} finally {
					// Runs both when the client did not connect and when an exception was thrown,
					// so an unused channel is closed; a thrown exception still propagates to the
					// caller.
					if (!isConnected) {
						channel.close();
					}
				}
			}
		}
	}

	@Override
	public ZalmeRioMessageExecuter createConsoleZalmeRioMessageExecuter() {
		return createZalmeRioMessageExecuter();
	}

	/**
	 * @return the media
	 */
	public TelShManager getMedia() {
		return media;
	}

	/**
	 * @param media the media to set
	 */
	public void setMedia(TelShManager media) {
		this.media = media;
	}
	
}
