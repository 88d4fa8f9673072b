/*
 * Plain holder for a tooltip's root result element, that root's total event count and a color.
 */
package zalmerio.eye.search.ui;

import java.awt.Color;

public class SearchGraphTooltip {
	
	/**
	 * Stays at -1 until set, so a caller can tell that no total was supplied.
	 */
	protected long rootTotalEvents = -1;
	protected SearchResultElement rootNodeResultElement;
	protected Color color;
	
	public long getRootTotalEvents()
	{
		return rootTotalEvents;
	}
	public void setRootTotalEvents(long rootTotalEvents) {
		this.rootTotalEvents = rootTotalEvents;
	}
	public SearchResultElement getRootNodeResultElement() {
		return rootNodeResultElement;
	}
	public void setRootNodeResultElement(SearchResultElement rootNodeResultElement) {
		this.rootNodeResultElement = rootNodeResultElement;
	}
	public Color getColor() {
		return color;
	}
	public void setColor(Color color) {
		this.color = color;
	}
}
