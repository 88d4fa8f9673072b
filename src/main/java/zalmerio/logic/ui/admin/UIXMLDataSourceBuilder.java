/*
 * Builds the editable model behind an admin screen for an XML data source together with the atomic
 * paradigm that refers to it. A source is started blank with createNewDataSource, or read from an
 * existing paradigm id by loadFromDataSource or duplicateDataSource. Both read through
 * intiFromDataSource, which copies the log browser settings, rebuilds the element pattern infos
 * and then marks the ones named by the stored MQ mapping as unique. The superclass fields
 * logBrowserID, logBrowserName and logBrowser feed the template path and are copied back into the
 * paradigm when the log browser manager is initialised.
 */
package zalmerio.logic.ui.admin;

import java.util.Properties;

import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.XMLLogBrowserBuilder;
import zalmerio.eye.admin.helpers.XMLLogAdminHelper;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.data.mapping.mq.MQXMLLinearDataMapping;
import zalmerio.logic.ui.conf.XpoLogicInitiator;

public class UIXMLDataSourceBuilder extends XMLLogBrowserBuilder {
	protected Element dsElement;
	protected ZalmeRioAtomicParadigm atomicParadigm;
	protected Properties metaDataProp;


	public UIXMLDataSourceBuilder() {
		super();
		setAppendTagNameToAttribute(true);
		// Starts as an empty Properties object, so the getter returns a non-null value until a
		// mapping key or setter replaces it.
		metaDataProp = new Properties();
	}

	/**
	 * Resets to a blank paradigm and a ROOT tag; time zone and charset take the "default" marker
	 * that intiFromDataSource also uses for a default time zone.
	 */
	public void createNewDataSource() {
		atomicParadigm = new ZalmeRioAtomicParadigm();
		atomicParadigm.setName("");
		atomicParadigm.setDescription("");

		setName("");
		setLogDescription("");
		setTagName("ROOT");
		setTimeZoneId("default");
		setCharset("default");
	}

