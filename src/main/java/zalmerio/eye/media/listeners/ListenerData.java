package zalmerio.eye.media.listeners;

import java.util.List;

/**
 * The listener accounts of one listener type, with the type's display names,
 * as listed to the user.
 */
public class ListenerData {

	protected String type;

	protected String name;

	protected String shortName;

	protected List listenerAccountInfos;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public List getListenerAccountInfos() {
		return listenerAccountInfos;
	}

	public void setListenerAccountInfos(List listenerAccountInfos) {
		this.listenerAccountInfos = listenerAccountInfos;
	}
}
