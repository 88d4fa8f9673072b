/*
 * Builds the scanner setup for message-queue input. buildScanners groups the configured paradigms
 * by data source id and makes one ZalmeRioAtomicModelBuilder per id. It then wraps all of them in
 * a single MQAtomicModelBuilder that routes each queue message to the builders of the matching
 * ids. The result is exactly one AtomicBuildingScanner, stored in the inherited scanners array.
 * load must run after the data source, mapping and optional lbmDir setters, because buildScanners
 * reads them.
 */
package zalmerio.logic.atomic.data;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.logic.atomic.model.AtomicModelBuilder;
import zalmerio.logic.com.Publisher;
import zalmerio.logic.data.mapping.mq.MQDataSource;
import zalmerio.logic.data.mapping.mq.MQXMLLinearDataMapping;

/*
 * MQ based builder handler
 */
public class MQAtomicBuilderHandler extends AtomicBuilderHandler{
	//vars
	protected MQDataSource mqDataSource;
	protected MQXMLLinearDataMapping dataMapping;
	protected File lbmDir;
	
	/**
	 * dummy contractor
	 */
	public MQAtomicBuilderHandler()
	{
		
	}
	
	/**
	 * Any failure is logged and swallowed, so callers cannot tell from the return that no scanner
	 * was built.
	 */
	public void load() {
		try
		{
			buildScanners();
		}catch(Exception ex)
		{
			log.error("Failed to load mq builder handler",ex);
		}
	}

	/**build the scanner for this handler
	 * @throws Exception 
	 */
	protected void buildScanners() throws Exception
	{
		//get all paradigms
		AtomicModelParadigm[] paradigms = (AtomicModelParadigm[]) confManager.getParadigms();
	
		// Maps each data source id to the list of paradigms using it; a list is created on first
		// sight of an id, so every list holds at least one paradigm.
		HashMap scannersMap = new HashMap();
		
		//group according to data source
		for (int i=0;i<paradigms.length;i++)
		{
			ZalmeRioAtomicParadigm xap = (ZalmeRioAtomicParadigm)paradigms[i];
			ArrayList list = (ArrayList) scannersMap.get(xap.getDataSourceId());
			if (list == null)
			{
				list = new ArrayList();
				scannersMap.put(xap.getDataSourceId(), list);
			}
			list.add(xap);
		}
		
		Publisher publisher = getPublisher();
		Set keys = scannersMap.keySet();
		// Maps each data source id to its builder. The value is null when no browsing manager was
		// found; MQAtomicModelBuilder skips ids whose builder is null.
		HashMap lbmToBuilder = new HashMap();
		Object k;
		ArrayList list;
	
		for (Iterator iter = keys.iterator();iter.hasNext();)
		{
			k = iter.next();
			list = (ArrayList) scannersMap.get(k);
			//build builder
			AtomicModelBuilder builder = createBuilder(
					(ZalmeRioAtomicParadigm[])list.toArray(new ZalmeRioAtomicParadigm[list.size()]));
			lbmToBuilder.put(k, builder);
		}
		
		AtomicBuildingScanner scanner =  new AtomicBuildingScanner(getDataSessionRuntime());
		scanner.setPublisher(getPublisher());
		// All per-id builders sit behind this one MQ builder, because a single queue feeds every
		// data source.
		MQAtomicModelBuilder[] builders = new MQAtomicModelBuilder[1];
		builders[0]= new MQAtomicModelBuilder(getMqDataSource(),getDataMapping(),lbmToBuilder);

		scanner.setBuilders(builders);
		// The only scanner is told to initialise first.
		scanner.setDoInitFirst(true);
		scanners = new AtomicBuildingScanner[1];
		scanners[0]= scanner;
	}
	
	protected AtomicBuildingScanner createScanner(Publisher publisher,AtomicModelBuilder[] builders) throws Exception
	{
		AtomicBuildingScanner scanner =  new AtomicBuildingScanner(getDataSessionRuntime());
		scanner.setBuilders(builders);
		scanner.setPublisher(publisher);
		return scanner;	
	}
	
	/**
	 * Uses the first paradigm's data source id, which is shared by the whole group. With lbmDir
	 * unset, the manager is looked up by id. Otherwise it is read from "<id>.xml" in that
	 * directory; for example, id orders and directory conf give conf/orders.xml. Returns null when
	 * no manager is obtained.
	 */
	protected AtomicModelBuilder createBuilder(ZalmeRioAtomicParadigm[] paradigms) throws Exception 
	{		
		
		LinearBrowsingManager lbm = null;
		if (lbmDir == null)
			lbm = SiteManagment.getInstance().getLogBrowserManager(paradigms[0].getDataSourceId());
		else
			lbm = SiteManagment.getInstance().getLogBrowserFromFile(new File(lbmDir, paradigms[0].getDataSourceId()+".xml"));
		ZalmeRioAtomicModelBuilder result = null;
		if (lbm != null)
		{
			// Keeps the raw input on each result, so buildAtomic can store it as the model's data
			// string.
			lbm.setAddOrigDataToResult(true);
			lbm.setUsingProxy(false);
			result = new ZalmeRioAtomicModelBuilder(lbm,paradigms);
		}
			
		return result;
	}
	
	//getters and setters
	public MQXMLLinearDataMapping getDataMapping() {
		return dataMapping;
	}
	public void setDataMapping(MQXMLLinearDataMapping dataMapping) {
		this.dataMapping = dataMapping;
	}
	public MQDataSource getMqDataSource() {
		return mqDataSource;
	}
	public void setMqDataSource(MQDataSource mqDataSource) {
		this.mqDataSource = mqDataSource;
	}

	public File getLbmDir() {
		return lbmDir;
	}

	public void setLbmDir(File lbmDir) {
		this.lbmDir = lbmDir;
	}
}