	/**
	 * Exceptions are printed to stderr and not propagated, so the caller gets no result either
	 * way.
	 */
	public void duplicateDataSource(String atomicId) {
		try {
			if (intiFromDataSource(atomicId)) {
				// Clearing both ids keeps the duplicate from carrying the identity of the source;
				// for a source named Orders the name becomes "copy of Orders".
				setID(null);
				atomicParadigm.setId(null);
				setName("copy of " + logBrowserName);
				updateBuilder();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadFromDataSource(String atomicId) {
		try {
			if (intiFromDataSource(atomicId)) {
				updateBuilder();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Returns false when no paradigm has the id, or when its data source id has no log browser
	 * manager; in the second case atomicParadigm has already been replaced by the clone.
	 */
	protected boolean intiFromDataSource(String atomicId) throws Exception {
		atomicParadigm = (ZalmeRioAtomicParadigm)XpoLogicInitiator.getInstance().getAtomicConfigManager().getParadigmById(atomicId);
		
		if (atomicParadigm == null) return false;
		
		// Later edits go to a clone, not to the instance that the config manager returned.
		atomicParadigm = (ZalmeRioAtomicParadigm)atomicParadigm.clone();
		LogBrowsingManager lbm = null;

		lbm = SiteManagment.getInstance().getLogBrowserManager(atomicParadigm.getDataSourceId());

		if (lbm != null) {
			setID(lbm.getId());
			setName(lbm.getName());
			setLogDescription(lbm.getDescription());

			setLogsDirectory(XMLLogAdminHelper.getLogDirectory(lbm));

			setLogsFileNamePattern((String)(XMLLogAdminHelper.getLogFilesPattern(lbm).get(0)));

			setTagName(XMLLogAdminHelper.getTagName(lbm));

			setTimeZoneId(lbm.isUsingDefaultTimeZone() ? "default" : lbm.getTimeZone().getID());
			setCharset(lbm.getCharset());

			getLogBrowserManager().setRecordMask(lbm.getRecordMask());

			// The parser must be set before the pattern infos are built from it, and
			// initMappingInfo must run last because it walks those infos.
			setElementPatternsParser(XMLLogAdminHelper.getElementPatternsParser(lbm, true));
			buildElementsPatternInfoFromParser();
			setDataSourceElement(XMLLogAdminHelper.getFirstElementRecord(lbm));
			initMappingInfo();

			return true;
		}
		return false;
	}

	public void initMappingInfo() {
		initMappingInfo(logBrowserID);
	}

	/**
	 * The mapping key holds parallel arrays elementsName, attributesName and values. Each pattern
	 * info takes values[j] from the first j whose element name matches its tag and whose attribute
	 * name matches its property key.
	 */
	protected void initMappingInfo(String id) {
		MQXMLLinearDataMapping ds = MQDataSourceAdmin.getMQXMLLinearDataMapping();
		
		if (ds != null) {
			MQXMLLinearDataMapping.MapKey mapKey = ds.getKeyByReference(id);
			if (mapKey !=  null) {
				initMetadataproperties(mapKey);
				
				for (int i = 0; i < getElementsPatternInfoCount(); i++) {
					LogicPatternElementInfo info = getLogicElementPatternInfoAt(i);

					for (int j = 0; j < mapKey.elementsName.length; j++) {
						
						// The == test lets a null attribute name match a null property key;
						// otherwise the names must be equal strings.
						if (mapKey.elementsName[j].equals(info.getTagName())
								&& (mapKey.attributesName[j] == info.getPropertyKey()
										|| mapKey.attributesName[j] != null && mapKey.attributesName[j].equals(info.getPropertyKey()))) {
							
							info.setUniqueSelected(true);
							info.setUniqueValue(mapKey.values[j]);
							break;
						}
					}
				}
				
			}
		}
	}
	
	protected void initMetadataproperties(MQXMLLinearDataMapping.MapKey mapKey) {
		// Assigns the key's own Properties object, so changes made through the builder reach the
		// mapping key too.
		metaDataProp = mapKey.metaDataProp;
	}
	
	public Element getDataSourceElement() {
		return dsElement;
	}

	public void setDataSourceElement(Element dsElement) {
		this.dsElement = dsElement;
	}

	public void setDataSourceElement(String elem) {
		setDataSourceElement(XMLUtil.parseString(elem));
	}

	public String getDataSourceElementAsString() {
		return dsElement == null ? "" : XMLUtil.getXml(dsElement, true);
	}

	protected LogDataSource createLogDataSource() throws Exception {
		// A source that has already been created is returned as is; otherwise it reads
		// TEMPLATES_DIR plus the id plus ".xml", the same path getTemplatePath gives (id ds1 gives
		// ds1.xml).
		if (logDataSource != null) return logDataSource;

		setLogsDirectory(UIDataSourceHelper.TEMPLATES_DIR);
		setLogsFileNamePattern(logBrowserID + ".xml");

		return super.createLogDataSource();
	}

	protected void initLogBrowserManager() {
		// atomicParadigm must already be set by createNewDataSource or a successful load, since
		// its fields are written here.
		super.initLogBrowserManager();

		atomicParadigm.setName(logBrowserName);
		atomicParadigm.setDescription(logdescription);
		atomicParadigm.setDataSourceId(logBrowserID);
		atomicParadigm.setLbm(logBrowser);
	}

	public String getTemplatePath() {
		return UIDataSourceHelper.TEMPLATES_DIR + logBrowserID + ".xml";
	}

	public void buildElementsPatternInfo() {
		if (dsElement != null)
			super.buildElementsPatternInfo(dsElement);
	}

	public LogicPatternElementInfo getLogicElementPatternInfoAt(int index) {
		// The cast relies on the entries coming from the createPatternElementInfo overrides below,
		// which all create LogicPatternElementInfo.
		return (LogicPatternElementInfo)elementsInfo[index];
	}

	protected PatternElementInfo createPatternElementInfo(Element elem, Properties condParams, String zalmerioPattern) {
		return new LogicPatternElementInfo(elem, condParams, zalmerioPattern);
	}

	protected PatternElementInfo createPatternElementInfo(String tagName, AttributeInfo[] attributes, String propertyKey, Properties condParams, String zalmerioPattern) {
		return new LogicPatternElementInfo(tagName, attributes, propertyKey, condParams, zalmerioPattern);
	}

	protected PatternElementInfo createPatternElementInfo(Element elem, String propertyKey, Properties condParams, String zalmerioPattern) {
		return new LogicPatternElementInfo(elem, propertyKey, condParams, zalmerioPattern);
	}


	/**
	 * Inner class, so each instance is tied to its builder; it adds a unique-selection flag and
	 * value that initMappingInfo fills from the mapping.
	 */
	public class LogicPatternElementInfo extends PatternElementInfo implements Cloneable {
		protected boolean isUniqueSelected;
		protected String uniqueValue;

		public LogicPatternElementInfo(Element elem, Properties condParams, String zalmerioPattern) {
			super(elem, condParams, zalmerioPattern);
		}

		public LogicPatternElementInfo(Element elem, String propertyKey, Properties condParams, String zalmerioPattern) {
			super(elem, propertyKey, condParams, zalmerioPattern);
		}

		public LogicPatternElementInfo(String tagName, AttributeInfo[] attributes, String propertyKey, Properties condParams, String zalmerioPattern) {
			super(tagName, attributes, propertyKey, condParams, zalmerioPattern);
		}

		public boolean isUniqueSelected() {
			return isUniqueSelected;
		}

		public void setUniqueSelected(boolean isUniqueSelected) {
			this.isUniqueSelected = isUniqueSelected;
		}

		public String getUniqueValue() {
			// An unset value reads as an empty string.
			return uniqueValue == null ? "" : uniqueValue;
		}

		public void setUniqueValue(String uniqueValue) {
			this.uniqueValue = uniqueValue;
		}
	}

	public ZalmeRioAtomicParadigm getAtomicParadigm() {
		return atomicParadigm;
	}


	public Properties getMetaDataProperties() {
		return metaDataProp;
	}

	public void setMetaDataProperties(Properties metaDataProp) {
		this.metaDataProp = metaDataProp;
	}
}
