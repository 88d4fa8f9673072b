/*
 * Applies a list of "transactionId,filterId" strings to stored session filters. Each entry is
 * split at its last comma. The matching filter collection is then loaded from a
 * SessionFilterManager for that transaction, or newly built for the three named status-error ids.
 * It is given the shared definition-unit map and then saved or updated, depending on whether it
 * has an id. Newly built status-error filters are also added to the transaction paradigm's
 * routine-filter map under key "-1", and the transaction's filters are rewritten through the
 * configuration builder.
 */
package zalmerio.logic.ui.admin;

import java.util.HashMap;
import java.util.HashSet;

import zalmerio.eye.admin.helpers.DashboardAdminHelper;
import zalmerio.eye.computation.impl.FilterComputationDefUnit;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.filters.SessionFilterManager;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class TransactionDashboardAdminHelper extends DashboardAdminHelper {
	public void updateFilters(String[] transFilters, FilterComputationDefUnit defUnit, HashMap defUnitsMap)
	{
		SessionFilterManager sdfmgr=null;
		FilterCollection fc=null;
		boolean newSystemFilter=false;
		
		if(transFilters!=null)
		{
			for(int i=0;i<transFilters.length;i++)
			{
				newSystemFilter=false;
				String v=transFilters[i];
				// The last comma is used so a transaction id containing commas stays whole:
				// "a,b,time_error" gives tranId "a,b" and filterId "time_error". Entries with no
				// comma, or with a trailing comma, are skipped.
				int index=v.lastIndexOf(",");
				if(index!=-1&&index!=v.length()-1)
				{
					String tranId=v.substring(0,index);
					String filterId=v.substring(index+1);
					// Because a trailing comma was ruled out above, filterId is never empty here,
					// so only the three error names mark a new system filter.
					if(filterId==null||filterId.length()==0||filterId.equals("time_error")||filterId.equals("flow_error")||filterId.equals("data_error"))
						newSystemFilter=true;
					if(tranId!=null&&tranId.length()>0)
					{
						sdfmgr=new SessionFilterManager(tranId);
						if(!newSystemFilter)
							fc=sdfmgr.getFilterCollectionById(filterId);
						else
						{
							// status error filter type for the system filter id
							int type=0;
							if(filterId.equals("time_error"))
								type=2;
							else if(filterId.equals("flow_error"))
								type=4;
							else if(filterId.equals("data_error"))
								type=5;
							fc=sdfmgr.createStatusErrorFilterCollection(type);
							// Clearing the id makes the check below choose saveDataFilter, so the
							// built collection is stored as a new filter rather than updated.
							fc.setId("");
						}
						if(fc!=null)
							fc.setDefUnits(defUnitsMap);
					}
					if(fc==null)
						continue;
					String fcId=fc.getId();
					if(fcId==null||fcId.length()==0)
						sdfmgr.saveDataFilter(fc);
					else
						sdfmgr.updateDataFilter(fc);
					if(newSystemFilter)
					{
						BrainConfigurationRepository rep=BrainConfigurationRepository.getRepository();
						TransactionParadigm t=rep.getTransactionParadigmById(tranId);
						if(t!=null)
						{
							HashMap map=(HashMap)t.getFiltersForRoutinesMap();
							
							// The id set under key "-1" in the paradigm's own map is fetched or
							// created in place. fc.getId() is read after the save, so whatever id
							// the save left on the collection is what gets registered.
							HashSet set=(HashSet)map.get("-1");
							if(set==null)
							{
								set=new HashSet();
								map.put("-1",set);
							}
							set.add(fc.getId());
							rep.getTranConfigBuilder().updateTransactionFilters(t);
						}
					}
				}
			}
		}
	}
}
