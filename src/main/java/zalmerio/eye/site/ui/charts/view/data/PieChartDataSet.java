/*
 * Finds a pie slice by label: it scans the inherited dataset list, casting each entry to
 * PieChartData, and returns the first whose label equals the argument, or null for a null label,
 * an empty list or no match.
 */
package zalmerio.eye.site.ui.charts.view.data;

public class PieChartDataSet extends ZalmeRioChartDataSet
{
    public PieChartData getChartData(Object label)
    {
        if(dataset!=null && dataset.size()>0 && label!=null)
        {
            for(int i=0;i<dataset.size();i++)
            {
                PieChartData data = (PieChartData) dataset.get(i);
                Object dataLabel = data.getLabel();
                
                if(dataLabel!=null && dataLabel.equals(label))
                {
                    return data;
                }
            }
        }
        
        return null;
    }
}
