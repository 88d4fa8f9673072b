package zalmerio.eye.site.widgets.view.common.uiinputs;

import org.apache.log4j.Logger;

/**
 * Names another UI input, by its key, whose value this input's data depends on.
 */
public class WidgetsViewUIInputDependency implements Cloneable {

	protected Logger log = Logger.getLogger(this.getClass());

	protected String key;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Object clone() {
		WidgetsViewUIInputDependency result = null;
		try {
			result = (WidgetsViewUIInputDependency) super.clone();
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone WidgetsViewUIInputDependency");
		}
		return result;
	}

	public String toString() {
		return key;
	}
}
