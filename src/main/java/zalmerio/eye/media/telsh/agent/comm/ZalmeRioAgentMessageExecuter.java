package zalmerio.eye.media.telsh.agent.comm;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioMessageExecuter;

/**
 * This abstract class is extending message executer to provide base zalmerio agent communication
 *
 */
public abstract class ZalmeRioAgentMessageExecuter extends ZalmeRioMessageExecuter {
	
	/**
	 * Logger
	 */
	protected Logger log = Logger.getLogger(getClass());
	
	
}
