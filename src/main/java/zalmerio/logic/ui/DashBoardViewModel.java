/*
 * Produces dashboard chart images and the online transaction count. The constructor builds one
 * DbTransactionHandler and one TransactionStatisticsModel and passes them to six chart objects;
 * the bar chart gets only the handler. Each create method returns the String from one chart's
 * generate call, and the SLA trend chart serves both the overall SLA chart and the per-transaction
 * SLA trend. main constructs a model for a session whose id is "0" and discards it.
 */
package zalmerio.logic.ui;

import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.dashboard.ErrorDiversionChart;
import zalmerio.logic.ui.dashboard.SLALevelChart;
import zalmerio.logic.ui.dashboard.SLATrendChart;
import zalmerio.logic.ui.dashboard.TranTrendChart;
import zalmerio.logic.ui.dashboard.TransactionBarChart;
import zalmerio.logic.ui.dashboard.TransactionDiversionChart;
import zalmerio.logic.ui.data.DbTransactionHandler;

public class DashBoardViewModel
{
	DbTransactionHandler handler=null;
	TransactionStatisticsModel statmodel=null;
	ErrorDiversionChart dverr = null;
	TransactionDiversionChart trdvc = null;
	TranTrendChart trtrech = null;
	TransactionBarChart trbc = null;
	SLALevelChart slalc = null;
	SLATrendChart slatc = null;
	
	public DashBoardViewModel(DataSessionRuntime dataSession)
	{
		handler=new DbTransactionHandler(dataSession);
		statmodel=new TransactionStatisticsModel(dataSession);
		dverr = new ErrorDiversionChart(handler, statmodel);
		trdvc = new TransactionDiversionChart(handler, statmodel);
		trtrech = new TranTrendChart(handler, statmodel);
		trbc = new TransactionBarChart(handler);
		slalc = new SLALevelChart(handler, statmodel);
		slatc = new SLATrendChart(handler, statmodel);
	}
	
	public String createTransactionOnlineBarImage()
	{
		return trbc.generateImage();
	}
	
	public String createTransactionDiveristPieImage()
	{
		return trdvc.generateImage();
	}
	
	public String createTransactionErrorPieImage()
	{
		return dverr.generateImage();
	}
	
	public String createTransactionTrenChartImage()
	{
		return trtrech.generateImage();
	}
	
	public String createTransactionSLAPieImage()
	{
		return slalc.generateImage();
	}
	
	public String createTransactionSLAChartImage()
	{
		return slatc.generateImage();
	}
	public String createPerTransactionSLATrendImage()
	{
		return slatc.generateTransactioSLAImage();
	}
	
	
	public String getOnlineTransaction()
	{
		// The handler's count is turned into a decimal string with String.valueOf.
		return String.valueOf(handler.getCountForOnlineTransaction());
	}
	
	public static void main(String[] args)
	{
		// The id is set to "0" before construction, since the handlers take the session when the
		// constructor runs.
		DataSessionRuntime dsr = new DataSessionRuntime();
		dsr.setId("0");
		new DashBoardViewModel(dsr);
	}
}
