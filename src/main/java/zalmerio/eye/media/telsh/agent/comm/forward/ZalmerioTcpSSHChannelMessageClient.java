/*
 * Adapts the TCP message client to run over an already-open SSH channel. createStream hands the
 * channel's input and output streams to the inherited stream setup, and isConnected also requires
 * the channel to be open.
 */
package zalmerio.eye.media.telsh.agent.comm.forward;

import com.sshtools.ssh2.Ssh2Channel;

import java.util.Properties;

import zalmerio.eye.messaging.tcp.ZalmerioTcpMessageClient;

/**
 * SSH channel based communication ZalmeRio client
 */
public class ZalmerioTcpSSHChannelMessageClient extends ZalmerioTcpMessageClient {

	protected Ssh2Channel channel = null;
	
	/**
	 * Empty constructor
	 */
	public ZalmerioTcpSSHChannelMessageClient() {
		
	}
	
	public ZalmerioTcpSSHChannelMessageClient(Properties prop, Ssh2Channel channel) {
		super(prop);
		
		setChannel(channel);
	}

	/**
	 * @return the channel
	 */
	public Ssh2Channel getChannel() {
		return channel;
	}

	/**
	 * @param channel the channel to set
	 */
	public void setChannel(Ssh2Channel channel) {
		this.channel = channel;
	}
	
	/**
	 * @see zalmerio.eye.messaging.tcp.ZalmerioTcpMessageClient#createStream()
	 */
	@Override
	protected void createStream() throws Exception {
		// With no channel set, no streams are created.
		if (channel != null) {
			createStream(channel.getInputStream(), channel.getOutputStream());
		}
	}
	
	/**
	 * @see zalmerio.eye.messaging.tcp.ZalmerioTcpMessageClient#isConnected()
	 */
	@Override
	public boolean isConnected() {
		// Reports connected only while the inherited flag is set and the channel exists and is
		// open, so a closed channel reads as disconnected even if the flag is still true.
		return isConnected && channel != null && !channel.isClosed();
	}
}
