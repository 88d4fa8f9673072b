package zalmerio.eye.reports.health.ui;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Helper class to hold all the graph costom legend items 
 * and produce an html table  representation of them.
 *
 */
public class HealthViewLegend 
{
	String baseDir;
	/**
	 * Relative to baseDir; each color has its own subdirectory holding a gif of the same name.
	 */
	String colorImagesDir = "images/dashboard/colors/";
	HashMap legend = new HashMap();
	String tblCls;
	String trCls;
	String tdCls;
	
	public void addLegnedItem(LegendItem item)
	{
		// Items with no name are dropped silently, because the name is the map key.
		if(item == null || item.getName() == null)
		{
			return;
		}
		// A second item with the same name replaces the first.
		legend.put(item.getName(), item);
	}
	
	public String[] getLegendNames()
	{
		String[] names = (String[]) legend.keySet().toArray(new String[legend.size()]);
		// Names are sorted so the legend rows come out in alphabetical order, not insertion order.
		Arrays.sort(names);
		return names;
	}
	
	public String getAsHtmlTable()
	{
		String[] names = getLegendNames();
		
		StringBuffer sb = new StringBuffer();
		
		sb.append("<table ");
		
		if(tblCls != null)
		{
			sb.append("class=\"" + tblCls + "\"");
		}
		sb.append(">\n");
		
		for(int i = 0; i < names.length; i++)
		{
			LegendItem item = (LegendItem)legend.get(names[i]);
			if(item == null)
			{
				continue;
			}
			
			String color = item.getColor();
			// If baseDir is null this path starts with "null". For color "red": baseDir +
			// "images/dashboard/colors/red/red.gif".
			String img = baseDir + colorImagesDir + color + "/" + color + ".gif";
			
			//A row in the table
			sb.append("<tr " + (trCls != null ? "class=\"" + trCls + "\"" : "") + ">\n");
			
			//Start the first table column with the image
			sb.append("<td>");
			sb.append("<img border=\"0\" src=\"" + img + "\">");
			sb.append("</td>\n");
			
			//Start the second table column with the name
			sb.append("<td " + (tdCls != null ? "class=\"" + tdCls + "\"" : "") + ">\n");
			// The name is written without escaping, so it is inserted as raw html.
			sb.append(names[i]); 
			sb.append("</td>\n");
			
			//End the row
			sb.append("</tr>\n");
		}
		
		//End the table
		sb.append("</table>");
		
		return sb.toString();
	}

	public String getBaseDir() {
		return baseDir;
	}

	public void setBaseDir(String baseDir) {
		this.baseDir = baseDir;
	}

	public String getTblCls() {
		return tblCls;
	}

	public void setTblCls(String tblCls) {
		this.tblCls = tblCls;
	}

	public String getTdCls() {
		return tdCls;
	}

	public void setTdCls(String tdCls) {
		this.tdCls = tdCls;
	}

	public String getTrCls() {
		return trCls;
	}

	public void setTrCls(String trCls) {
		this.trCls = trCls;
	}

}
