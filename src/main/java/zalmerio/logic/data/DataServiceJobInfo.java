/*
 * Base for the settings of one job of a data service, reading and writing the id and name
 * attributes of a JobInfo element; DataService keys its job infos by the id read here.
 */
package zalmerio.logic.data;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class DataServiceJobInfo {
	public static final String JOB_INFO_ELE = "JobInfo"; 
	protected String name;
	protected String id;
	
	public void setConfiguration(Element elem) {
		id = elem.getAttribute(DataService.ID_ATT);
		name = elem.getAttribute(DataService.NAME_ATT);
	}

	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(JOB_INFO_ELE);
		elem.setAttribute(DataService.ID_ATT,getId());
		elem.setAttribute(DataService.NAME_ATT,getName());
		return elem;
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

}
