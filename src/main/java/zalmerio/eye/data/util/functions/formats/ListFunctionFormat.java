/*
 * Renders list data, or a string parsed into a list, as a table in which each element is split on
 * semicolons into the cells of one row. initProp reads the sort columns and direction from prop,
 * and the inner comparator reads those fields of the enclosing instance while rows are sorted.
 * format stores the parsed list as the result and then either the table model or the string
 * getDisplayString makes from it, depending on whether the query asks for a table model.
 * escapeHtml turns special characters into entities before cell text goes into HTML.
 */
package zalmerio.eye.data.util.functions.formats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ListFunctionFormat extends ZalmeRioFunctionFormat 
{
	/**
	 * Zero-based column indexes in priority order; initProp fills them from a one-based sortby
	 * property, and a null or empty array leaves rows in list order.
	 */
	protected int[] sortBy = new int[0];
	protected boolean ascend = true;
	
	
	public ListFunctionFormat()
	{
		setGraphType("bar");
	}

	protected void format(ZalmeRioFunctionFormatQuery query,ZalmeRioFunctionFormatResult result) 
	{
		
		// Null data leaves the result untouched; anything that is not a List is parsed from its
		// string form.
		Object data = query.getData();
		if(data!=null)
		{
			List list = null;
			if(data instanceof List)
			{
				list = (List)data;
			}else{
				list = convertStringToList(data.toString());
			}
			result.setResult(list);
			// An empty list gives an empty formatted string and no table model.
			if(list.size()>0)
			{
				FunctionFormatTableModel model = getDisplayTable(list);
				
				if(!query.isTableModel())
				{
					result.setResultFomat(getDisplayString(model));
				}else{
					
					result.setTableModel(model);
				}
				result.setMultiLineView(true);
			}else{
				result.setResultFomat("");
			}
		}
	}
	
	/**
	 * Strips one pair of surrounding braces and splits on commas, so "{a;1,b;2}" becomes ["a;1",
	 * "b;2"]; spaces after commas stay in the parts, null or empty input gives an empty list, and
	 * the list made by Arrays.asList has a fixed size.
	 */
	protected List convertStringToList(String data)
	{
		List result = new ArrayList();
		if(data!=null && data.length()>0)
		{
			data = data.trim();
			if(data.startsWith("{") && data.endsWith("}"))
			{
				data = data.substring(1,data.length()-1);
			}
			String[] arr = data.split(",");
			result = Arrays.asList(arr);
		}
		return result;
	}
	
	/**
	 * Starts from headernames split on semicolons, or the single name Value, and pads with
	 * numbered names up to maxKeys: headernames "Host" with maxKeys 3 gives Host, Value 2, Value
	 * 3. A list already at least maxKeys long is returned unchanged.
	 */
	protected String[] getHeaderNames(int maxKeys)
	{
		String[] result  = new String[]{"Value"};
		String names =prop.getProperty("headernames");
		if(names !=null && names.length()>0)
		{
			result = names.split(";");
		}
		if(result.length>0 && result.length<maxKeys)
		{
			String[] tmp = new String[maxKeys];
			System.arraycopy(result, 0, tmp, 0, result.length);
			for(int i=result.length;i<maxKeys;i++)
			{
				tmp[i]="Value "+(i+1);
			}
			result = tmp;
		}
		return result;
	}
	protected FunctionFormatTableModel getDisplayTable(List l)
	{
		// The column count is the largest number of semicolon-separated parts in any element; each
		// element must be a String or the cast throws ClassCastException.
		int maxKeys = 1;
		ArrayList list = new ArrayList();
		Iterator iter = l.iterator();
		while(iter.hasNext())
		{
			String key = (String)iter.next();
			
			String[] keys = key.split(";");
			if(keys.length>maxKeys)
			{
				maxKeys = keys.length;
			}
			list.add(new ListField(keys));			
		}
		ListField[] arr = (ListField[])list.toArray(new ListField[list.size()]);
		
		if(arr.length >1 && sortBy!=null && sortBy.length>0)
		{
			Arrays.sort(arr, new ListFieldComparator());
		}
		String[] names = getHeaderNames(maxKeys);
		FunctionFormatTableModel model = new FunctionFormatTableModel();
		// Rows are as wide as the header list; cells past a row's own parts stay null.
		String[][] data = new String[arr.length][names.length];
		for(int i=0;i<data.length;i++)
		{
			for(int j =0;j<arr[i].keys.length;j++)
			{
				data[i][j]= arr[i].keys[j];
			}
		}
		model.setHeaderNames(names);
		model.setData(data);
		return model;
	}
	/**
	 * Builds the same rows and sort as getDisplayTable but writes them as an HTML table, escaping
	 * each cell; a row with fewer parts than headers gets fewer cells.
	 */
	protected String getDisplayString(List l)
	{
		
		int maxKeys = 1;
		ArrayList list = new ArrayList();
		Iterator iter = l.iterator();
		while(iter.hasNext())
		{
			String key = (String)iter.next();
			
			String[] keys = key.split(";");
			if(keys.length>maxKeys)
			{
				maxKeys = keys.length;
			}
			list.add(new ListField(keys));			
		}
		ListField[] arr = (ListField[])list.toArray(new ListField[list.size()]);
		
		if(arr.length >1 && sortBy!=null && sortBy.length>0)
		{
			Arrays.sort(arr, new ListFieldComparator());
		}
		
		StringBuffer buffer = new StringBuffer();
		buffer.append("<table width=\"100%\" border=\"0\"  cellspacing=\"0\" cellpadding=\"0\" height=\"100%\">");
		String[] names =getHeaderNames(maxKeys);
		buffer.append("<tr height=\"20\" bgcolor=\"#D7DAF9\">");
		for(int i=0;i<names.length;i++)
		{
			buffer.append("<td style=\"padding-left:10\"><span class=\"REPORT_TABLE_SUB_HEADER\">").append(names[i]).append("</span></td>");
		}		
		buffer.append("</tr>");
		for(int i=0;i<arr.length;i++)
		{
			buffer.append("<tr>");
			for(int j =0;j<arr[i].keys.length;j++)
			{
				buffer.append("<td style=\"padding-left:10\"> <span class=\"REPORT_TABLE_TEXT\">").append(escapeHtml(arr[i].keys[j])).append("</span></td>");
			}			
			buffer.append("</tr>");
		}		
		buffer.append("</table>");		
		return buffer.toString();
	}
	
	/**
	 * Replaces the five HTML-special characters with entities; a null value becomes the text null.
	 */
	private static String escapeHtml(Object value)
	{
		String str = String.valueOf(value);
		StringBuffer sb = new StringBuffer(str.length());
		for(int i=0;i<str.length();i++)
		{
			char c = str.charAt(i);
			switch(c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	static class ListField
	{
		String[] keys;
		
		public ListField(String[] keys)
		{
			this.keys = keys;
		}
	}
	
	/**
	 * Compares rows column by column in sortBy order with case-sensitive String.compareTo,
	 * stopping at the first difference; descending order negates the result, and rows lacking
	 * every sort column compare equal.
	 */
	public class ListFieldComparator implements Comparator 
	{
		public int compare(Object o1, Object o2) 
		{
			ListField field1 = (ListField)o1;
			ListField field2 = (ListField)o2;
			int result = 0;
			int[] tmpSortby = sortBy;
			if(tmpSortby==null || tmpSortby.length==0)
			{
				tmpSortby = new int[0];
			}
			for(int i=0;i<tmpSortby.length;i++)
			{
				int index = tmpSortby[i];
				// A row lacking the sort column sorts after a row that has it; if both lack it,
				// that column counts as equal.
				if(field2.keys.length<=index)
				{
					if(field1.keys.length<=index)
					{
						continue;
					}
					result = -1;
					break;
				}
				
				if(field1.keys.length<=index)
				{
					result = 1;	
					break;					
				}
				result = field1.keys[index].compareTo(field2.keys[index]);
				if(result!=0)
				{
					break;
				}
			
			}
			if(ascend)
			{
				return result;
			}else{
				return (result==0)?0:-result;
			}
		}
	}
	@Override
	public boolean isMultiLine() {
		return true;
	}

	@Override
	protected void initProp() {
		
		if(prop==null)
		{
			return;
		}
		// sortby "2;1" becomes {1,0}; any part that does not parse, such as " 1" with a leading
		// space, sets sortBy to null and so turns sorting off.
		String sortStr = prop.getProperty("sortby","");
		if(sortStr.length()>0)
		{
			String[] sortByStr = sortStr.trim().split(";");
			sortBy = new int[sortByStr.length];
			for(int i=0;i<sortByStr.length;i++)
			{
				try
				{
					sortBy[i] = Integer.parseInt(sortByStr[i])-1;
				}catch(Exception ex)
				{
					sortBy = null;
					break;
				}
			}
		}
		// Only the exact text true keeps ascending order; any other non-empty value makes it
		// descending, and a missing property keeps the current setting.
		String asc = prop.getProperty("sortascend");
		if(asc!=null && asc.length()>0)
		{
			ascend = asc.equals("true");
		}
	}
	
	
	
}
