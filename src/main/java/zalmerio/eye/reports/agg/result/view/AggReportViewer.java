/*
 * Builds one display viewer per aggregation result from a report runtime and exposes them by
 * position or by type and id. init() reads the sub-report's result list and picks a viewer class
 * from each result's type string. Every viewer it keeps gets this object's base directory, user
 * context, runtimes and report, so those setters must run before init(). For group reports the
 * viewers are then put in a fixed type order, and each one has initBasic called. Until init() or
 * setReportResults runs, the results array is null and the count reads as zero.
 */
package zalmerio.eye.reports.agg.result.view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.agg.admin.LogAggReportGroup;
import zalmerio.eye.reports.agg.result.AggCaseResult;
import zalmerio.eye.reports.agg.result.AggDimsResult;
import zalmerio.eye.reports.agg.result.AggFunctionResult;
import zalmerio.eye.reports.agg.result.AggKnowledgeResult;
import zalmerio.eye.reports.agg.result.AggReportRuntime;
import zalmerio.eye.reports.agg.result.AggSimilarityResult;
import zalmerio.eye.reports.agg.result.AggSubReportRuntime;
import zalmerio.eye.site.UserContext;

public class AggReportViewer
{
    protected String baseDirectory = "";
    protected UserContext userContext = null;
    protected AggReportRuntime reportRuntime = null;
    protected AggSubReportRuntime subReportRuntime = null;
    protected Report report = null;

    /**
     * Null until init() or setReportResults assigns it; getReportResultsCount treats null as zero.
     */
    protected AggCaseResultViewer[] reportResults = null;

    public AggReportViewer()
    {
    }

    public AggReportViewer( AggReportRuntime reportRuntime )
    {
        setReportRuntime( reportRuntime );
    }

    public AggReportRuntime getReportRuntime()
    {
        return reportRuntime;
    }

    public void setReportRuntime( AggReportRuntime reportRuntime )
    {
        this.reportRuntime = reportRuntime;
    }


    /**
     * Rebuilds reportResults from scratch on each call, replacing any array passed to
     * setReportResults earlier.
     */
    public void init()
    {
        ArrayList results = new ArrayList();
        HashMap typeMap = new HashMap();

        if( reportRuntime != null )
        {
            try
            {
                // Overwrites any value given to setSubReportRuntime, but only when reportRuntime
                // is non-null.
                subReportRuntime = reportRuntime.getAggSubReportRuntime();

                if( subReportRuntime != null )
                {
                    List l = subReportRuntime.getReportTypeList();
                    FilterAggReportViewer filterViewer = null;

                    for( int i = 0 ; i < l.size() ; i++ )
                    {
                        AggCaseResult result = ( AggCaseResult )l.get( i );
                        String type = result.getType();
                        String group = result.getGroup();

                        AggCaseResultViewer viewer = null;

                        // Becomes false only for the second and later "logAgg" results, because
                        // the shared filter viewer is already in the list.
                        boolean addViewer = true;

                        if( type.equals( "logAgg" ) )
                        {
                            // all filter results share a single viewer
                            if( filterViewer == null )
                            {
                                filterViewer = new FilterAggReportViewer();
                            }
                            else
                            {
                                // With types logAgg, logDimsAgg, logAgg, the list gets the filter
                                // viewer and the dims viewer; the third result only joins the
                                // filter viewer, which keeps index 0 from the first logAgg.
                                addViewer = false;
                            }

                            filterViewer.addFilterResult( result );

                            viewer = filterViewer;
                        }
                        else if( type.equals( "logDimsAgg" ) )
                        {
                            DimsAggReportViewer dimViewer = new DimsAggReportViewer();
                            dimViewer.setResult( ( AggDimsResult )result );
                            viewer = dimViewer;
                        }
                        else if( type.equals( "logKnowledgeAgg" ) )
                        {
                            KnowledgeAggReportViewer knowViewer = new KnowledgeAggReportViewer();
                            knowViewer.setResult( ( AggKnowledgeResult )result );
                            viewer = knowViewer;
                        }
                        else if( type.equals( "logFunctionAgg" ) )
                        {
                            FunctionsAggReportViewer funcViewer = new FunctionsAggReportViewer();
                            funcViewer.setResult( ( AggFunctionResult )result );
                            viewer = funcViewer;
                        }
                        else if( type.equals( "logSimilarityAgg" ) )
                        {
                            SimilarityAggReportViewer simiViewer = new SimilarityAggReportViewer();
                            simiViewer.setResult( ( AggSimilarityResult )result );
                            viewer = simiViewer;
                        }

                        // A type matching none of the five strings leaves viewer null, so that
                        // result gets no viewer. The index set below is the position in the
                        // sub-report list, not in reportResults.
                        if( viewer != null && addViewer )
                        {
                            viewer.setBaseDirectory( baseDirectory );
                            viewer.setUserContext( userContext );
                            viewer.setReportRuntime( reportRuntime );
                            viewer.setSubReportRuntime( subReportRuntime );
                            viewer.setReport( report );
                            viewer.setIndex( i );
                            viewer.setType( type );

                            results.add( viewer );
                        }
                    }
                }
            }
            catch( Throwable e )
            {
                e.printStackTrace();
            }
        }

        // Runs even when reportRuntime is null, so after init() the array is empty rather than
        // null.
        reportResults = ( AggCaseResultViewer[] )results.toArray( new AggCaseResultViewer[ results.size() ] );

        if( report instanceof LogAggReportGroup )
        {
            // Sort keys are compared as strings. The digits "0" to "4" sort before "tranAgg" and
            // "tranFunctionAgg", and "tranAgg" sorts before "tranFunctionAgg". Unknown types keep
            // the default "0" and tie with logAgg. Arrays.sort on objects is stable, so ties keep
            // their list order.
            Arrays.sort( reportResults, new Comparator()
            {
                public int compare( Object arg0, Object arg1 )
                {
                    AggCaseResultViewer agg0 = ( AggCaseResultViewer )arg0;
                    AggCaseResultViewer agg1 = ( AggCaseResultViewer )arg1;

                    return getCompareValue( agg0 ).compareTo( getCompareValue( agg1 ) );
                }

                private String getCompareValue( AggCaseResultViewer agg )
                {
                    String compareValue = "0";

                    String type = agg.getType();

                    if( type.equals("logAgg") )
                    {
                        compareValue = "0";
                    }
                    else if( type.equals( "logDimsAgg" ) )
                    {
                        compareValue = "1";
                    }
                    else if( type.equals( "logKnowledgeAgg" ) )
                    {
                        compareValue = "2";
                    }
                    else if( type.equals( "logSimilarityAgg" ) )
                    {
                        compareValue = "3";
                    }
                    else if( type.equals( "logFunctionAgg" ) )
                    {
                        compareValue = "4";
                    }
                    else if( type.equals( "tranFunctionAgg" ) )
                    {
                        compareValue = "tranFunctionAgg";
                    }
                    else if( type.equals( "tranAgg" ) )
                    {
                        compareValue = "tranAgg";
                    }

                    return compareValue;
                }
            } );
        }

        // Runs after the sort, so viewers are initialised in display order.
        for( int i = 0 ; i < reportResults.length ; i++ )
        {
            reportResults[ i ].initBasic();
        }
    }

