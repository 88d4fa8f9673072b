package zalmerio.eye.media.cloud;

import java.util.List;

/**
 * The cloud accounts of one cloud type, with the type's display names,
 * as listed to the user.
 */
public class CloudData {

	protected String type;

	protected String name;

	protected String shortName;

	protected List cloudAccountInfos;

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

	public List getCloudAccountInfos() {
		return cloudAccountInfos;
	}

	public void setCloudAccountInfos(List cloudAccountInfos) {
		this.cloudAccountInfos = cloudAccountInfos;
	}
}
