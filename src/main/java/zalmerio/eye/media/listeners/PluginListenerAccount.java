package zalmerio.eye.media.listeners;

import java.io.Serializable;

/**
 * Listener account of a plug-in listener.
 */
public class PluginListenerAccount extends ListenerAccount implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Joins the nodes with commas and drops null or empty entries; a null array gives "".
	 */
	public String getListeningNodesString(String[] listeningNodes) {
		StringBuffer sb = new StringBuffer();
		if (listeningNodes != null) {
			for (int i = 0; i < listeningNodes.length; i++) {
				String listeningNode = listeningNodes[i];
				if (listeningNode != null && listeningNode.length() > 0) {
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append(listeningNode);
				}
			}
		}
		return sb.toString();
	}
}
