/*
 * Turns the rows of a search result table into points for a map chart, summing the numeric last
 * cell of each row per location. init runs the parent setup and then initGraph, which makes the
 * chart, copies the map settings onto it and picks one of two builders by the map type. One
 * builder keys rows by country code, and the other places rows using IP lookups, coordinate
 * columns or country data. Both builders resolve locations through the geo service singleton,
 * merge rows that share a key, track the largest sum and give each entry a size scale relative to
 * it. The table result and map settings must be set before init, because initGraph reads them.
 */
package zalmerio.eye.site.ui.charts.models.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import zalmerio.eye.data.util.geoip.GeoIPLocation;
import zalmerio.eye.data.util.geoip.ZalmeRioGeoIPManager;
import zalmerio.eye.data.util.geoip.ZalmeRioGeoIPService;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.result.UISearchTableDataResult;
import zalmerio.eye.site.ui.charts.models.MapChartModel;
import zalmerio.eye.site.ui.charts.view.data.MapChartData;
import zalmerio.eye.site.ui.charts.view.data.MapChartDataSet;
import zalmerio.eye.site.ui.charts.view.types.MapChart;

public class SearchTableGeoIPChartModel extends MapChartModel
{
    /**
     * Keys of extra per-event data that initWorldGraph reads for coordinates when a row's cells
     * have none and no IP lookup supplied them.
     */
    protected static final String EXT_LAT = "ext.latitude";
    protected static final String EXT_LONG = "ext.longitude";
    
    /**
     * Source of the rows and column metadata; when it is null, initGraph still adds an empty data
     * set to the chart.
     */
    protected UISearchTableDataResult tableResult;
    
    /**
     * Passed to the chart in initGraph. The value "world_countries", in any letter case, selects
     * the country builder; any other value, including null, selects the world builder.
     */
    protected String mapType = null;
    protected String mapViewType = null;
    protected String mapChartType = null;
    
    protected String groupType = null;
    
    public SearchTableGeoIPChartModel()
    {
        super();
        chartType = "map";
    }

    @Override
    public void init()
    {
        super.init();
        initGraph();
    }
    
    protected void initGraph()
    {
        this.setChart(createChart(chartType));
        
        // Map settings are applied only when the created chart is a MapChart; other chart types
        // get none of them.
        if (chart instanceof MapChart) {
            ((MapChart) chart).setMapType(getMapType());
            ((MapChart) chart).setMapViewType(getMapViewType());
            ((MapChart) chart).setMapChartType(getMapChartType());
        }

        setWindowsWidth(windowsWidth);
        
        MapChartDataSet dataSet = new MapChartDataSet();
        
        if (tableResult != null) {
            
            List<UISearchDataModelEventWrapper> tableEventWrappers = tableResult.getSearchResultEventWrappers();
            if (tableEventWrappers != null && tableEventWrappers.size() > 0) {
                
                if (mapType != null && mapType.equalsIgnoreCase("world_countries")) {
                    initWorldCountriesGraph(dataSet, tableEventWrappers);
                } else {
                    initWorldGraph(dataSet, tableEventWrappers);
                }
            }
        }
        
        
        // The data set is added even when there were no rows, so each call adds exactly one data
        // set to the chart.
        chart.addDataSet(dataSet);
    }
    
