/*
 * Pairs each marking color with one text, one to one, keeping per color a filter collection named
 * by the text that matches rows containing it. colorMarkingFilters (color to collection) and
 * textToColors (text to color) mirror each other, and every change bumps counter so callers can
 * spot updates by comparing its value.
 */
package zalmerio.eye.search;

import java.util.HashMap;

import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.StringFilter;

public class SearchColorMarking
{
	protected HashMap<String, FilterCollection> colorMarkingFilters = new HashMap<String, FilterCollection>();
	protected HashMap<String, String> textToColors = new HashMap<String, String>();
	/**
	 * Rises on each change call, even one that ends up changing nothing.
	 */
	protected int counter;

	public SearchColorMarking()
	{
		
	}
	
	public void addColorMarkingFilter(String color, String textToMark)
	{
		addColorMarkingFilter(color, textToMark, -1);
	}
	
	public void addColorMarkingFilter(String color, String textToMark, int colInd)
	{
		if(color != null && textToMark != null)
		{
			// ensure filter color and names do not duplicate
			// by removing the old ones
			counter++;
			// Dropping the text's old color and the color's old text first keeps pairs unique:
			// adding red and then blue for "error" leaves only blue.
			String currentColor = textToColors.remove(textToMark);
			if(currentColor != null)
			{
				colorMarkingFilters.remove(currentColor);
			}
			
			FilterCollection currentFc = colorMarkingFilters.remove(color);
			if(currentFc != null)
			{
				textToColors.remove(currentFc.getName());
			}
			
			// adding the new ones
			StringFilter sf = new StringFilter();
			FilterField ff = new FilterField();
			ff.setEntry(textToMark);
			sf.addField(ff);
			sf.setOperation("contains");
			// -1 sets no column restriction.
			if(colInd != -1)
			{
				sf.setForColumns(new int[] {colInd});
			}
			
			FilterCollection fc = new FilterCollection();
			fc.setName(textToMark);
			fc.addFilter(sf);
			
			colorMarkingFilters.put(color, fc);
			textToColors.put(textToMark, color);
		}
	}
	
	public void removeColorMarkingFilter(String color)
	{
		if(color != null)
		{
			counter++;
			FilterCollection fc = colorMarkingFilters.remove(color);
			if(fc != null)
			{
				String name = fc.getName();
				textToColors.remove(name);
			}
		}
	}

	public HashMap<String, FilterCollection> getColorMarkingFilters() 
	{
		return colorMarkingFilters;
	}

	public void setColorMarkingFilters(HashMap<String, FilterCollection> colorMarkingFilters) 
	{
		// textToColors is not rebuilt from the new map.
		this.colorMarkingFilters = colorMarkingFilters;
		counter++;
	}

	public int getCounter()
	{
		return counter;
	}

	public void setCounter(int counter)
	{
		this.counter = counter;
	}
	
}
