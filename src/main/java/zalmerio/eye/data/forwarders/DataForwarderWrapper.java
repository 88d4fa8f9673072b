/*
 * Holds one configured data forwarder: its type, id, name, description, enabled flag, JSON
 * configuration and a list of data filter descriptions. setConfiguration(Element) loads all of
 * this from a DataForwarder XML element, building one DataFilterInfoWrapper per DataFilter child.
 * getConfiguration(Document) writes it back in the same layout, with the JSON in a CDATA section.
 * isEnabled combines the stored flag with the state of an account named in the configuration,
 * looked up through AddressBook.
 */
package zalmerio.eye.data.forwarders;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.forwarders.datafilters.DataFilterInfoWrapper;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.util.XMLUtil;

public class DataForwarderWrapper implements Cloneable{
	public static final String DATA_FORWARDER_TAG = "DataForwarder";

	public static final String TYPE_ATT = "type";

	public static final String ID_ATT = "id";

	public static final String NAME_ATT = "name";

	public static final String DESCRIPTION_ATT = "description";

	public static final String ENABLED_ATT = "enabled";

	public static final String CONFIGURATION_TAG = "Configuration";

	public static final String DATA_FILTERS_TAG = "DataFilters";

	protected String type;

	protected String id;

	protected String name;

	protected String description;

	protected boolean enabled = true;

	protected JSONObject configuration;

	/**
	 * The list is null until filters are loaded or set; getDataFilterInfoWrappers returns this
	 * list itself, not a copy.
	 */
	protected List<DataFilterInfoWrapper> dataFilterInfoWrappers;

