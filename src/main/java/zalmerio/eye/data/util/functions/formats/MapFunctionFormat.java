/*
 * Renders map data, or a string parsed into a map, as a table in which each key is split on
 * semicolons into key columns and the value fills the last column. Values that parse as numbers
 * are turned into Doubles so they sort numerically. The inner comparator reads the sortBy, ascend
 * and autoAscend fields of the enclosing instance and sorts either by value alone, when sortby is
 * empty, or by the header names listed in sortby. getTopKeysNames reuses that comparator to return
 * the leading keys, and getKeysValues hands back the map itself.
 */
package zalmerio.eye.data.util.functions.formats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import zalmerio.eye.util.ZalmerioUtil;

public class MapFunctionFormat extends ZalmeRioFunctionFormat 
{
	/**
	 * Header names rather than indexes; at sort time they are looked up in the names from
	 * getHeaderNames, so a name that matches no header has no effect.
	 */
	protected String[] sortBy = new String[0];
	protected boolean ascend = true;
	/**
	 * True until a sortascend property is read; while true, the default value sort of two numbers
	 * is reversed, so with ascend also true larger numbers come first.
	 */
	protected boolean autoAscend = true;
	
	
	public MapFunctionFormat()
	{
		setGraphType("bar");
	}

	@Override
	protected void initProp() 
	{
		if(prop==null)
		{
			return;
		}
		String sortStr = prop.getProperty("sortby","");
		if(sortStr.length()>0)
		{
			// The whole string is trimmed once before splitting, so spaces around the semicolons
			// stay part of the names.
			sortBy = sortStr.trim().split(";");
		}
		String asc = prop.getProperty("sortascend");
		if(asc!=null && asc.length()>0)
		{
			// Only the exact text true gives ascending order; setting it also stops autoAscend
			// from reversing numeric value sorts.
			setAscend(asc.equals("true"));
			autoAscend = false;
		}
	}
	protected void format(ZalmeRioFunctionFormatQuery query,ZalmeRioFunctionFormatResult result) 
	{
		Object data = query.getData();
		if(data!=null)
		{
			Map map = null;
			if(data instanceof Map)
			{
				map = (Map)data;
			}else{
				map = convertStringToMap(data.toString());
			}
			result.setResult(map);
			// An empty map gives an empty formatted string and no table model.
			if(map.size()>0)
			{
				FunctionFormatTableModel model = getDisplayTable(map);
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
	 * Strips one pair of surrounding braces and hands the rest to
	 * ZalmerioUtil.getPropertiesFromString with a comma separator; null or empty input gives an
	 * empty HashMap.
	 */
	protected Map convertStringToMap(String data)
	{
		Map result = new HashMap();
		if(data!=null && data.length()>0)
		{
			data = data.trim();
			if(data.startsWith("{") && data.endsWith("}"))
			{
				data = data.substring(1,data.length()-1);
			}			
			result = ZalmerioUtil.getPropertiesFromString(data,",",false);
		}
		return result;
	}
	
	/**
	 * Defaults to Key and Value; the last name always labels the value column and the names before
	 * it are padded with numbered key names up to maxKeys key columns, so headernames "Host;Count"
	 * with maxKeys 3 gives Host, Key 2, Key 3, Count. A single name is not padded.
	 */
	protected String[] getHeaderNames(int maxKeys)
	{
		String[] result  = new String[]{"Key","Value"};
		String names =prop.getProperty("headernames");
		if(names !=null && names.length()>0)
		{
			result = names.split(";");
		}
		if(result.length>1 && result.length<maxKeys+1)
		{
			String[] tmp = new String[maxKeys+1];
			System.arraycopy(result, 0, tmp, 0, result.length-1);
			for(int i=result.length-1;i<maxKeys;i++)
			{
				tmp[i]="Key "+(i+1);
			}
			tmp[tmp.length-1]=result[result.length-1];
			result = tmp;
		}
		return result;
	}
	protected FunctionFormatTableModel getDisplayTable(Map map)
	{
		int maxKeys = 1;
		ArrayList list = new ArrayList();
		Iterator iter = map.entrySet().iterator();
		while(iter.hasNext())
		{
			Map.Entry entry = (Map.Entry)iter.next();
			String key = (String)entry.getKey();
			Object value = entry.getValue();
			// String values that parse as numbers become Doubles so the comparator orders them
			// numerically, for example 10 after 9 rather than before it; other values stay as they
			// are.
			if(value!=null && value instanceof String)
			{
				try
				{
					value = new Double((String)value);
				}catch(Exception ex)
				{
					//ignore
				}
			}
			String[] keys = key.split(";");
			if(keys.length>maxKeys)
			{
				maxKeys = keys.length;
			}
			list.add(new MapField(keys,value));			
		}
		MapField[] arr = (MapField[])list.toArray(new MapField[list.size()]);
		
		String[] names =getHeaderNames(maxKeys);
		// The name-to-position map lets the comparator turn sortby names into column indexes; a
		// single row needs no sort.
		if(arr.length>1)
		{
			HashMap mapToIndex = new HashMap();
			for(int i=0;i<names.length;i++)
			{
				mapToIndex.put(names[i],new Integer(i));
			}
			Arrays.sort(arr, new MapFieldComparator(mapToIndex));
		}
		FunctionFormatTableModel model = new FunctionFormatTableModel();
		String[][] data = new String[arr.length][names.length];
		for(int i=0;i<data.length;i++)
		{
			for(int j =0;j<arr[i].keys.length;j++)
			{
				data[i][j]= arr[i].keys[j];
			}
			// The value always goes into the last column, after the key parts; a null value throws
			// NullPointerException here.
			data[i][names.length-1]=arr[i].value.toString();
		}
		model.setHeaderNames(names);
		model.setData(data);
		return model;
	}
	/**
	 * Builds the same sorted rows as getDisplayTable and writes them as an HTML table, with each
	 * key part and then the value in its own escaped cell.
	 */
	protected String getDisplayString(Map map)
	{
		int maxKeys = 1;
		ArrayList list = new ArrayList();
		Iterator iter = map.entrySet().iterator();
		while(iter.hasNext())
		{
			Map.Entry entry = (Map.Entry)iter.next();
			String key = (String)entry.getKey();
			Object value = entry.getValue();
			if(value!=null && value instanceof String)
			{
				try
				{
					value = new Double((String)value);
				}catch(Exception ex)
				{
					//ignore
				}
			}
			String[] keys = key.split(";");
			if(keys.length>maxKeys)
			{
				maxKeys = keys.length;
			}
			list.add(new MapField(keys,value));			
		}
		MapField[] arr = (MapField[])list.toArray(new MapField[list.size()]);
		
		String[] names =getHeaderNames(maxKeys);
		if(arr.length>1)
		{
			HashMap mapToIndex = new HashMap();
			for(int i=0;i<names.length;i++)
			{
				mapToIndex.put(names[i],new Integer(i));
			}
			Arrays.sort(arr, new MapFieldComparator(mapToIndex));
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append("<table width=\"100%\" border=\"0\"  cellspacing=\"0\" cellpadding=\"0\" height=\"100%\">");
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
			buffer.append("<td style=\"padding-left:10\"> <span class=\"REPORT_TABLE_TEXT\">").append(escapeHtml(arr[i].value)).append("</span></td>");
			buffer.append("</tr>");
		}		
		buffer.append("</table>");		
		return buffer.toString();
	}
	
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
	
	static class MapField
	{
		String[] keys;
		Object value;
		
		public MapField(String[] keys,Object value)
		{
			this.keys = keys;
			this.value = value;
		}
	}
	
	public class MapFieldComparator implements Comparator 
	{
		/**
		 * Maps header names to column positions; the last position is the value column.
		 */
		HashMap namesToIndex = new HashMap();
		
		public MapFieldComparator(HashMap namesToIndex)
		{
			this.namesToIndex = namesToIndex;
		}
		public int compare(Object o1, Object o2) 
		{
			MapField field1 = (MapField)o1;
			MapField field2 = (MapField)o2;
			int result = 0;
			
			// Without sortby the value alone decides: two Doubles compare numerically, reversed
			// while autoAscend holds, and any other pair compares case-insensitively by text, so a
			// number against a non-numeric string compares as text.
			if(sortBy==null || sortBy.length==0)
			{
				if(field1.value instanceof Double && field2.value instanceof Double)
				{
					result = ((Double)field1.value).compareTo((Double)field2.value);
					if(autoAscend)
					{
						result=-result;
					}
				}else{
					result = field1.value.toString().toLowerCase().compareTo(field2.value.toString().toLowerCase());
				}
			}else{
				for(int i=0;i<sortBy.length;i++)
				{
					// A sortby name absent from the headers is skipped, so if none match, every
					// pair compares equal and the sort keeps the map's iteration order.
					Integer integer = (Integer)namesToIndex.get(sortBy[i]);
					if(integer==null ||integer.intValue()==-1)
					{
						continue;
					}
					int index = (int)integer;
					// The last header names the value column.
					if(index==namesToIndex.size()-1)
					{
						// The value column compares like the default case but without the
						// autoAscend reversal; equal values fall through to the next sort name.
						if(field1.value instanceof Double && field2.value instanceof Double)
						{
							result = ((Double)field1.value).compareTo((Double)field2.value);
						}else{
							result = String.valueOf(field1.value).toLowerCase().compareTo(String.valueOf(field2.value).toLowerCase());
						}
						if(result!=0)
						{
							break;
						}
						continue;
					}
					// A row that has the key column sorts before one that lacks it; the second row
					// is checked first, so two rows both lacking it give -1.
					if(field2.keys.length<=index)
					{
						result = -1;
						break;
					}
					
					if(field1.keys.length<=index)
					{
						result = 1;	
						break;					
					}
					// Key parts compare without regard to case, unlike the list format.
					result = field1.keys[index].toLowerCase().compareTo(field2.keys[index].toLowerCase());
					if(result!=0)
					{
						break;
					}
				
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

	public boolean isAscend() {
		return ascend;
	}

	public void setAscend(boolean ascend) {
		this.ascend = ascend;
	}
	/**
	 * Sorts with an empty name map, so when sortby is empty the default value order applies and
	 * when it is set every pair compares equal and the map's order stays. Returns at most max
	 * keys, each rejoined from its parts with semicolons; null data gives null.
	 */
	@Override
	public String[] getTopKeysNames(ZalmeRioFunctionFormatQuery query,int max) 
	{
		Object data = query.getData();
		if(data!=null)
		{
			Map map = null;
			if(data instanceof Map)
			{
				map = (Map)data;
			}else{
				map = convertStringToMap(data.toString());
			}
			
			ArrayList list = new ArrayList();
			Iterator iter = map.keySet().iterator();
			while(iter.hasNext())
			{
				String key = (String)iter.next();
				Object value = map.get(key);
				if(value instanceof String)
				{
					try
					{
						value = new Double((String)value);
					}catch(Exception ex)
					{
						//ignore
					}
				}
				String[] keys = key.split(";");
				list.add(new MapField(keys,value));			
			}
			MapField[] arr = (MapField[])list.toArray(new MapField[list.size()]);
			if(arr.length>1)
			{
				HashMap mapToIndex = new HashMap();
				Arrays.sort(arr, new MapFieldComparator(mapToIndex));
			}
			// With max 0 or an empty map the result is an empty array.
			String[] result = new String[arr.length>max?max:arr.length];
			for(int i=0;i<result.length;i++)
			{
				StringBuffer buffer = new StringBuffer();
				for(int j=0;j<arr[i].keys.length;j++)
				{
					if(j>0)
					{
						buffer.append(";");
					}
					buffer.append(arr[i].keys[j]);
				}
				result[i]= buffer.toString();
			}
			return result;
		}
		return null;
	}
	/**
	 * Returns the caller's map itself when data is a Map, otherwise a newly parsed map; null data
	 * gives null.
	 */
	@Override
	public Map getKeysValues(ZalmeRioFunctionFormatQuery query) {
		
		Object data = query.getData();
		if(data!=null)
		{
			Map map = null;
			if(data instanceof Map)
			{
				map = (Map)data;
			}else{
				map = convertStringToMap(data.toString());
			}
			return map;
		}else{
			return null;
		}
	}	
	
	
	
}
