/*
 * Static admin operations for data sources and atomic paradigms. saveDataSource runs a fixed chain
 * for a builder. It writes the data-source XML to the builder's template path and registers its
 * log browsing manager under the "xpologic" module. It then replaces that manager's entry in the
 * MQ XML linear mapping with the builder's unique elements and metadata, stores the mapping, and
 * finally saves the builder's atomic paradigm. The save and delete methods are synchronized on the
 * class so they do not interleave. Overloads taking a configuration manager or builder fall back
 * to the ConfigMgr singletons when given null.
 */
package zalmerio.logic.ui.admin;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.ZalmerioBuilderException;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.atomic.admin.AtomicConfigurationBuilder;
import zalmerio.logic.atomic.admin.xml.XMLAtomicConfigurationBuilder;
import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.data.mapping.mq.MQDataSource;
import zalmerio.logic.data.mapping.mq.MQMessageMetaDataCollection;
import zalmerio.logic.data.mapping.mq.MQXMLLinearDataMapping;
import zalmerio.logic.sources.xplg.XplgDataSource;

public class UIDataSourceHelper {

	static Logger log=Logger.getLogger(UIDataSourceHelper.class);
	public static final String TEMPLATES_DIR=Configuration.ZALMERIO_ROOT_PATH+"conf/logic/templates/";
	
	public static final String PARENT_MODULE_NAME="xpologic";
	public static synchronized String saveDataSource(UIXMLDataSourceBuilder builder) throws ZalmerioBuilderException
	{
		MQXMLLinearDataMapping dataMap=MQDataSourceAdmin.getMQXMLLinearDataMapping();
		
		// With no stored mapping, nothing is written and null is returned instead of a paradigm
		// id.
		if(dataMap==null)
		{
			dataMap=new MQXMLLinearDataMapping();
			return null;
		}

		LogBrowsingManager lbm=builder.getLogBrowserManager();
		
		if(lbm==null)
			throw new ZalmerioBuilderException("Building data source was failed");

		// Because a lookup exception is only logged, a module lookup that throws and one that
		// returns null both end in the same ZalmerioBuilderException below.
		Module mod=null;
		try {
			mod=SiteManagment.getInstance().getModuleFromId(PARENT_MODULE_NAME);
		} catch (Exception e1) {
			log.error("Failed to get mofule from id "+PARENT_MODULE_NAME,e1);
		}
		if(mod==null)
			throw new ZalmerioBuilderException("Cann't find "+PARENT_MODULE_NAME+" folder");
		
		String str=builder.getDataSourceElementAsString();
		Element elem=XMLUtil.parseString(str);
		
		// The template file is written before the log browser is registered, so a failed
		// registration still leaves the file on disk.
		File file=new File(builder.getTemplatePath());
		try {
			XMLUtil.saveXml(elem.getOwnerDocument(), file);
		} catch (Exception e1) {
			log.error("Failed to save xml to file "+file,e1);
			throw new ZalmerioBuilderException("Failed to save xml to file\n"+e1.getMessage());
		}
		
		try {
			SiteManagment.getAdminInstance().addLogBrowser(lbm, mod);
		} catch (Exception e) {
			log.error("Failed to save data source - "+lbm,e);
			throw new ZalmerioBuilderException("Failed to save data source\n"+e.getMessage());
		}
		ArrayList elementsNames=new ArrayList();
		ArrayList attributesNames=new ArrayList();
		ArrayList values=new ArrayList();
		
		// Only elements marked unique contribute. The three lists stay aligned by index, so
		// element i, attribute i and value i describe one key part. An empty or whitespace-only
		// value such as "  " is stored as null.
		for(int i=0;i<builder.getElementsPatternInfoCount();i++)
		{
			UIXMLDataSourceBuilder.LogicPatternElementInfo info=builder.getLogicElementPatternInfoAt(i);
			if(info.isUniqueSelected)
			{
				elementsNames.add(info.getTagName());
				attributesNames.add(info.getPropertyKey());
				String val=info.getUniqueValue();
				if(val!=null&&val.trim().length()==0)
					val=null;
				values.add(val);
			}
		}
		Properties metaData=builder.getMetaDataProperties();
		
		// Removing this manager's old key first keeps a re-saved data source from gaining a second
		// entry in the mapping.
		dataMap.removeKeyByReference(lbm.getId());
		dataMap.addKeyMap((String[])elementsNames.toArray(new String[elementsNames.size()]), 
				(String[])attributesNames.toArray(new String[attributesNames.size()]), 
				(String[])values.toArray(new String[values.size()]),
				lbm.getId(),
				metaData);
		
		try {
			MQDataSourceAdmin.saveMQXMLLinearDataMapping(dataMap);
		}catch(Exception e)
		{
			log.error("Failed to save unique mapping for this data source",e);
			throw new ZalmerioBuilderException("Failed to save unique mapping for this data source\n"+e.getMessage());
		}

		// The paradigm id returned by this last step is the method's result.
		ZalmeRioAtomicParadigm atomic=builder.getAtomicParadigm();
		
		return saveAtomicParadigm(atomic);
	}
	