	protected static final Logger log = Logger.getLogger(DataForwarderWrapper.class);
	/**
	 * isEnabled reads this key for the account id after the key it checks first.
	 */
	public static final String ACCOUNT_ID_JSON_KEY ="accountId";
	public void setConfiguration(Element elem) {
		this.setType(XMLUtil.getAttribute(elem, TYPE_ATT, null));
		this.setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		this.setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		this.setDescription(XMLUtil.getAttribute(elem, DESCRIPTION_ATT, null));
		// Enabled defaults to true when the attribute is absent.
		this.setEnabled(XMLUtil.getAttribute(elem, ENABLED_ATT, true));

		Element e = XMLUtil.getFirstElementByTagName(elem, CONFIGURATION_TAG);
		if (e != null) {
			String jsonInitStr = XMLUtil.getElementData(e);
			// Only null text is skipped. A parse error is logged and configuration keeps its
			// earlier value, and JSON that is not an object is ignored.
			if (jsonInitStr != null) {
				JSONParser jsonParser = new JSONParser();
				try {
					Object obj = jsonParser.parse(jsonInitStr);
					if (obj instanceof JSONObject) {
						this.configuration = (JSONObject) obj;
					}
				} catch (Exception e1) {
					log.error("Failed to parse json string " + jsonInitStr + " for data forwarder " + this.getName(), e1);
				}
			}
		}

		Element dataFiltersElem = XMLUtil.getElementByTagName(elem, DATA_FILTERS_TAG);
		if (dataFiltersElem != null) {
			List<Element> list = XMLUtil.getChildsElementsByTagName(dataFiltersElem, "DataFilter");
			// The list is replaced only when at least one DataFilter child exists; otherwise any
			// earlier list is kept. Each child fills a fresh DataFilterInfoWrapper in document
			// order.
			if (list != null && list.size() > 0) {
				dataFilterInfoWrappers = new ArrayList<DataFilterInfoWrapper>();
				for (int i = 0; i < list.size(); i++) {
					e = list.get(i);
					DataFilterInfoWrapper dataFilterInfoWrapper = new DataFilterInfoWrapper();
					dataFilterInfoWrapper.setConfiguration(e);
					dataFilterInfoWrappers.add(dataFilterInfoWrapper);
				}
			}
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(DATA_FORWARDER_TAG);
		if (type != null) {
			elem.setAttribute(TYPE_ATT, type);
		}
		if (id != null) {
			elem.setAttribute(ID_ATT, id);
		}
		if (name != null) {
			elem.setAttribute(NAME_ATT, name);
		}
		if (description != null) {
			elem.setAttribute(DESCRIPTION_ATT, description);
		}
		elem.setAttribute(ENABLED_ATT, String.valueOf(enabled));
		if (configuration != null) {
			String jsonInitStr = configuration.toJSONString();
			Element e = doc.createElement(CONFIGURATION_TAG);
			e.appendChild(doc.createCDATASection(jsonInitStr));
			elem.appendChild(e);
		}

		// The DataFilters element is always written, empty when there are no filters, so the
		// output shape stays fixed.
		Element dataFiltersElem = doc.createElement(DATA_FILTERS_TAG);
		elem.appendChild(dataFiltersElem);

		if (dataFilterInfoWrappers != null && dataFilterInfoWrappers.size() > 0) {
			for (int i = 0; i < dataFilterInfoWrappers.size(); i++) {
				DataFilterInfoWrapper dataFilterInfoWrapper = dataFilterInfoWrappers.get(i);
				Element e = dataFilterInfoWrapper.getConfiguration(doc);
				// A wrapper that yields no element is skipped.
				if (e != null) {
					dataFiltersElem.appendChild(e);
				}
			}
		}

		return elem;
	}

	public void setDataFilter(DataFilterInfoWrapper dataFilterInfoWrapper) {
		if (dataFilterInfoWrapper != null) {
			if (dataFilterInfoWrappers == null) {
				dataFilterInfoWrappers = new ArrayList<DataFilterInfoWrapper>();
			} else {
				// Existing entries are cleared in place, so a list obtained earlier from
				// getDataFilterInfoWrappers also loses them. Afterwards the list holds just this
				// one filter. A null argument leaves the list unchanged.
				dataFilterInfoWrappers.clear();
			}
			dataFilterInfoWrappers.add(dataFilterInfoWrapper);
		}
	}

	public DataFilterInfoWrapper getDataFilterInfoWrapperByType(String type) {
		if (dataFilterInfoWrappers != null && dataFilterInfoWrappers.size() > 0) {
			for (int i = 0; i < dataFilterInfoWrappers.size(); i++) {
				DataFilterInfoWrapper dataFilterInfoWrapper = dataFilterInfoWrappers.get(i);
				// Returns the first filter whose type equals the argument, or null when none
				// matches or no list exists.
				if (dataFilterInfoWrapper.getType().equals(type)) {
					return dataFilterInfoWrapper;
				}
			}
		}
		return null;
	}
	
	@Override
	public Object clone(){
		DataForwarderWrapper result = null;
		try {
			// Fields are copied by reference, so the copy shares the data filter list. Only the
			// configuration map is copied below, and values nested in it stay shared.
			result = (DataForwarderWrapper) super.clone();
			if(this.configuration != null){
				JSONObject conf = (JSONObject) this.configuration.clone();
				result.configuration = conf;
			}
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone data forwarder wrapper " + this.type + " - " + this.name,e);
		} 
		return result;
	}

	public DataForwarderWrapper() {

	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isEnabled() {
		if(!enabled){
			return false;
		}
		if(configuration != null){
			// The first key is tried, then ACCOUNT_ID_JSON_KEY. If either holds a value, the
			// result is true only when AddressBook finds an account with that id as a string and
			// that account is enabled. With no key the stored flag decides.
			Object key = configuration.get("xplgAccountId");
			if(key==null){
				key = configuration.get(ACCOUNT_ID_JSON_KEY);
			}
			if(key != null){
				Account accountById = AddressBook.getInstance().getAccountById(String.valueOf(key));
				return (accountById != null && accountById.isEnabled());
			}
		}
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public JSONObject getConfiguration() {
		// Returns a top-level copy; setConfiguration(JSONObject) keeps the given object itself.
		return this.configuration == null ? null : (JSONObject) this.configuration.clone();
	}

	public void setConfiguration(JSONObject configuration) {
		this.configuration = configuration;
	}

	public List<DataFilterInfoWrapper> getDataFilterInfoWrappers() {
		return dataFilterInfoWrappers;
	}

	public void setDataFilterInfoWrappers(List<DataFilterInfoWrapper> dataFilterInfoWrappers) {
		this.dataFilterInfoWrappers = dataFilterInfoWrappers;
	}
	
	
}
