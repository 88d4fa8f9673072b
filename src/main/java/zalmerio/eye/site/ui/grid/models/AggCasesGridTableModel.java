/*
 * Lists aggregation cases in a grid with name, type, source log and description columns plus
 * action cells that build javascript calls for edit and delete. init builds columns before data
 * because initData sizes each row by columns.length and writes cells 0 through 6. Cases come from
 * setCases or, if none were set, from the builder given through setBuilder; with neither, initData
 * returns before setting any data.
 */
package zalmerio.eye.site.ui.grid.models;

import java.util.ArrayList;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.reports.agg.admin.AggBuilderHelper;
import zalmerio.eye.reports.agg.admin.AggCaseBuilder;
import zalmerio.eye.reports.agg.admin.AggCaseDefinition;
import zalmerio.eye.reports.agg.admin.AggCaseTask;
import zalmerio.eye.reports.agg.admin.AggReportBuilder;
import zalmerio.eye.reports.agg.admin.DefaultLogAggCaseBuilder;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.GridValue;

public class AggCasesGridTableModel extends GridTableModel
{
	protected AggCaseBuilder[] reportTypes;

	protected AggReportBuilder builder;
		
	public void init()
	{
		initColumns();
		initFilters();
		initReportsRuntime();
		initData();
	}
	
	protected void initColumns()
	{
		ArrayList list = new ArrayList();

		list.add(GridTableHelper.createGridColumn(1, "Name", 250));
		list.add(GridTableHelper.createGridColumn(1, "Type", 150));
		list.add(GridTableHelper.createGridColumn(1, "Log", 200));
		list.add(GridTableHelper.createGridColumn(1, "Description", -1));
		
		GridTableHelper.addActionsGridColumn(3, 20, list);

		setColumns((GridColumn[]) list.toArray(new GridColumn[list.size()]));
	}
	
	protected void initFilters()
	{
		if (columns != null)
		{
			columns[0].setClientColumnFilter("text");
			columns[1].setClientColumnFilter("select");
			columns[2].setClientColumnFilter("text");
		}
	}
	
	protected void initReportsRuntime()
	{
		// Runs only when no cases were set and a builder exists, copying the builder's case
		// builders in index order.
		if (reportTypes == null && builder != null)
		{
			ArrayList list = new ArrayList();
			for (int i=0; i<builder.getReportTypesCount(); i++)				
			{
				list.add(builder.getReportTypeBuilderAt(i));
			}		
	
			reportTypes = (AggCaseBuilder[]) list.toArray(new AggCaseBuilder[list.size()]);
		}
	}
	
	protected void initData()
	{
	 	if (reportTypes == null)
	 		return;
	 	
		GridValue[][] data = new GridValue[reportTypes.length][columns.length];
	
		for (int i=0; i<reportTypes.length; i++)
		{
			AggCaseBuilder caseBuilder = reportTypes[i];	
			
			AggCaseDefinition caseDef = caseBuilder.getCaseDef();
						
			data[i][0] = new GridValue(caseDef.getName());
			data[i][1] = new GridValue(getTypeName(caseDef.getType()));
			data[i][2] = new GridValue(getSource(caseBuilder));
			data[i][3] = new GridValue(caseDef.getDesc());
			// Cell 4 holds empty text.
			data[i][4] = new GridValue("");
			
			data[i][5] = GridTableHelper.createActionGridValue(getBaseDirectory(), 1, "javascript:editCase(\"" + jsString(caseDef.getId())+"\",\"" + jsString(caseDef.getType())+"\",\"" + jsString(getTypeName(caseDef.getType())) + "\")");
			// [GRID_ROW_ID] is written into the link as literal text.
			data[i][6] = GridTableHelper.createActionGridValue(getBaseDirectory(), GridTableHelper.DELETE_ACTION_TYPE, "javascript:doReportTypeDelete(\"[GRID_ROW_ID]\",\"" + jsString(caseDef.getId())+"\",\"" + jsString(caseDef.getName()) + "\")");
		}
					 
		setData(data);
	}   
	
	private static String jsString(String value)
	{
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (Character.isLetterOrDigit(c) || c == ' ' || c == '_' || c == '-' || c == '.')
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}
	
	protected String getTypeName(String type)
	{
		return AggBuilderHelper.getCaseTypeName(type);
	}	
	
	/**
	 * Takes the log id from the task's configuration when it is a log aggregation config,
	 * otherwise from a default log case builder, then resolves it to the module member's name; a
	 * missing id, missing member or failed lookup gives an empty string, and failures are logged.
	 */
	protected String getSource(AggCaseBuilder caseBuilder)
	{
		String logId = null;
		AggCaseTask task = caseBuilder.getTask();
		if (task != null && task.getConf() instanceof LogAggregationConf)
		{
			LogAggregationConf aggConf = (LogAggregationConf)task.getConf();
			logId = aggConf.getLogId();
		}else if (caseBuilder instanceof DefaultLogAggCaseBuilder)
		{
			DefaultLogAggCaseBuilder logBuilder = (DefaultLogAggCaseBuilder)caseBuilder;
			logId = logBuilder.getLogId();
		}
		
		if (logId != null && logId.length() > 0)
		{
			try
			{
				ModuleMember member = SiteManagment.getInstance().getModuleMember(logId);				
				
				if (member == null)
					return "";
				
				return member.getName();
				
			}catch(Exception e)
			{
				log.error("Failed to get log name "+logId, e);
				return "";
			}
		}
		
		return "";
		
	}
	 
	public AggCaseBuilder[] getCases()
	{
		return reportTypes;
	}

	public void setCases(AggCaseBuilder[] cases)
	{
		this.reportTypes = cases;
	}
	
	public AggReportBuilder getBuilder()
	{
		return builder;
	}

	public void setBuilder(AggReportBuilder builder)
	{
		this.builder = builder;
	}

}