	public static synchronized String saveAtomicParadigm(ZalmeRioAtomicParadigm atomic)
	{
		return saveAtomicParadigm(atomic,null,null);
	}

	/**
	 * The paradigm is persisted through the builder before it is placed in the manager, and the id
	 * is read after both calls.
	 */
	public static synchronized String saveAtomicParadigm(ZalmeRioAtomicParadigm atomic,AtomicConfigurationManager atomicMgr,AtomicConfigurationBuilder atomicBuilder)
	{
		if(atomicMgr==null)
			atomicMgr=ConfigMgr.getInstance().getAtomicConfigManager();
		if(atomicBuilder==null)
			atomicBuilder=ConfigMgr.getInstance().getAtomicConfigBuilder();
		atomicBuilder.saveAtomic(atomic);
		atomicMgr.setPardigm(atomic);
		return atomic.getId();
	}
	
	public static synchronized String saveAtomic(ZalmeRioAtomicParadigm atomicParadigm,XplgDataSource xplgDs)
	{
		return saveAtomic(atomicParadigm,xplgDs,null,null);
	}
	
	public static synchronized String saveAtomic(ZalmeRioAtomicParadigm atomicParadigm,XplgDataSource xplgDs,AtomicConfigurationManager atomicMgr,AtomicConfigurationBuilder atomicBuilder)
	{
		if(atomicMgr==null)
			atomicMgr=ConfigMgr.getInstance().getAtomicConfigManager();
		if(atomicBuilder==null)
			atomicBuilder=ConfigMgr.getInstance().getAtomicConfigBuilder();

		String result=null;
		
		// The source is stored first. The paradigm is linked and saved only if the source then has
		// an id; otherwise null is returned and only the source was stored.
		saveXplgDataSource(xplgDs,atomicMgr);
		if(xplgDs.getId()!=null)
		{
				atomicParadigm.setDataSourceId(xplgDs.getId());
				atomicParadigm.setDateSource(xplgDs);
				result=saveAtomicParadigm(atomicParadigm,atomicMgr,atomicBuilder);
		}
		return result;
	}

	public static synchronized void deleteAtomic(String atomicId)
	{
		if(atomicId==null)
			return;
		// An unknown id yields null here, which the overload below returns on without doing
		// anything.
		ZalmeRioAtomicParadigm atomicParadigm=(ZalmeRioAtomicParadigm)ConfigMgr.getInstance().getAtomicConfigManager().getParadigmById(atomicId);
		deleteAtomic(atomicParadigm);
	}
	
	public static synchronized void deleteAtomic(ZalmeRioAtomicParadigm atomicParadigm)
	{
		if(atomicParadigm==null)
			return;
		String atomicId=atomicParadigm.getId();
		// Removal goes from the manager, to the stored atomic, to its data source. An exception
		// stops the remaining steps and is only logged, with the message but not the exception.
		try {
			ConfigMgr.getInstance().getAtomicConfigManager().removePardigm(atomicId);
			ConfigMgr.getInstance().getAtomicConfigBuilder().deleteAtomic(atomicId);
			deleteXplgDataSource(atomicParadigm.getDataSourceId());
		}
		
		catch (Exception e) {
			log.error("Failed ro delete atomic data source "+atomicId);
		}
	}
	
