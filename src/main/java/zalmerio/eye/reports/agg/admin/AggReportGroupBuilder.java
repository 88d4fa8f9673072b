/*
 * Builder for aggregation report groups that adds nothing of its own; both constructors simply
 * defer to the base group builder.
 */
package zalmerio.eye.reports.agg.admin;

import zalmerio.eye.reports.group.ReportGroup;
import zalmerio.eye.reports.group.ReportGroupBuilder;

public class AggReportGroupBuilder extends ReportGroupBuilder 
{
	public AggReportGroupBuilder()
	{		
	}
	
	public AggReportGroupBuilder(ReportGroup report)
	{
		super(report);		
	}	
}