    /**
     * Builds one entry per country code. The id column is "country code"; without it, the
     * "country" column is used and each name is converted to a code through the geo service.
     * Without metadata the id index stays 0, so the first cell is taken as the code.
     */
    protected void initWorldCountriesGraph(MapChartDataSet dataSet, List<UISearchDataModelEventWrapper> tableEventWrappers)
    {
                ZalmeRioGeoIPService service = ZalmeRioGeoIPManager.getInstance().getGeoService();
                // One location object is reused for every row and is reset before each country
                // expansion.
                GeoIPLocation location = new GeoIPLocation();
                    
                SearchResultTableDataRow tableEvent = null;
                Object[] data = null;
                List chartsDataList = new ArrayList();
                HashMap map = new HashMap();
                double maxValue = -1;
                
                SearchDataModelMeta meta = tableResult.getSearchDataModelMeta();
                int idIndex = 0;
                boolean getCountryCode = false;
                
                int countryIndex = -1;
                if (meta != null) {
                    SearchDataMetaQuery query = new SearchDataMetaQuery();
                    query.setColumnName("country code");
                    idIndex = meta.getColumnIndexByMeta(query);
                    
                    query.setColumnName("country");
                    countryIndex = meta.getColumnIndexByMeta(query);

                    // With neither column found, idIndex stays -1, and every row is skipped.
                    if (idIndex == -1) {
                        if (countryIndex >= 0) {
                            idIndex = countryIndex;
                            // Names in the country column must be turned into codes below, so this
                            // flag switches that branch on.
                            getCountryCode = true;
                        }
                    }
                }
                
                
                
                for (int i = 0; i < tableEventWrappers.size(); i++) {
                    
                    // Each wrapped event must be a SearchResultTableDataRow; the cast throws
                    // otherwise.
                    tableEvent = (SearchResultTableDataRow)tableEventWrappers.get(i).getEvent();
                    data = tableEvent.getRealData();
                    // The value is always the last cell, so a row needs at least two cells: one or
                    // more keys plus the number.
                    if (data == null || data.length < 2 || !(data[data.length-1] instanceof Number))
                        continue;
                    if (idIndex < 0 || data[idIndex] == null || data[idIndex].toString().trim().length() <= 0)
                        continue;
                    
                    double d = ((Number)data[data.length-1]).doubleValue();
                    // Zero, negative and NaN values are dropped, so every summed entry is
                    // positive.
                    if (Double.isNaN(d) || d <= 0)
                        continue;
                    
                    String id = data[idIndex].toString().trim();

                    if (id.length() == 0)
                        continue;
                    
                    String country = "";
                    // A name lookup that yields no code drops the row; the original name is kept
                    // for the tooltip.
                    if (getCountryCode) {
                        if (id.length() == 0)
                            continue;
                        
                        location.reset();
                        location.setCountryName(id);
                        service.expandCountryLocation(location);
                        country = id;
                        id = location.getCountryCode();
                        
                        if (id == null || id.length() == 0)
                            continue;
                    } else {
                        // With a code column, the name is looked up only for the tooltip. If the
                        // lookup leaves the name null or empty, the row is kept and the tooltip
                        // shows the code alone.
                        location.reset();
                        location.setCountryCode(id);
                        service.expandCountryLocation(location);
                        country = location.getCountryName();
                    }
                    
                    GeoIPLocation result = null;
                    // An id with a dot after its first character is treated as an IP address and
                    // replaced by the country code the service returns; a failed lookup drops the
                    // row.
                    if (id.indexOf(".") > 0) {
                        result = service.getLocation(location, id);
                        if (result == null)
                           continue;
                        id = result.getCountryCode();
                    }
                    
                    // The map merges entries by id, while the list keeps them in first-seen order
                    // for the data set.
                    MapChartData chartData = (MapChartData)map.get(id);
                    
                    if (chartData == null) {
                        chartData = new MapChartData();
                        chartData.setId(id);
                        map.put(id, chartData);
                        chartsDataList.add(chartData);
                    }
                    
                    chartData.setValue(chartData.getValue()+d);
                    
                    // The tooltip is rebuilt on every merge so it shows the running sum, cut to a
                    // whole number before formatting; for example, sums 12.7 and 3.6 give 16.3,
                    // which shows as 16.
                    String value = numberFormat.format((long)chartData.getValue());
                    chartData.setTooltip(chartData.getId()+(country != null && country.length() != 0 ? " ("+country+")" : "")+" "+value);
                    
                    // maxValue starts at -1 as an unset marker; since each sum is positive, the
                    // first entry always replaces it.
                    if (maxValue == -1 || chartData.getValue() > maxValue)
                        maxValue = chartData.getValue();
                }

                
               dataSet.setMaxValue(maxValue);
                
               for (int i = 0; i < chartsDataList.size(); i++) {
                   MapChartData chartData = (MapChartData)chartsDataList.get(i);
                   
                   // Scale is the entry's share of the largest sum, raised to about the next tenth
                   // and held at 0.2 or more. For example, 25 against a maximum of 100 gives 0.25,
                   // then about 0.3; 5 gives 0.05, then about 0.1, then 0.2. With no entries the
                   // loop doesn't run, so nothing is divided by the -1 maximum.
                   double scale = chartData.getValue()/maxValue;
                   scale += 0.1-(scale % 0.1);
                   if (scale < 0.2)
                       scale = 0.2;
                   
                    chartData.setScale(scale);
                    dataSet.addChartData(chartData);
               }
    }
    