	public static String[] getMetaDataKeys()
	{
		MQDataSource ds=MQDataSourceAdmin.getMQDataSource();
		if(ds!=null)
		{
			MQMessageMetaDataCollection col=ds.getMetaDataCollection();
			if(col!=null)
				return col.getMetaDataKeys();
		}
		// Falls back to an empty array when there is no MQ source or no metadata collection.
		return new String[0];
	}
	
	public static XplgDataSource[] getXplgDataSource() {
		return ConfigMgr.getInstance().getAtomicConfigManager().getDataSources();
	}
	
	public static void saveXplgDataSource(XplgDataSource xplgDs,AtomicConfigurationManager atomicMgr)
	{
		if(atomicMgr==null)
			atomicMgr=ConfigMgr.getInstance().getAtomicConfigManager();
		atomicMgr.updateDataSource(xplgDs);
	}
	public static void deleteXplgDataSource(XplgDataSource xplgDs) {
		deleteXplgDataSource(xplgDs.getId());
	}
	public static void deleteXplgDataSource(String id) {
		if(id==null)
			return;
		ConfigMgr.getInstance().getAtomicConfigManager().removeDataSource(id);
	}
	public static XplgDataSource getXplgDataSource(String dsId)
	{
		return getXplgDataSource(dsId,null);
	}
	public static XplgDataSource getXplgDataSource(String dsId,AtomicConfigurationManager atomicMgr)
	{
		if(atomicMgr==null)
			atomicMgr=ConfigMgr.getInstance().getAtomicConfigManager();
		return atomicMgr.getDataSourceById(dsId);
	}
	
	public static ZalmeRioAtomicParadigm getAtomic(String atomicId)
	{
		return getAtomic(atomicId,null);
	}

	public static ZalmeRioAtomicParadigm getAtomic(String atomicId,AtomicConfigurationManager atomicMgr)
	{
		if(atomicMgr==null)
			atomicMgr=ConfigMgr.getInstance().getAtomicConfigManager();
		ZalmeRioAtomicParadigm atomicParadigm=(ZalmeRioAtomicParadigm)atomicMgr.getParadigmById(atomicId);
		
		if(atomicParadigm==null)
			return null;
		
		// Callers get a clone rather than the manager's stored instance. A clone failure is
		// reported as null, the same as an unknown id.
		try {
			//clone atomicPradigm
			atomicParadigm=(ZalmeRioAtomicParadigm)atomicParadigm.clone();
			return atomicParadigm;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	public static Element getAtomicElement(Document doc,ZalmeRioAtomicParadigm atomicParadigm,XplgDataSource xplgDs)
	{
		Element elem=null;
		XMLAtomicConfigurationBuilder builder=new XMLAtomicConfigurationBuilder();
		elem=(Element)builder.getAtomicDescriptor(doc, atomicParadigm);
		// The data-source descriptor is nested as a child of the atomic element, and only when the
		// atomic descriptor was produced.
		if(elem!=null)
		{
			Element e=(Element)builder.getDataSourceDescriptor(doc, xplgDs);
			if(e!=null)
				elem.appendChild(e);
		}
		return elem;
	}
	
	public static ZalmeRioAtomicParadigm getAtomicFromElement(Element elem)
	{
		ZalmeRioAtomicParadigm atomic=null;
		XMLAtomicConfigurationBuilder builder=new XMLAtomicConfigurationBuilder();
		// This is the inverse of getAtomicElement: both descriptors are read from the same
		// element. When a source is parsed, its id overwrites the paradigm's data source id.
		atomic=(ZalmeRioAtomicParadigm)builder.createAtomicFromDescriptor(elem);
		if(atomic!=null)
		{
			XplgDataSource xplgDs=builder.createDataSourceFromDescriptor(elem);
			if(xplgDs!=null)
			{
				atomic.setDateSource(xplgDs);
				atomic.setDataSourceId(xplgDs.getId());
			}
		}
		return atomic;
	}
}
