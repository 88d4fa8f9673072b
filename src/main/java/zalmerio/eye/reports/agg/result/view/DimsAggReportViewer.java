/*
 * Shows a dimensions aggregation result as charts and as a grid table, including comparison views
 * that split rows by whether their source unit is marked as compared. initBasic only sets up the
 * shared state, while init also records the row count and builds a pie chart and an optional
 * over-time line chart. getTableViewer chooses the compare or simple table builder from the
 * report's class. The initColumns, initFilters and initData methods fill an AggCaseTableModel's
 * columns, client filters and cells. The new, old and both-compare variants key each row by source
 * report name, optional host and context, filter rows by that key and pass the remaining rows to
 * the shared initData. setResult must be called before any of these.
 */
package zalmerio.eye.reports.agg.result.view;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntimeUnit;
import zalmerio.eye.reports.agg.admin.AggReportCompare;
import zalmerio.eye.reports.agg.result.AggDimsResult;
import zalmerio.eye.reports.agg.result.AggReportHelper;
import zalmerio.eye.reports.agg.result.DimResult;
import zalmerio.eye.site.ui.grid.GridColumn;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridValue;

public class DimsAggReportViewer
    extends AggCaseResultViewer
{
    /**
     * Set through setResult; init and initBasic do nothing while it is null, while the table
     * methods read it without a check.
     */
    protected AggDimsResult result = null;

    public void initBasic()
    {
        if( result != null ) initAggCaseResult( result );
    }

    public void init()
    {
        if( result != null )
        {
            initAggCaseResult( result );
            setTotalOfResults( result.getDimsResults().length );
            initGraphs();
        }
    }

    /**
     * Passes a fixed 10 as the count to every chart helper, whatever row count init recorded. If
     * genDimsPie returns null, no graph is added at all, not even the over-time chart.
     */
    protected void initGraphs()
    {
        int totalOfResults = 10;

        String path = AggReportHelper.genDimsPie( result, Color.decode( "#FFFFFF" ), pieColors, 250, 200, totalOfResults, isSaveImage() );
        // The helper's path is relative; the viewer's base directory is prefixed to form the shown
        // path.
        String piePath = path == null ? null : getBaseDirectory() + path;

        if( path != null )
        {
            if( isShowPie() )
            {
                AggReportHelper.PieChartInfo pieChartInfo = AggReportHelper.genDimsPieChartInfo( result, 250, 200, totalOfResults );
                graphsList.add( new AggResultViewerGraph( "Summary", piePath, pieChartInfo ) );
            }

            if( isOverTime() )
            {
                try
                {
                    AggReportHelper.OverTimeChartInfo overTimeChartInfo = AggReportHelper.genDimsXYChartInfo( getReportRuntime(), getSubReportRuntime(), result, 250, 200, totalOfResults );
                    // When the pie is also shown the line chart takes half the configured width,
                    // e.g. 800 becomes 400, so both fit side by side.
                    String lineDimsChartPath = getBaseDirectory() + AggReportHelper.genDimsLineGraph( getReportRuntime(), getSubReportRuntime(), result, Color.decode( "#FFFFFF" ), pieColors, isShowPie() ? getLineGraphWidth() / 2 : getLineGraphWidth(), getLineGraphHeight(), totalOfResults, isSaveImage() );
                    graphsList.add( new AggResultViewerGraph( "Contexts Over time", lineDimsChartPath, overTimeChartInfo ) );
                }
                catch( Exception e )
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public AggDimsResult getResult()
    {
        return result;
    }

    public void setResult( AggDimsResult result )
    {
        this.result = result;
    }

    public AggResultViewerTable[] getTableViewer()
    {
        if( getReport() instanceof AggReportCompare ) return createCompareResultViewerTable( "" );

        return createSimpleResultViewerTable( "" );
    }

    /**
     * Column layout is: optional source column, then one column per configured name (or a single
     * "Name"), then "Total", then an optional "Previous Total". For names {Host, App} with source
     * and compare on, that gives 5 columns.
     */
    protected void initColumns( AggCaseTableModel model, InitInfo initInfo )
    {
        ArrayList gridColumns = new ArrayList();

        if( initInfo.showSource )
        {
            gridColumns.add( GridTableHelper.createGridColumn( 1, getSourceDispayName(), 150 ) );
        }

        if( result.getColumnsNames() == null ) gridColumns.add( GridTableHelper.createGridColumn( 1, "Name", -1 ) );
        else
        {
            String[] names = result.getColumnsNames();

            for( int i = 0; i < names.length; i++ )
            {
                gridColumns.add( GridTableHelper.createGridColumn( 1, names[ i ], -1 ) );
            }
        }

        gridColumns.add( GridTableHelper.createGridColumn( 2, "Total", 50 ) );

        if( initInfo.showCompareColumn ) gridColumns.add( GridTableHelper.createGridColumn( 2, "Previous Total", 100 ) );

        model.setColumns( ( GridColumn[] )gridColumns.toArray( new GridColumn[ gridColumns.size() ] ) );
    }

    /**
     * With the 5-column example, columns 0 to 2 get text filters, column 0 is then switched to
     * select, and columns 3 and 4 get number filters. Tables of one column or none get no filters.
     */
    protected void initFilters( AggCaseTableModel model, InitInfo initInfo )
    {
        GridColumn[] columns = model.getColumns();

        if( columns != null && columns.length > 1 )
        {
            for( int i = 0; i < columns.length - ( initInfo.showCompareColumn ? 2 : 1 ); i++ )
            {
                columns[ i ].setClientColumnFilter( "text" );
            }

            if( initInfo.showSource )
            {
                columns[ 0 ].setClientColumnFilter( "select" );
            }

            if( initInfo.showCompareColumn )
            {
                columns[ columns.length - 2 ].setClientColumnFilter( "number" );
            }

            columns[ columns.length - 1 ].setClientColumnFilter( "number" );
        }
    }

    protected void initData( AggCaseTableModel model, InitInfo initInfo )
    {
        initData( model, result.getDimsResults(), initInfo, null );
    }

    /**
     * Builds one row per DimResult. Context parts fill the name cells, the total follows them, and
     * when compareMap is given and the compare column is on, the previous total comes from
     * compareMap. Context parts beyond the name columns are dropped, and missing parts leave those
     * cells null.
     */
    protected void initData( AggCaseTableModel model, DimResult[] dims, InitInfo initInfo, Map compareMap )
    {
        boolean multiColumns = result.getColumnsNames() != null;

        int colCount = model.getColumnsCount();
        GridValue[][] data = new GridValue[ dims.length ][ colCount ];
        boolean showSource = initInfo.showSource;

        for( int i = 0; i < dims.length; i++ )
        {
            String name = dims[ i ].getContext() == null ? "" : dims[ i ].getContext();
            // multi-column contexts are joined with "*^*"
            String[] names = multiColumns ? name.split( "\\*\\^\\*" ) : new String[]{ name };

            int j = 0;

            if( showSource )
            {
                Report rep = dims[ i ].getSourceUnit() == null ? null : dims[ i ].getSourceUnit().getReport();

                if( rep != null ) data[ i ][ 0 ] = new GridValue( rep.getReportName() );
                else data[ i ][ 0 ] = new GridValue();
            }

            // Stops before the last column, or before the last two when a previous total will be
            // written. With 4 columns (source, Host, App, Total) and no compare, j runs 0 to 2,
            // filling cells 1 and 2 from context "web*^*api".
            for( ; j < ( compareMap == null || !initInfo.showCompareColumn ? colCount - 1 : colCount - 2 ); j++ )
            {
                if( j < names.length ) data[ i ][ showSource ? j + 1 : j ] = new GridValue( names[ j ] );
            }

            // j has reached the first numeric column, so the total lands just after the name
            // columns.
            data[ i ][ j ] = new GridValue( String.valueOf( dims[ i ].getTotal() ) );

            if( compareMap != null && initInfo.showCompareColumn )
            {
                // The key is built exactly as in the compare methods. Report "Orders", host "srv1"
                // and context "web" give "Orders (srv1)_web"; without a report name the key is
                // just the context.
                String key = name;

                String sourceName = null;
                ReportRuntimeUnit sourceUnit = dims[ i ].getSourceUnit();

                if( sourceUnit != null )
                {
                    Report report = sourceUnit.getReport();

                    if( report != null )
                    {
                        sourceName = report.getReportName();

                        if( sourceName != null )
                        {
                            if( sourceUnit != null && sourceUnit.getSourceInfo() != null )
                            {
                                String hostname = sourceUnit.getSourceInfo().getHostName();
                                if( hostname != null && hostname.length() > 0 ) sourceName = sourceName + " (" + hostname + ")";
                            }

                            key = sourceName + "_" + key;
                        }
                    }
                }

                // A key with no entry in compareMap shows 0 as the previous total.
                Long l = ( Long )compareMap.get( key );
                long total = l == null ? 0l : l.longValue();

                data[ i ][ j + 1 ] = new GridValue( String.valueOf( total ) );
            }
        }

        model.setData( data );
    }

    /**
     * Keeps the rows whose source unit is compared, dropping any whose key also appears on another
     * row. Rows with a null source unit never count as compared, so they are only used to exclude
     * matching keys and are never shown.
     */
    protected void initNewData( AggCaseTableModel model, InitInfo initInfo )
    {
        ArrayList simpleData = new ArrayList();
        boolean savedData = true;

        HashSet newDataNamesSet = new HashSet();
        DimResult[] dims = result.getDimsResults();

        for( int i = 0; i < dims.length; i++ )
        {
            ReportRuntimeUnit sourceUnit = dims[ i ].getSourceUnit();
            String sourceName = null;

            if( sourceUnit != null )
            {
                Report report = sourceUnit.getReport();

                if( report != null )
                {
                    sourceName = report.getReportName();

                    if( sourceName != null )
                    {
                        if( sourceUnit != null && sourceUnit.getSourceInfo() != null )
                        {
                            String hostname = sourceUnit.getSourceInfo().getHostName();
                            if( hostname != null && hostname.length() > 0 ) sourceName = sourceName + " (" + hostname + ")";
                        }
                    }
                }
            }

            String name = dims[ i ].getContext() == null ? "" : dims[ i ].getContext();
            String key = name;

            if( sourceName != null ) key = sourceName + "_" + key;

            // The same test is repeated in the other compare methods; only a non-null unit
            // reporting isCompared() counts as compared.
            savedData = dims[ i ].getSourceUnit() != null && dims[ i ].getSourceUnit().isCompared();

            if( savedData ) simpleData.add( dims[ i ] );
            else newDataNamesSet.add( key );
        }

        ArrayList newSimpleData = new ArrayList();

        for( int i = 0; i < simpleData.size(); i++ )
        {
            DimResult dimResult = ( DimResult )simpleData.get( i );

            String name = dimResult.getContext() == null ? "" : dimResult.getContext();
            String key = name;

            ReportRuntimeUnit sourceUnit = dimResult.getSourceUnit();
            String sourceName = null;

            if( sourceUnit != null )
            {
                Report report = sourceUnit.getReport();

                if( report != null )
                {
                    sourceName = report.getReportName();

                    if( sourceName != null )
                    {
                        if( sourceUnit != null && sourceUnit.getSourceInfo() != null )
                        {
                            String hostname = sourceUnit.getSourceInfo().getHostName();
                            if( hostname != null && hostname.length() > 0 ) sourceName = sourceName + " (" + hostname + ")";
                        }

                        key = sourceName + "_" + key;
                    }
                }
            }

            if( !newDataNamesSet.contains( key ) ) newSimpleData.add( dimResult );
        }

        initData( model, ( DimResult[] )newSimpleData.toArray( new DimResult[ newSimpleData.size() ] ), initInfo, null );
    }

    /**
     * Mirrors initNewData. It keeps rows whose non-null source unit is not compared and drops
     * those whose key also appears on a compared row or a row with a null unit.
     */
    protected void initOldData( AggCaseTableModel model, InitInfo initInfo )
    {
        ArrayList simpleData = new ArrayList();
        boolean savedData = false;

        HashSet oldDataNamesSet = new HashSet();
        DimResult[] dims = result.getDimsResults();

        for( int i = 0; i < dims.length; i++ )
        {
            ReportRuntimeUnit sourceUnit = dims[ i ].getSourceUnit();
            String sourceName = null;

            if( sourceUnit != null )
            {
                Report report = sourceUnit.getReport();

                if( report != null )
                {
                    sourceName = report.getReportName();

                    if( sourceName != null )
                    {
                        if( sourceUnit != null && sourceUnit.getSourceInfo() != null )
                        {
                            String hostname = sourceUnit.getSourceInfo().getHostName();
                            if( hostname != null && hostname.length() > 0 ) sourceName = sourceName + " (" + hostname + ")";
                        }
                    }
                }
            }

            String name = dims[ i ].getContext() == null ? "" : dims[ i ].getContext();
            String key = name;

            if( sourceName != null ) key = sourceName + "_" + key;

            // A null source unit makes savedData false here too, so those rows land in the
            // exclusion set in both the old and the new views.
            savedData = dims[ i ].getSourceUnit() != null && !dims[ i ].getSourceUnit().isCompared();

            if( savedData ) simpleData.add( dims[ i ] );
            else oldDataNamesSet.add( key );
        }

        ArrayList oldSimpleData = new ArrayList();

        for( int i = 0; i < simpleData.size(); i++ )
        {
            DimResult dimResult = ( DimResult )simpleData.get( i );

            String name = dimResult.getContext() == null ? "" : dimResult.getContext();
            String key = name;

            ReportRuntimeUnit sourceUnit = dimResult.getSourceUnit();
            String sourceName = null;

            if( sourceUnit != null )
            {
                Report report = sourceUnit.getReport();

                if( report != null )
                {
                    sourceName = report.getReportName();

                    if( sourceName != null )
                    {
                        if( sourceUnit != null && sourceUnit.getSourceInfo() != null )
                        {
                            String hostname = sourceUnit.getSourceInfo().getHostName();
                            if( hostname != null && hostname.length() > 0 ) sourceName = sourceName + " (" + hostname + ")";
                        }

                        key = sourceName + "_" + key;
                    }
                }
            }

            if( !oldDataNamesSet.contains( key ) ) oldSimpleData.add( dimResult );
        }

        initData( model, ( DimResult[] )oldSimpleData.toArray( new DimResult[ oldSimpleData.size() ] ), initInfo, null );
    }

    /**
     * Sums the totals of the rows that are not compared by key into compareData. It keeps a
     * compared row only when its key has a sum and both totals are zero or both are positive.
     * Compared rows for "Orders_web" total 5 against other rows of 2 and 3 give a sum of 5, so the
     * row is kept with Previous Total 5.
     */
    protected void initBothCompareData( AggCaseTableModel model, InitInfo initInfo )
    {
        ArrayList simpleData = new ArrayList();
        boolean savedData = true;

        HashMap compareData = new HashMap();
        DimResult[] dims = result.getDimsResults();

        for( int i = 0; i < dims.length; i++ )
        {
            ReportRuntimeUnit sourceUnit = dims[ i ].getSourceUnit();
            String sourceName = null;

            if( sourceUnit != null )
            {
                Report report = sourceUnit.getReport();

                if( report != null )
                {
                    sourceName = report.getReportName();

                    if( sourceName != null )
                    {
                        if( sourceUnit != null && sourceUnit.getSourceInfo() != null )
                        {
                            String hostname = sourceUnit.getSourceInfo().getHostName();
                            if( hostname != null && hostname.length() > 0 ) sourceName = sourceName + " (" + hostname + ")";
                        }
                    }
                }
            }

            String name = dims[ i ].getContext() == null ? "" : dims[ i ].getContext();
            String key = name;

            if( sourceName != null ) key = sourceName + "_" + key;

            savedData = dims[ i ].getSourceUnit() != null && dims[ i ].getSourceUnit().isCompared();

            if( savedData ) simpleData.add( dims[ i ] );
            else
            {
                Long total = ( Long )compareData.get( key );

                // Several rows of the same key accumulate: 2 and then 3 store 5.
                if( total == null ) total = new Long( dims[ i ].getTotal() );
                else total = new Long( total.longValue() + dims[ i ].getTotal() );

                compareData.put( key, total );
            }
        }

        ArrayList newSimpleData = new ArrayList();

        for( int i = 0; i < simpleData.size(); i++ )
        {
            DimResult dimResult = ( DimResult )simpleData.get( i );

            String name = dimResult.getContext() == null ? "" : dimResult.getContext();
            String key = name;

            ReportRuntimeUnit sourceUnit = dimResult.getSourceUnit();
            String sourceName = null;

            if( sourceUnit != null )
            {
                Report report = sourceUnit.getReport();

                if( report != null )
                {
                    sourceName = report.getReportName();

                    if( sourceName != null )
                    {
                        if( sourceUnit != null && sourceUnit.getSourceInfo() != null )
                        {
                            String hostname = sourceUnit.getSourceInfo().getHostName();
                            if( hostname != null && hostname.length() > 0 ) sourceName = sourceName + " (" + hostname + ")";
                        }

                        key = sourceName + "_" + key;
                    }
                }
            }

            Long compareTotalLong = ( Long )compareData.get( key );
            if( compareTotalLong != null )
            {
                long total = dimResult.getTotal();
                long compareTotal = compareTotalLong.longValue();

                // A row that went from 0 to positive or from positive to 0 is dropped, e.g. a
                // current total of 4 against a previous total of 0.
                if( ( total == 0l && compareTotal == 0l ) || ( total > 0l && compareTotal > 0l ) ) newSimpleData.add( dimResult );
            }
        }

        // compareData is the map initData reads to fill the Previous Total cell.
        initData( model, ( DimResult[] )newSimpleData.toArray( new DimResult[ newSimpleData.size() ] ), initInfo, compareData );
    }
}
