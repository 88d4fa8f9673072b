/*
 * Mutable holder of two string lists, fTypes and logTypes, which both start empty. addFtype
 * appends to whichever fTypes list is current, including one passed to setfTypes.
 */
package zalmerio.eye.data.enrichment;

import java.util.ArrayList;
import java.util.List;

public class MetaQuery {
	List<String> fTypes = new ArrayList<>();
	List<String> logTypes = new ArrayList<>();

	public List<String> getfTypes() {
		return fTypes;
	}

	public void setfTypes(List<String> fTypes) {
		this.fTypes = fTypes;
	}

	public List<String> getLogTypes() {
		return logTypes;
	}

	public void setLogTypes(List<String> logTypes) {
		this.logTypes = logTypes;
	}
	
	public void addFtype(String fType) {
		this.fTypes.add(fType);
	}
}
