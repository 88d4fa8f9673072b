/*
 * Static helpers for a transaction result view. needToCreateNewBuilder decides whether a cached
 * query still matches the current paradigm, session and filters. statuesHaveChanged totals the
 * selected status values. getCurrentPositionString turns a builder's last result into a position
 * label.
 */
package zalmerio.logic.ui;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.log.data.transactions.TransactionQuery;

public class TransResultHelper {

	/**
	 * Returns true when there is no query or when any compared setting differs. A null paradigmId
	 * or null session id skips that comparison. For each filter pair, null matches only null and
	 * non-null pairs are compared with equals.
	 */
	public static boolean needToCreateNewBuilder(String paradigmId,DataSessionRuntime dsr,FilterCollection fc,FilterCollection statusFilterFC,
			FilterCollection timeFilterFC,TransactionQuery tranQuery){
		
		if(tranQuery==null){
			return true;
		}
		String queryPid=tranQuery.getParadigmId();
		String queryDsrId=tranQuery.getSessionRuntimeId();
		if(
				(paradigmId!=null&&!paradigmId.equals(queryPid))||
				(dsr.getId()!=null&&!dsr.getId().equals(queryDsrId))||				
				(tranQuery.getSelectedFilterCollection()==null&&fc!=null)||
				(tranQuery.getSelectedFilterCollection()!=null&&fc==null)||
				(tranQuery.getSelectedFilterCollection()!=null&&!tranQuery.getSelectedFilterCollection().equals(fc))||
				(tranQuery.getStatusFilter()==null&&statusFilterFC!=null)||
				(tranQuery.getStatusFilter()!=null&&statusFilterFC==null)||
				(tranQuery.getStatusFilter()!=null&&!tranQuery.getStatusFilter().equals(statusFilterFC))||
				(tranQuery.getDbTimeFilter()==null&&timeFilterFC!=null)||
				(tranQuery.getDbTimeFilter()!=null&&timeFilterFC==null)||
				(tranQuery.getDbTimeFilter()!=null&&!tranQuery.getDbTimeFilter().equals(timeFilterFC))				
				)
		{			
			return true;
		}
		return false;
	}
	
	//compares the total number of selected status values with the query's
	public static boolean statuesHaveChanged(HashMap statuses,TransactionQuery tranQuery){
		// Returns false when the query or statuses is null. Otherwise it sums set sizes across
		// each map, counting null sets as zero, and returns true only when the sums match, so
		// {a:{1,2}} and {b:{3,4}} give true.
		if(tranQuery==null){
			return false;
		}
		HashMap queryStatuses=tranQuery.getStatuses();
		if(statuses==null){
			return false;
		}
		Iterator it=statuses.keySet().iterator();
		int statusMapSize=0;
		while(it.hasNext()){
			Set set=(Set)statuses.get(it.next());
			if(set!=null){
				statusMapSize+=set.size();
			}			
		}
		it=queryStatuses.keySet().iterator();
		int queryMapSize=0;
		while(it.hasNext()){
			Set set=(Set)queryStatuses.get(it.next());
			if(set!=null){
				queryMapSize+=set.size();
			}			
		}
		if(statusMapSize==queryMapSize){
			return true;			
		}else{
			return false;
		}
	}
	
	/**
	 * With no selected or status filter, the label is the 1-based position startIndex + offset +
	 * 1, e.g. start 20 and offset 4 give "25". The label is "na" when the window is empty or the
	 * position passes the total. With a filter, it shows where the current id lies between the
	 * first and last ids, parsed as doubles: 100, 200 and 150 give "50%", clamped to 0–100, and
	 * "na" when the first and last ids are equal.
	 */
	public static String getCurrentPositionString(TransResultBuilder builder){
		TransactionsResult result=builder.getLastResult();
		Transaction[] trans=result.getTransactions();		
		TransactionQuery tranQuery=builder.getTranQuery();
		FilterCollection fc=tranQuery.getSelectedFilterCollection();
		FilterCollection statusFilter=tranQuery.getStatusFilter();
		if(fc==null&&statusFilter==null){
			int pos=result.getStartIndex()+result.getOffset()+1;			
			String p=String.valueOf(builder.getTotalNumberOfTransactions()>0?pos:0);			
			if(trans==null||trans.length==0||pos>builder.getTotalNumberOfTransactions()){
				p="na";
			}
			return p;
		}else{
			double pos=builder.getInputOffset()+result.getStartIndex();
			double percent=0;
			Transaction ft=result.getFirstTransaction();
			Transaction lt=result.getLastTransaction();
			Transaction ct=result.getCurrentTransactionInCurrentWindow();
			double ftid=ft!=null?Double.parseDouble(ft.getId()):0;
			double ltid=lt!=null?Double.parseDouble(lt.getId()):0;
			double ctid=ct!=null?Double.parseDouble(ct.getId()):0;
			String p="na";
			if(ltid-ftid!=0){
				percent=((ctid-ftid)/(ltid-ftid)*100);
				if(percent<0){
					percent=0;
				}
				if(percent>100){
					percent=100;
				}
				DecimalFormat df=new DecimalFormat("##.#");
				p=df.format(percent)+"%";
			}			
			return p;
		}		
	}
}
