/*
 * Tag that also carries a system type, such as provider, version, format or column, and reports
 * its type as "SYSTEM".
 */
package zalmerio.eye.tagging.tags;

import zalmerio.eye.tagging.ZalmeRioTag;

public class SystemZalmeRioTag extends ZalmeRioTag {
	private static final long serialVersionUID = -1326668883531303074L;

	public static final String PROVIDER_SYSTEM_TYPE = "Provider";
	public static final String VERSION_SYSTEM_TYPE = "Version";
	public static final String FORMAT_SYSTEM_TYPE = "Format";
	public static final String COLUMN_SYSTEM_TYPE = "Column";

	protected String systemType = "";
	protected String key = null;

	public SystemZalmeRioTag() {
	}

	public SystemZalmeRioTag(String systemType, String name) {
		setSystemType(systemType);
		setName(name);
		// The key joins type and name, so ("Version", "2") gives "Version:2"; the no-argument
		// constructor leaves it null.
		this.key = systemType+":"+name;
		
	}

	public String getTagType() {
		return "SYSTEM";
	}

	public String getSystemType() {
		return systemType;
	}

	public void setSystemType(String systemType) {
		this.systemType = systemType;
	}
	
	/**
	 * Falls back to the superclass key whenever the two-argument constructor was not used.
	 */
	public String getKey(){
		return key == null? super.getKey(): key;
	}
}
