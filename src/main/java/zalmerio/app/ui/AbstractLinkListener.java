package zalmerio.app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * AbstractLinkListener.java
 */
public abstract class AbstractLinkListener implements ActionListener {

	/**
	 * Calls when link is clicked
	 * 
	 * @param event
	 */
	public void actionPerformed(ActionEvent event) {
		// The cast assumes this listener is only registered on a LinkLabel; any other event source
		// throws ClassCastException here.
		LinkLabel linkLbl = (LinkLabel) event.getSource();
		if (linkLbl != null) {
			String link = linkLbl.getLink();
			// Null or empty links are ignored, so goLink never receives null or an empty string.
			if (link != null && link.length() > 0) goLink(link);
		}
	}
	
	/**
	 * Abstract method define go link action
	 * 
	 * @param link, which should be done
	 */
	protected abstract void goLink(String link);

}