    public int getReportResultsCount()
    {
        return reportResults == null ? 0 : reportResults.length;
    }

    public AggCaseResultViewer getReportResultAt( int index )
    {
        return reportResults[ index ];
    }

    /**
     * Returns the first viewer whose type matches and whose id matches. A requested id starting
     * with "Filters" also matches a viewer whose id is exactly "Filters", so every filter id
     * resolves to the shared filter viewer. type and id must be non-null, since equals and
     * startsWith are called on them.
     */
    public AggCaseResultViewer getReportResult( String type, String id )
    {
        if( reportResults == null || reportResults.length == 0 ) return null;

        AggCaseResultViewer reportResult = null;

        for( int i = 0; i < reportResults.length; i++ )
        {
            reportResult = reportResults[ i ];

            if( type.equals( reportResult.getType() ) && ( id.equals( reportResult.getId() ) ||
                id.startsWith( "Filters" ) && reportResult.getId().equals( "Filters" ) ) ) break;

            // Reset so that a loop ending without a break returns null instead of the last viewer
            // checked.
            reportResult = null;
        }

        return reportResult;
    }

    public AggCaseResultViewer[] getReportResults()
    {
        return reportResults;
    }

    public void setReportResults( AggCaseResultViewer[] reportResults )
    {
        this.reportResults = reportResults;
    }

    public AggSubReportRuntime getSubReportRuntime()
    {
        return subReportRuntime;
    }

    public void setSubReportRuntime( AggSubReportRuntime subReportRuntime )
    {
        this.subReportRuntime = subReportRuntime;
    }

    public UserContext getUserContext()
    {
        return userContext;
    }

    public void setUserContext( UserContext userContext )
    {
        this.userContext = userContext;
    }

    public String getBaseDirectory()
    {
        return baseDirectory;
    }

    public void setBaseDirectory( String baseDirectory )
    {
        this.baseDirectory = baseDirectory;
    }

    public Report getReport()
    {
        return report;
    }

    public void setReport( Report report )
    {
        this.report = report;
    }
}
