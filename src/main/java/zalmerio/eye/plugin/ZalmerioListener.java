/*
 * Wraps a Listener plugin and passes it to ZalmerioPlugin as the subpart used for initialization
 * and shutdown. Start, liveness time, id, log info and forwarder calls go straight to the
 * listener. The PluginAccount is attached separately through setPluginAccount, and it is what
 * equals compares.
 */
package zalmerio.eye.plugin;

import com.zalmerio.plugins.common.interfaces.Listener;
import com.zalmerio.plugins.common.interfaces.PluginDataForwarder;

import org.apache.log4j.Logger;

import zalmerio.eye.media.plugins.PluginAccount;

public class ZalmerioListener extends ZalmerioPlugin{
	
	private static final Logger log = Logger.getLogger(ZalmerioListener.class);
	
	private PluginDataForwarder pluginForwarder;
	private Listener listener;
	private PluginAccount pluginAccount;
	
	public ZalmerioListener(Listener listener, PluginKey key){
		super(listener, key);
		this.listener = listener;
	}
	
	public Listener getListener(){
		return listener;
	}

	public PluginAccount getPluginAccount() {
		return pluginAccount;
	}

	public void setPluginAccount(PluginAccount pluginAccount) {
		this.pluginAccount = pluginAccount;
	}

	public void setForwarder(PluginDataForwarder forwarder){
		listener.setForwarder(forwarder);
	}
	
	public PluginDataForwarder getForwarder() {
		return pluginForwarder;
	}
	
	public boolean start(){
		return listener.start();
	}
	
	public long getLastTimeAlive(){
		return listener.getLastTimeAlive();
	}
	
	public String getId(){
		return listener.getId();
	}

	public void setLogInfo(SimpleLogInfoQuery query) {
		listener.setLogInfo(query);
	}
	
	/**
	 * Two listeners are equal when their accounts carry equal plugin keys. Both must have an
	 * account set before this is called, since the key is read from each.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj == null)
			return false;
		
		if(!(obj instanceof ZalmerioListener))
			return false;
		
		ZalmerioListener temp = (ZalmerioListener) obj;
		if(!temp.getPluginAccount().getPluginKey().equals(pluginAccount.getPluginKey()))
			return false;
		
		return true;
	}
}
