package zalmerio.logic.ui.graph;

import java.awt.Dimension;
import java.util.Map;

/**
 * Attribute keys and typed accessors for the map of a graph cell.
 */
public class LogicGrapgConstants {

	public static final String IMAGE_DIMENSION = "imageDimension";

	public static final String SHOW_NAMES = "showNames";

	public static final String NAME_COLOR = "nameColor";

	public static final String SELECTED = "selected";

	/**
	 * Returns the gaph image size
	 */
	public static final Dimension getImageSize(Map map) {
		Dimension dim = (Dimension) map.get(IMAGE_DIMENSION);
		if (dim == null)
			dim = new Dimension(32, 32);
		return dim;
	}

	/**
	 * Sets the graph image size
	 */
	public static final void setImageSize(Map map, Dimension dim) {
		map.put(IMAGE_DIMENSION, dim);
	}

	/**
	 * Returns true if names are visible aside the gaph
	 */
	public static final boolean isShowNames(Map map) {
		Boolean bol = (Boolean) map.get(SHOW_NAMES);
		if (bol != null)
			return bol.booleanValue();
		else
			return false;
	}

	/**
	 * Set to true to set names visible aside the gaph
	 */
	public static final void setShowNames(Map map, boolean flag) {
		map.put(SHOW_NAMES, new Boolean(flag));
	}

	/**
	 * Return the color of the names around the graph
	 */
	public static final String getNameColor(Map map) {
		// Null when no colour has been set.
		return (String) map.get(NAME_COLOR);
	}

	/**
	 * Set the color of the names around the graph
	 */
	public static final void setNameColor(Map map, String color) {
		map.put(NAME_COLOR, color);
	}

	/**
	 * Returns true if the cell is selected
	 */
	public static final boolean isSelected(Map map) {
		Boolean bol = (Boolean) map.get(SELECTED);
		if (bol != null)
			return bol.booleanValue();
		else
			return false;
	}

	/**
	 * Set true if the cell is selected
	 */
	public static final void setSelected(Map map, boolean flag) {
		map.put(SELECTED, new Boolean(flag));
	}
}
