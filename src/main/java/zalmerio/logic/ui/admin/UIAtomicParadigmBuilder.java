/*
 * Holds the editable fields of an atomic paradigm (id, name, description, data source id, metadata
 * properties) and copies them onto a ZalmeRioAtomicParadigm. A paradigm is either started blank
 * through createNewAtomicParadigm or loaded by intiFromDataSource. The loaded form keeps a clone
 * of the configured paradigm instead of the stored instance and fills the fields from it.
 * updateAtomicParadigm later writes the fields back, creating a blank paradigm first if none is
 * held.
 */
package zalmerio.logic.ui.admin;

import java.util.Properties;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.data.mapping.mq.MQXMLLinearDataMapping;
import zalmerio.logic.sources.xplg.XplgDataSource;

public class UIAtomicParadigmBuilder {
	protected String id;
	protected String name;
	protected String description;
	protected String dataSourceId;
	protected Properties metaDataProp=new Properties();
	
	
	public static void main(String []t){}
	
	protected ZalmeRioAtomicParadigm atomicParadigm;
	
	public void createNewAtomicParadigm()
	{
		atomicParadigm=new ZalmeRioAtomicParadigm();
		atomicParadigm.setName("");
		atomicParadigm.setDescription("");
	}
	
	/**
	 * Returns false, leaving every field unchanged, when the configuration has no paradigm with
	 * this id. Otherwise it also builds a log browsing manager from the paradigm's data source and
	 * attaches it to the clone.
	 */
	protected boolean intiFromDataSource(String atomicId) throws Exception
	{
		atomicParadigm=(ZalmeRioAtomicParadigm)ConfigMgr.getInstance().getAtomicConfigManager().getParadigmById(atomicId);
		if(atomicParadigm==null)
			return false;
		//clone atomicPradigm
		atomicParadigm=(ZalmeRioAtomicParadigm)atomicParadigm.clone();
		id=atomicParadigm.getId();
		name=atomicParadigm.getName();
		description=atomicParadigm.getDescription();
		dataSourceId=atomicParadigm.getDataSourceId();
		XplgDataSource xpds=ConfigMgr.getInstance().getAtomicConfigManager().getDataSourceById(dataSourceId);
		LogBrowsingManager lbm=xpds.createLogBrowsingManager();
		atomicParadigm.setLbm(lbm);
		return true;
	}
	
	protected void initMetadataproperties(MQXMLLinearDataMapping.MapKey mapKey)
	{
		// The mapping key's own Properties object is shared, not copied, so later changes through
		// either reference are seen by both.
		metaDataProp=mapKey.metaDataProp;
	}
	
	public void updateAtomicParadigm()
	{
		if(atomicParadigm==null)
			createNewAtomicParadigm();

		// A null id keeps the id the paradigm already has. A null name is stored as an empty
		// string, while description and data source id are copied even when null.
		if(id!=null)
			atomicParadigm.setId(getId());
		if(name==null)
			name="";
		atomicParadigm.setName(getName());
		atomicParadigm.setDescription(getDescription());
		atomicParadigm.setDataSourceId(getDataSourceId());
	}
	
	public ZalmeRioAtomicParadigm getAtomicParadigm() {
		return atomicParadigm;
	}
	
	/**
	 * This pair and getMetaDataProp/setMetaDataProp read and write the same field.
	 */
	public Properties getMetaDataProperties() {
		return metaDataProp;
	}
	public void setMetaDataProperties(Properties metaDataProp) {
		this.metaDataProp = metaDataProp;
	}
	public String getDataSourceId() {
		return dataSourceId;
	}
	public void setDataSourceId(String dataSourceId) {
		this.dataSourceId = dataSourceId;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public Properties getMetaDataProp() {
		return metaDataProp;
	}
	public void setMetaDataProp(Properties metaDataProp) {
		this.metaDataProp = metaDataProp;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setAtomicParadigm(ZalmeRioAtomicParadigm atomicParadigm) {
		this.atomicParadigm = atomicParadigm;
	}
}
