/*
 * Geo-IP pattern field with two settings kept in the inherited extra map: the information kind,
 * stored under the key "type", and refName.
 */
package zalmerio.middleware.bl.manager.addata.executers.pattern.field;

public class GeoIpPatternField extends SimplePatternField {

	private static final String INFORMATION_KEY = "type";

	public String getInformation() {
		return getExtra(INFORMATION_KEY, "none", true);
	}

	public void setInformation(String information) {
		// "none" in any letter case is not stored, matching the "none" the getter passes to
		// getExtra.
		if (information != null && information.length() > 0 && !information.equalsIgnoreCase("none")) {
			extra.put(INFORMATION_KEY, information);
		}
	}

	public String getRefName() {
		return getExtra("refName", "", true);
	}

	public void setRefName(String refName) {
		if (refName != null && refName.length() > 0) {
			extra.put("refName", refName);
		}
	}

}
