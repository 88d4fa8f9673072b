/*
 * Builds scanners that read straight from log browsing managers. Paradigms are grouped by data
 * source id, each group gets one ZalmeRioAtomicModelBuilder, and each builder gets its own
 * AtomicBuildingScanner sharing the handler's publisher. The resulting array replaces the
 * inherited scanners field.
 */
package zalmerio.logic.atomic.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.logic.atomic.model.AtomicModelBuilder;
import zalmerio.logic.com.Publisher;

/*
 * ZalmeRio log browser based builder handler
 */
public class ZalmeRioAtomicBuilderHandler extends AtomicBuilderHandler{

	public ZalmeRioAtomicBuilderHandler()
	{
		
	}
	
	/**
	 * Failures are logged and not rethrown, so the scanners field may keep its earlier value.
	 */
	public void load() {
		try
		{
			buildScanners();
		}catch(Exception ex)
		{
			log.error("Failed to load zalmerio builder handler",ex);
		}
	}

	protected void buildScanners() throws Exception
	{
		//get all paradigms
		AtomicModelParadigm[] paradigms = (AtomicModelParadigm[]) confManager.getParadigms();
	
		// Each id's list is created on first use and always holds at least one paradigm, which
		// createBuilder relies on when it reads the first element.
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
		// HashMap gives no iteration order, so the scanner order, and which scanner is first, is
		// not fixed.
		Collection col = scannersMap.values();
		ArrayList scannersList = new ArrayList();
		
		//iterate scanner
		for (Iterator iter = col.iterator();iter.hasNext();)
		{
			ArrayList list = (ArrayList)iter.next();
			//build builder
			AtomicModelBuilder[] builders = new AtomicModelBuilder[]
			                                         {createBuilder(
			                                        		 (ZalmeRioAtomicParadigm[])list.toArray(new ZalmeRioAtomicParadigm[list.size()]))};
			//build scanner
			AtomicBuildingScanner scanner = createScanner(publisher, builders);
			if (scanner != null)
				scannersList.add(scanner);
		}
		
		scanners = (AtomicBuildingScanner[])scannersList.toArray(new AtomicBuildingScanner[scannersList.size()]);
		
		// Only the first scanner is marked to initialise first; the rest keep the default.
		if (scanners.length > 0)
			scanners[0].setDoInitFirst(true);
	}
	
	protected AtomicBuildingScanner createScanner(Publisher publisher,AtomicModelBuilder[] builders) throws Exception
	{
		AtomicBuildingScanner scanner =  new AtomicBuildingScanner(getDataSessionRuntime());
		scanner.setBuilders(builders);
		scanner.setPublisher(publisher);
		return scanner;	
	}
	
	/**
	 * Looks up the manager by the group's shared data source id and returns null when none exists.
	 */
	protected AtomicModelBuilder createBuilder(ZalmeRioAtomicParadigm[] paradigms) throws Exception
	{		
		
		LinearBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(paradigms[0].getDataSourceId());
		ZalmeRioAtomicModelBuilder result = null;
		if (lbm != null)
		{
			lbm.setAddOrigDataToResult(true);
			result = new ZalmeRioAtomicModelBuilder(lbm,paradigms);
		}
		return result;
	}

	public static void main(String[] args) throws Exception 
	{
	}
}
