/*
 * Base class for configurable browsing managers. It loads id, name, description, type, repository
 * info and a DataBrowsingInfo from an XML element, and writes them back into one. Loading runs in
 * this order: the Configurator step, the basic attributes, the browsing info, then the setAll hook
 * with an LbmRequest. Saving mirrors this: attributes, the info child, the repository child, then
 * the addAllElements hook. Time-zone accessors delegate to the held DataBrowsingInfo, which the
 * constructor fills from an overridable factory. Equality and hashing depend only on the id.
 */
package zalmerio.eye;

import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.repository.RepositoryInfo;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class DataBrowsingManager extends Configurator implements Cloneable {
	Logger log = Logger.getLogger(getClass());

	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DESC_ATT = "description";
	public static final String TYPE_ATT = "type";
	public static final String DATA_BROWSER_MANAGER_TAG = "DataBrowsingManager";

	protected String id = "";

	protected String name = "";

	protected String description = "";

	protected String type = "";

	protected DataBrowsingInfo browingInfo;
	
	protected RepositoryInfo repositoryInfo;

	public DataBrowsingManager() {
		// This calls an overridable method from the constructor. A subclass override runs before
		// the subclass's own field initialisers.
		setDataBrowsingInfo(createDataBrowsingInfo());
	}

	protected void setBasicConfiguration(Element elem) {		
		id = elem.getAttribute(ID_ATT);
		name = elem.getAttribute(NAME_ATT);
		description = elem.getAttribute(DESC_ATT);
		type = elem.getAttribute(TYPE_ATT);

		// DOM getAttribute gives "" for an absent attribute. This step also turns a null type into
		// "". Interning then makes equal type strings share one instance.
		if (type == null || type.length() == 0)
			type = "";

		type = type.intern();
		
		// Every load replaces the repository info. If no RepositoryInfo element exists, the new
		// object keeps its own defaults.
		repositoryInfo = new RepositoryInfo();
		Element repElement = XMLUtil.getElementByTagName(elem, "RepositoryInfo");
		if (repElement != null)
		{
			repositoryInfo.setConfiguration(repElement);
		}

	}

	public void setConfiguration(Element elem) {
		// Callers that pass no request get a default LbmRequest.
		setConfiguration(elem, new LbmRequest());
	}

	public void setConfiguration(Element elem, LbmRequest lbmRequest) {
		super.setConfiguration(elem);
		setBasicConfiguration(elem);
		// setAll runs last, so subclasses see the base attributes and browsing info already
		// loaded.
		initInfoConfiguration(elem);
		setAll(elem, lbmRequest);
	}

	protected void setAll(Element e, LbmRequest lbmRequest) {

	}

	protected void initBasicElementWithAttributes(Element elem) {
		// A null id is written as "", and a null description is reset to "" in the field itself.
		// Name and type are written as they are.
		String idToXml = id;
		if (idToXml == null)
			idToXml = "";

		if (description == null)
			description = "";

		elem.setAttribute(ID_ATT, idToXml);
		elem.setAttribute(NAME_ATT, name);
		elem.setAttribute(DESC_ATT, description);
		elem.setAttribute(TYPE_ATT, type);

	}

	protected void initInfoConfiguration(Element elem) {
		DataBrowsingInfo info = DataBrowsingInfo.createDataBrowsingInfo(elem);
		// If there is no BrowsingInfo child or its class cannot be created, the current info stays
		// (the one from the constructor or an earlier load).
		if (info != null) {
			setDataBrowsingInfo(info);
		}

	}

	protected void appendInfoConfiguration(Document doc, Element elem) {
		DataBrowsingInfo info = getDataBrowserInfo();
		if (info != null) {
			elem.appendChild(info.getConfiguration(doc));
		}
	}
	
	protected void appendRepositoryInfoConfiguration(Document doc, Element elem) {
		if (repositoryInfo != null) {
			Element e = repositoryInfo.getConfiguration(doc);
			// A null element from the repository info adds no child.
			if (e != null)
			{
				elem.appendChild(e);
			}
		}
	}

	protected void addAllElements(Document doc, Element elem) {

	}

	public String getTagName() {
		return DATA_BROWSER_MANAGER_TAG;
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);

		// Child order in the output is browsing info, repository info, then subclass elements.
		initBasicElementWithAttributes(elem);
		appendInfoConfiguration(doc, elem);
		appendRepositoryInfoConfiguration(doc, elem);
		addAllElements(doc, elem);

		return elem;
	}

	public String getName() {
		return name;
	}	

	public String getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String desc) {
		this.description = desc;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setID(String id) {
		this.id = id;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public DataBrowsingInfo getDataBrowserInfo() {
		return browingInfo;
	}

	public void setDataBrowsingInfo(DataBrowsingInfo info) {
		this.browingInfo = info;
	}

	protected DataBrowsingInfo createDataBrowsingInfo() {
		return new DataBrowsingInfo();
	}

	public TimeZone getTimeZone() {
		// Needs a non-null browsing info, as do the other time-zone delegates below.
		return getDataBrowserInfo().getTimeZone();
	}

	public void setTimeZone(TimeZone _timeZone) {
		getDataBrowserInfo().setTimeZone(_timeZone);
	}
	
	public boolean isUsingDefaultTimeZone()
	{
		return getDataBrowserInfo().isUsedDefaultTimeZone;
	}
	
	
	public void setUsingDefaultTimeZone(boolean state)
	{
		getDataBrowserInfo().setUsingDefaultTimeZone(state);
	}

	public String toString() {
		return getName();
	}

	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// A manager whose id is null equals only itself. Otherwise two managers are equal when
		// their ids are equal strings.
		if (id == null)
		{
			return false;
		}
		
		if (obj != null && obj instanceof DataBrowsingManager) {
			DataBrowsingManager data = (DataBrowsingManager) obj;
			return getId().equals(data.getId());
		} else {
			return false;
		}
	}

	public int hashCode() {
		// With a null id this falls back to the identity hash, which matches the identity-only
		// equality above.
		if (id == null)
		{
			return super.hashCode();
		}
		return getId().hashCode();
	}

	public RepositoryInfo getRepositoryInfo() {
		return repositoryInfo;
	}

	public void setRepositoryInfo(RepositoryInfo repositoryInfo) {
		this.repositoryInfo = repositoryInfo;
	}

}
