/*
 * Holds an ordered list of interval menu items that can be looked up by id string or by position,
 * together with an Integer separator set and a millisecond value, msToRound. Each lookup scans
 * menuItems linearly, so the list must be set before any lookup or toString call.
 */
package zalmerio.eye.util.ui;

import java.util.HashSet;
import java.util.List;

public class FixedIntervalsMenu {
	
	
	protected long msToRound;
	
	protected List<FixedIntervalMenuItem> menuItems = null;
	protected HashSet<Integer> menuItemsSeparators = null;
	
	public long getMsToRound() {
		return msToRound;
	}

	public void setMsToRound(long msToRound) {
		this.msToRound = msToRound;
	}
	
	public List<FixedIntervalMenuItem> getMenuItems() {
  	return menuItems;
  }

	public void setMenuItems(List<FixedIntervalMenuItem> menuItems) {
  	this.menuItems = menuItems;
  }

	public HashSet<Integer> getMenuItemsSeparators() {
  	return menuItemsSeparators;
  }

	public void setMenuItemsSeparators(HashSet<Integer> menuItemsSeparators) {
  	this.menuItemsSeparators = menuItemsSeparators;
  }

	/**
	 * The first item whose id equals fixedInterval wins, so a duplicate id resolves to its
	 * earliest item; returns null when none matches. fixedInterval must be non-null because equals
	 * is called on it.
	 */
	public String getFixedIntervalName (String fixedInterval) {
		for (int i = 0; i < menuItems.size(); i++) {
			if (fixedInterval.equals(menuItems.get(i).getId()))
				return menuItems.get(i).getName();
		}
		return null;
	}

	public String getFixedIntervalValue (String fixedInterval) {
		for (int i = 0; i < menuItems.size(); i++) {
			if (fixedInterval.equals(menuItems.get(i).getId()))
				return menuItems.get(i).getValue();
		}
		return null;
	}
	
	/**
	 * Returns -1 when there is no match; for example, ids [a, b] with "b" give 1.
	 */
	public int getFixedIntervalIndex (String fixedInterval) {
		for (int i = 0; i < menuItems.size(); i++) {
			if (fixedInterval.equals(menuItems.get(i).getId()))
				return i;
		}
		return -1;
	}
	
	
	/**
	 * An out-of-range index returns null rather than throwing; this is the inverse of
	 * getFixedIntervalIndex.
	 */
	public String getFixedIntervalByIndex (int index) {
		if (index < 0 || index >= menuItems.size())
			return null;
			
		return menuItems.get(index).getId();
	}

	public FixedIntervalMenuItem getFixedIntervalMenuItemByIndex (int index) {
		if (index < 0 || index >= menuItems.size())
			return null;
			
		return menuItems.get(index);
	}

	@Override
  public String toString() {
		// Produces text such as "Menu Items: {x,y}".
		StringBuffer buffer = new StringBuffer ();
		
		buffer.append ("Menu Items: {");

		for (int i = 0; i < menuItems.size(); i++) {
			if (i > 0)
				buffer.append(",");
			buffer.append(menuItems.get(i).toString());
		}

		buffer.append ("}");
		
		return buffer.toString();
  }
	
}
