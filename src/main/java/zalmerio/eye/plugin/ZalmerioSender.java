package zalmerio.eye.plugin;

import com.zalmerio.plugins.common.interfaces.Sender;
import com.zalmerio.plugins.common.interfaces.XplgRequest;
import com.zalmerio.plugins.common.interfaces.XplgResponse;
import com.zalmerio.plugins.common.interfaces.configuration.ConfigurationDetails;

/**
 * A plugin subpart that sends messages (alerts, shared searches) to another application.
 */
public class ZalmerioSender extends ZalmerioPlugin {

	private Sender sender;
	private ConfigurationDetails configurationDetails;

	public ZalmerioSender(Sender sender, PluginKey key) {
		super(sender, key);
		this.sender = sender;
	}

	public Sender getSender() {
		return sender;
	}

	public PluginKey getPluginKey() {
		return key;
	}

	/**
	 * Keeps the configuration, so that verifySender checks the connection it describes.
	 */
	@Override
	public boolean initialize(ConfigurationDetails confFile) throws Exception {
		this.configurationDetails = confFile;
		return super.initialize(confFile);
	}

	public XplgResponse send(XplgRequest request) {
		return sender.send(request);
	}

	/**
	 * Checks the connection of the configuration the sender was last initialized with; false when
	 * it was never initialized.
	 */
	public boolean verifySender() {
		if (configurationDetails == null || !sender.isInitialized()) {
			return false;
		}
		return sender.verifyConnection(configurationDetails);
	}

	public boolean close() {
		return sender.close();
	}
}