    /**
     * Builds one point per location from rows that may carry an IP address, city, region, country,
     * country code or coordinates. Rows are summed by their full tooltip text, and only entries
     * that end up with a latitude are placed on the map.
     */
    protected void initWorldGraph(MapChartDataSet dataSet, List<UISearchDataModelEventWrapper> tableEventWrappers)
    {
        ZalmeRioGeoIPService service = ZalmeRioGeoIPManager.getInstance().getGeoService();
        GeoIPLocation location = new GeoIPLocation();
            
        SearchResultTableDataRow tableEvent = null;
        Object[] data = null;
        List chartsDataList = new ArrayList();
        HashMap map = new HashMap();
        double maxValue = -1;
        
        SearchDataModelMeta meta = tableResult.getSearchDataModelMeta();
        // The first column is taken as the IP by default, unless a named location column sits at
        // index 0. A column named "ip", "geoip" or "ext.geoip", tried in that order, overrides
        // both.
        int ipIndex = 0;
        
        int countryIndex = -1;
        int countryCodeIndex = -1;
        int regionIndex = -1;
        int cityIndex = -1;
        int latIndex = -1;
        int longIndex = -1;
        if (meta != null) {
            SearchDataMetaQuery query = new SearchDataMetaQuery();
            query.setColumnName("country");
            countryIndex = meta.getColumnIndexByMeta(query);
            if (countryIndex == 0)
                ipIndex = -1;
            
            query.setColumnName("countryCode");
            countryCodeIndex = meta.getColumnIndexByMeta(query);
            if (countryCodeIndex == 0)
                ipIndex = -1;
            
            query.setColumnName("region");
            regionIndex = meta.getColumnIndexByMeta(query);
            if (regionIndex == 0)
                ipIndex = -1;
            
            query.setColumnName("city");
            cityIndex = meta.getColumnIndexByMeta(query);
            if (cityIndex == 0)
                ipIndex = -1;
            
            query.setColumnName("latitude");
            latIndex = meta.getColumnIndexByMeta(query);
            if (latIndex == 0)
                ipIndex = -1;
            
            query.setColumnName("longitude");
            longIndex = meta.getColumnIndexByMeta(query);
            if (longIndex == 0)
                ipIndex = -1;
            
            query.setColumnName("ip");
            int index = meta.getColumnIndexByMeta(query);
            if (index == -1) {
                query.setColumnName("geoip");
                index = meta.getColumnIndexByMeta(query);
            }
            if (index == -1) {
                query.setColumnName("ext.geoip");
                index = meta.getColumnIndexByMeta(query);
            }
            
            if (index >= 0)
                ipIndex = index;
            
        }
        
        boolean getCountryInformations = false;
        
        // Country expansion is used only when the table has no latitude, IP, city or region column
        // but does have a country name or code; points then take their coordinates from that
        // expansion.
        if (latIndex == -1 && ipIndex == -1 && cityIndex == -1 && regionIndex == -1 && (countryCodeIndex >= 0 || countryIndex >= 0))
            getCountryInformations = true;
        
        // Stays true until two rows share a key; only then is the merged list re-sorted.
        boolean inOrder = true;
        
        for (int i = 0; i < tableEventWrappers.size(); i++) {
            tableEvent = (SearchResultTableDataRow)tableEventWrappers.get(i).getEvent();
            data = tableEvent.getRealData();
            if (data == null || data.length < 2 || !(data[data.length-1] instanceof Number))
                continue;
            
            double d = ((Number)data[data.length-1]).doubleValue();
            if (Double.isNaN(d) || d <= 0)
                continue;
            
            // With no IP column or a null IP cell, the IP is an empty string rather than null.
            String ip = (ipIndex != -1 && data[ipIndex] != null) ? data[ipIndex].toString().trim() : "";
            // A null in a country, code, city or region cell is read as an empty string.
            String country = (countryIndex == -1 || data[countryIndex] == null) ? "" : data[countryIndex].toString().trim();
            String countryCode = (countryCodeIndex == -1 || data[countryCodeIndex] == null) ? "" : data[countryCodeIndex].toString().trim();
            
            String city = (cityIndex == -1 || data[cityIndex] == null) ? "" : data[cityIndex].toString().trim();
            String region = (regionIndex == -1 || data[regionIndex] == null) ? "" : data[regionIndex].toString().trim();
            double lat = Double.NaN;
            // A missing coordinate column or a non-numeric cell leaves the value NaN, which later
            // means "no coordinates yet".
            Object latObj = (latIndex == -1) ? "" : data[latIndex];
            if (latObj instanceof Number)
                lat = ((Number)latObj).doubleValue();
                
            double longitude = Double.NaN;
            Object longObj = (longIndex == -1) ? "" : data[longIndex];
            if (longObj instanceof Number)
                longitude = ((Number)longObj).doubleValue();
            
            GeoIPLocation result = null;
            
            // The IP is looked up only when the row has no numeric latitude. A found location
            // overwrites every location field of the row, and a failed lookup drops the row.
            if (Double.isNaN(lat) && (ip != null && ip.indexOf(".") > 0)) {
                result = service.getLocation(location, ip);
                if (result == null)
                   continue;
                
                countryCode = result.getCountryCode();
                country = result.getCountryName();
                city = result.getCity();
                region = result.getRegion();
                lat = result.getLatitude();
                longitude = result.getLongitude();
            }
            
            if (getCountryInformations) {
                // With neither a name nor a code there is nothing to expand, so the row is
                // dropped.
                if (country.length() == 0 && countryCode.length() == 0)
                    continue;
                
                location.reset();
                location.setCountryCode(countryCode);
                location.setCountryName(country);
                // Known coordinates are handed to the expansion along with the name and the code.
                if (!Double.isNaN(lat)) {
                    location.setLatitude((float)lat);
                    location.setLongitude((float)longitude);
                }
                    
                service.expandCountryLocation(location);

                countryCode = location.getCountryCode();
                country = location.getCountryName();
                lat = location.getLatitude();
                longitude = location.getLongitude();
                // A row whose country can't be placed is dropped, because points need coordinates.
                if (!location.isLatitudeExists())
                    continue;
            } else if (Double.isNaN(lat) ) {
                // Last source of coordinates: extra event data under the two keys, read only when
                // the value is stored as a Double.
                Object obj = tableEvent.getExtEventData(EXT_LAT);
                if (obj instanceof Double)
                    lat = (Double)obj;
                
                obj = tableEvent.getExtEventData(EXT_LONG);
                if (obj instanceof Double)
                    longitude = (Double)obj;
            }
            
            String id = ip;
            StringBuffer buffer = new StringBuffer();
            
            if (id.length() == 0)
                id = city;
            else if (city.length() > 0)
                buffer.append(city);

            
            if (id.length() == 0) {
                id = country;
                // For the United States the region is joined to the country, so "United States"
                // with region "Texas" gives the key "United States Texas" and states stay apart.
                if (id.length() > 0 && id.equalsIgnoreCase("United States")) {
                    if (region.length() > 0)
                        id += " "+region;
                }
            } else if (country.length() > 0) {
                if (buffer.length() > 0)
                    buffer.append(" ");
                buffer.append(country);
                
                if (region.length() > 0 && country.equalsIgnoreCase("United States"))
                    buffer.append(" ").append(region);
            }
            
            if (id.length() == 0)
                id = countryCode;
            else if (countryCode.length() > 0 && country.length() == 0) {
                if (buffer.length() > 0)
                    buffer.append(" ");
                buffer.append(countryCode);
                
                if (region.length() > 0 && countryCode.equalsIgnoreCase("US"))
                    buffer.append(" ").append(region);
            }
            
            // When the table has an IP column, a row with no usable key is dropped; without one,
            // the row is kept under an empty key.
            if (id.length() == 0 && ipIndex != -1)
                continue;
            
            String tooltipLocation = id;
            if (buffer.length() > 0)
                tooltipLocation += " ("+buffer.toString()+")";
            
            // Merging by the full text with details, not by the bare id, keeps rows with the same
            // IP or city but different details apart, while each entry's id stays the bare key.
            MapChartData chartData = (MapChartData)map.get(tooltipLocation);
            
            if (chartData == null) {
                chartData = new MapChartData();
                chartData.setId(id);
                map.put(tooltipLocation, chartData);
                chartsDataList.add(chartData);
            } else {
                inOrder = false;
            }
            
            chartData.setValue(chartData.getValue()+d);
            
            // The tooltip is rewritten on each merge with the running sum, cut to a whole number.
            String value = numberFormat.format((long)chartData.getValue());
            chartData.setTooltip(tooltipLocation+" "+value);
            
            // The maximum counts entries with or without coordinates, so an entry that is never
            // placed can still set the scale of the placed ones.
            if (maxValue == -1 || chartData.getValue() > maxValue)
                maxValue = chartData.getValue();
            
            // Coordinates are set only while the entry still reports a NaN latitude, so later rows
            // for the same key don't move it.
            if (Double.isNaN(chartData.getLatitude()) && !Double.isNaN(lat)) {
                chartData.setLatitude(lat);
                chartData.setLongitude(longitude);
            }
        }
        
        MapChartData[] setData = (MapChartData[])chartsDataList.toArray(new MapChartData[chartsDataList.size()]);
        // When no key repeated, the list keeps table row order; otherwise entries are sorted by
        // summed value, largest first.
        if (!inOrder)
                Arrays.sort(setData, new Comparator() {

                @Override
                public int compare(Object arg0, Object arg1) {
                    MapChartData data0 = (MapChartData)arg0;
                    MapChartData data1 = (MapChartData)arg1;
                    
                    double value0 = data0.getValue();
                    double value1 = data1.getValue();
                    
                    return Double.compare(value1, value0);
                }

            });
        
        
       dataSet.setMaxValue(maxValue);
        
       for (int i = 0; i < setData.length; i++) {
           MapChartData chartData = setData[i];
           
            // Only entries with a latitude are added. Their scale is their share of the maximum,
            // raised to about the next tenth and held at 0.2 or more, so 50 of 200 gives 0.25 and
            // then about 0.3.
            if (!Double.isNaN(chartData.getLatitude())) {
               double scale = chartData.getValue()/maxValue;
               scale += 0.1-(scale % 0.1);
               if (scale < 0.2)
                   scale = 0.2;

                chartData.setScale(scale);
                dataSet.addChartData(chartData);
            }
       }
    }
    
    
    public UISearchTableDataResult getTableResult()
    {
        return tableResult;
    }

    public void setTableResult(UISearchTableDataResult tableResult)
    {
        this.tableResult = tableResult;
    }

    @Override
    public String getMapType() {
        return mapType;
    }

    @Override
    public void setMapType(String mapType) {
        this.mapType = mapType;
    }

    public String getGroupType()
    {
        return groupType;
    }

    public void setGroupType(String groupType)
    {
        this.groupType = groupType;
    }

    public String getMapViewType() {
        return mapViewType;
    }

    public void setMapViewType(String mapViewType) {
        this.mapViewType = mapViewType;
    }

    public String getMapChartType() {
        return mapChartType;
    }

    public void setMapChartType(String mapChartType) {
        this.mapChartType = mapChartType;
    }
}
