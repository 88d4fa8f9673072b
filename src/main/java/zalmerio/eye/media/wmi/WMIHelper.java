/*
 * createCScript returns null for every input.
 */
package zalmerio.eye.media.wmi;

public class WMIHelper {

	public String createCScript(String query, WMIAccount acc, String[] args, boolean isUnicode) {
		return null;
	}
}
