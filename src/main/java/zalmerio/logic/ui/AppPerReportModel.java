/*
 * Serves transaction performance reports over a start/end time range. The constructor builds one
 * DbTransactionHandler and one TransactionStatisticsModel and shares both with the SLA chart and
 * the transaction chart. The chart methods return whatever String those charts generate. The count
 * methods ask the handler directly, using state 1 for plain counts and state 3 for error counts,
 * and return the numbers as strings.
 */
package zalmerio.logic.ui;

import java.util.Map;

import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.data.DbTransactionHandler;
import zalmerio.logic.ui.reports.TranSLAReportChart;
import zalmerio.logic.ui.reports.TransactionReportChart;

public class AppPerReportModel {
	TranSLAReportChart tslc = null;
	TransactionReportChart trc = null;
	DbTransactionHandler handler = null;
	TransactionStatisticsModel smodel = null;

	public AppPerReportModel(DataSessionRuntime dataSession) {
		handler = new DbTransactionHandler(dataSession);
		smodel=new TransactionStatisticsModel(dataSession);
		tslc = new TranSLAReportChart(handler, smodel);
		trc = new TransactionReportChart(handler, smodel);
	}

	public String createSLAForTransaction(String tranParadigmId,long start,long end)
	{
		return tslc.generateImage(tranParadigmId, start, end);
	}
	public String createSLAForAllTransaction(long start,long end)
	{
		return tslc.generateImage(start,end);
	}
	public String createChartForTransaction(String tranParadigmId,long start,long end)
	{
		return trc.generateImage(tranParadigmId, start, end);
	}
	public String createChartForAllTransaction(long start,long end)
	{
		return trc.generateImage(start,end);
	}
	public String getCountForTransaction(String tranParadigmId,long start,long end)
	{
		// The single id is wrapped in an array, and its count is read back from the returned map
		// under that same id.
		Map map = handler.getPeriodicTotalTrannsactionCountForState(new String[]{tranParadigmId}, start, end, 1);
		return ""+((Integer)map.get(tranParadigmId)).intValue();
	}
	public String getCountForAllTransaction(long start,long end)
	{
		return ""+handler.getCountForTransactionInState(start, end, 1);
	}
	public String getErrorCountForTransaction(String tranParadigmId,long start,long end)
	{
		Map map = handler.getPeriodicTotalTrannsactionCountForState(new String[]{tranParadigmId}, start, end, 3);
		return ""+((Integer)map.get(tranParadigmId)).intValue();
	}
	public String getErrorCountForAllTransaction(long start,long end)
	{
		return ""+handler.getCountForTransactionInState(start, end, 3);
	}
	public String createSLANumberForTransaction(String s_good,String s_bad)
	{
		// Both inputs must be decimal long strings, or parseLong throws NumberFormatException.
		long good = Long.parseLong(s_good);
		long bad = Long.parseLong(s_bad);
		long tranCnt = good;
		double value=0.0;
		tranCnt+=bad;
		long tranErr = bad;
		// The divisor is good + 2 × bad, because bad is already in tranCnt and is added again as
		// tranErr. For example, good=8 and bad=2 give 2/12 ≈ 16.67%, which rounds to 17 and
		// returns "83.0". Zero for both skips the division and returns "100.0".
		if((tranCnt + tranErr)!=0)
		{
			value = (double) tranErr/(tranCnt + tranErr);
			value*=100;
		}
		value = 100 - Math.round(value);
		return String.valueOf(value);
	}
}
