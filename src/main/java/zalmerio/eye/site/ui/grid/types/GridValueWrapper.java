/*
 * Carries one grid cell's value with optional CSS class names, inline styles, links, tooltips and
 * image paths, and renders them as cell HTML through the static getGridCellText overloads. Links
 * and image paths may hold a [BASE_DIRECTORY] token, which rendering and getLink replace with the
 * base directory when one is set. Tooltips and image paths are matched to links or images by
 * index, and are used only when their arrays have the same length. The factory methods build
 * text-link and image-link wrappers, and each cell also carries a LinkToWrapper and an update
 * flag.
 */
package zalmerio.eye.site.ui.grid.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.util.ZalmerioUtil;

public class GridValueWrapper extends GridValue implements Serializable {
	private static final long serialVersionUID = -8719812088455469497L;

	public static final String STYLE_COLOR = "color";
	public static final String STYLE_FONT_WEIGHT = "font-weight";
	
	/**
	 * Marker value that tells getGridCellText to draw each link's image in place of text;
	 * createImageLinkGridValueWrapper sets it whenever image paths are given.
	 */
	public static final String IMAGE_LINK_TEXT = "xplg_img";
	
	/**
	 * A single instance shared by every wrapper that keeps the default linkToWrapper, so changing
	 * it through getLinkToWrapper changes it for all of them.
	 */
	public static final LinkToWrapper DEFAULT_LINK_TO_WRAPPER = new LinkToWrapper(LinkType.Default);

	private Object value;
	private List classNames;
	private Properties styles;	
	private String[] links;
	private String[] tooltips;
	private String[] imagePaths;
	
    /**
     * Written as the anchor's target attribute for events links; a null target leaves the
     * attribute out.
     */
    private String target = "root";
    
    private String baseDirectory;
    
    private String customType;
    
    private String background;
    
    protected LinkToWrapper linkToWrapper = DEFAULT_LINK_TO_WRAPPER;
    
    /**
     * Defaults to true; setCanNotBeUpdated is shorthand for passing false.
     */
    protected boolean canBeUpdated = true;

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public List getClassNames() {
		return classNames;
	}

	public void setClassNames(List classNames) {
		this.classNames = classNames;
	}

	/**
	 * Creates the list on first use and keeps duplicates, so a name added twice appears twice in
	 * the class attribute.
	 */
	public void addClassName(String className) {
		if (classNames == null) {
			classNames = new ArrayList();
		}

		classNames.add(className);
	}

	public Properties getStyles() {
		return styles;
	}

	public void setStyles(Properties styles) {
		this.styles = styles;
	}

	/**
	 * Skips the call when either argument is null, since Properties rejects null keys and values;
	 * a repeated name overwrites the earlier value.
	 */
	public void addStyle(String styleName, String styleValue) {
		if (styleName != null && styleValue != null) {
			if (styles == null) {
				styles = new Properties();
			}
			styles.put(styleName, styleValue);
		}
	}

	public String[] getLinks() {
		return links;
	}

	public void setLinks(String[] links) {
		this.links = links;
	}

	/**
	 * Rewrites the stored array in place, so the array that was passed to setLinks sees the change
	 * too.
	 */
	public void replaceLinksValue(String from, String to) {
		if (links != null) {
			for (int i = 0; i < links.length; i++) {
				links[i] = ZalmerioUtil.replaceAll(links[i], from, to);
			}
		}

	}

	public String[] getTooltips() {
		return tooltips;
	}

	public void setTooltips(String[] tooltips) {
		this.tooltips = tooltips;
	}

	public String[] getImagePaths() {
		return imagePaths;
	}

	public void setImagePaths(String[] imagePaths) {
		this.imagePaths = imagePaths;
	}
	
	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getBaseDirectory() {
		return baseDirectory;
	}

	public void setBaseDirectory(String baseDirectory) {
		this.baseDirectory = baseDirectory;
	}

	public String getCustomType() {
		return customType;
	}

	public void setCustomType(String customType) {
		this.customType = customType;
	}

	public static String getGridCellText(GridValueWrapper wrapper) {	
		return GridValueWrapper.getGridCellText( wrapper, true, null );
	}

	public static String getGridCellText(GridValueWrapper wrapper, boolean isAddClassNames) {
		return GridValueWrapper.getGridCellText( wrapper, isAddClassNames, null );
	}
	
	public static String getGridCellText(GridValueWrapper wrapper, String gadgetType) {
		return GridValueWrapper.getGridCellText( wrapper, true, gadgetType  );
	}

	/**
	 * Returns an empty string for a null wrapper, and N/A when the value is not a String, which
	 * includes a null value. Class and style attributes are built first and reused by the text
	 * span and by each events anchor. Links take precedence: images are drawn on their own only
	 * when there are no links.
	 */
	public static String getGridCellText(GridValueWrapper wrapper, boolean isAddClassNames, String gadgetType) {
		if (wrapper == null) {
			return "";
		}
		
		Object value = wrapper.getValue();

		if (!(value instanceof String)) {
			return "N/A";
		}

		StringBuffer cellText = new StringBuffer();
		
		///////////////////////////////////////////////////////////////
		// class names (optional)
		StringBuffer classNamesBuffer = new StringBuffer();		
		
		// For names a and b this yields class="a b " followed by a space, since every name is
		// followed by a space inside the quotes.
		if( isAddClassNames ) {
			List classNames = wrapper.getClassNames();
			if (classNames != null && classNames.size() > 0) {
				classNamesBuffer.append(" class=\"");
				String className = null;
				for (int i = 0; i < classNames.size(); i++) {
					className = (String) classNames.get(i);
					classNamesBuffer.append(className);
					classNamesBuffer.append(" ");
				}
				classNamesBuffer.append("\" ");
			}
		}
		///////////////////////////////////////////////////////////////
		// styles (optional)
		Properties styles = wrapper.getStyles();
		StringBuffer stylesBuffer = new StringBuffer();
		// Entries come out in the Hashtable's enumeration order, not insertion order, so color red
		// and font-weight bold give style="color:red;font-weight:bold;" with the two pairs in
		// either order.
		if (styles != null && styles.size() > 0) {
			stylesBuffer.append(" style=\"");
			Enumeration keys = styles.keys();
			String styleName = null;
			String styleValue = null;
			while (keys.hasMoreElements()) {
				styleName = (String) keys.nextElement();
				styleValue = styles.getProperty(styleName);
				stylesBuffer.append(styleName);
				stylesBuffer.append(":");
				stylesBuffer.append(styleValue);
				stylesBuffer.append(";");
			}
			stylesBuffer.append("\" ");

		}
		String[] links = wrapper.getLinks();
		if (links == null) {
			String[] imagePaths = wrapper.getImagePaths();			
			// With neither links nor images, the escaped value sits inside a span that carries the
			// class and style attributes.
			if (imagePaths == null) {
				///////////////////////////////////////////////////////////////
				// just text (no links)
				cellText.append("<span ");
				cellText.append(classNamesBuffer.toString());
				cellText.append(stylesBuffer.toString());
				cellText.append(">");
				cellText.append(escapeHtml((String) value));
				cellText.append("</span>");
			} else {
				// Images are separated by a non-breaking space. The cell value and the class and
				// style attributes are not written in this branch.
				for (int i = 0; i < imagePaths.length; i++) {					
					if (i > 0) {
						cellText.append("&nbsp;");
					}
					String[] tooltips = wrapper.getTooltips();
					
					String imagePath = imagePaths[i];
					if( imagePath.indexOf( "[BASE_DIRECTORY]" ) != -1 && wrapper.getBaseDirectory() != null ) {
						imagePath = ZalmerioUtil.replaceAll(imagePath, "[BASE_DIRECTORY]", wrapper.getBaseDirectory());
					}
					
					
					// A tooltip becomes a title only if the tooltip array is exactly as long as
					// the image array and its entry is non-null.
					String imageText = "<img src=\"" + imagePath + "\" border=\"0\" " + (tooltips != null
							&& tooltips.length == imagePaths.length && tooltips[i] != null ? "title=\""
							+ escapeHtml(tooltips[i]) + "\"" : "") + ">";
					cellText.append(imageText);

				}
			}

		} else {
			for (int i = 0; i < links.length; i++) {
				if (i > 0) {
					cellText.append("&nbsp;");
				}

				String[] tooltips = wrapper.getTooltips();
				
				String link = links[i];
				
				if( link.indexOf("[BASE_DIRECTORY]") != -1 && wrapper.getBaseDirectory() != null ) {
					link = ZalmerioUtil.replaceAll(link, "[BASE_DIRECTORY]", wrapper.getBaseDirectory());
				}
				
				// The placeholder shields existing backslash pairs from the next step, so a lone
				// backslash is doubled while a pair stays a pair: a\b\\c becomes a\\b\\c. After
				// that, the XPLG_APOS marker becomes a backslash-escaped apostrophe.
				link = ZalmerioUtil.replaceAll(link, "\\\\",	"XPLG_DOUBLE_BACKSLASH");
				link = ZalmerioUtil.replaceAll(link, "\\", "\\\\");
				link = ZalmerioUtil.replaceAll(link, "XPLG_DOUBLE_BACKSLASH", "\\\\");
				link = ZalmerioUtil.replaceAll(link, "XPLG_APOS", "\\'");
				
				String linkTextOpen = null;
				// Only the events gadget type wraps the link in an anchor. For any other type,
				// null included, the processed link string is written as it is ahead of the cell
				// content, with no closing tag.
				boolean wrapLink = gadgetType != null && gadgetType.equals( "events" );
				if( wrapLink ) {
					// link
					linkTextOpen = "<a href=\""
						+ link
						+ "\" "
						+ classNamesBuffer.toString()
						+ " "
						+ stylesBuffer
						+ (tooltips != null && tooltips.length == links.length
								&& tooltips[i] != null ? "title=\"" + escapeHtml(tooltips[i]) + "\""
								: "") + (wrapper.getTarget() == null ? "" : " target=\"" + wrapper.getTarget() + "\"") + ">";
				} else {
					linkTextOpen = link;
				}

				cellText.append(linkTextOpen);
				
				String[] imagePaths = wrapper.getImagePaths();
				
				// An image replaces the escaped text only when the value is the image marker, the
				// image paths line up one-to-one with the links, and this entry is non-null.
				if( wrapper.getValue().equals( IMAGE_LINK_TEXT ) && imagePaths != null && imagePaths.length == links.length && imagePaths[ i ] != null ) {		
					String imagePath = imagePaths[ i ];
					
					if( imagePath.indexOf( "[BASE_DIRECTORY]" ) != -1 && wrapper.getBaseDirectory() != null ) {
						imagePath = ZalmerioUtil.replaceAll( imagePath, "[BASE_DIRECTORY]", wrapper.getBaseDirectory()); 
					}
					
					String imageText = "<img src=\"" + imagePath + "\" border=\"0\">";
					cellText.append(imageText);
				} else {
					cellText.append(escapeHtml((String) value));
				}

				if( wrapLink ) {
					String linkTextClose = "</a>";
					cellText.append(linkTextClose);
				}
 
			}
		}

		return cellText.toString();
	}
	
	/**
	 * Replaces the five HTML-special characters with entities, so a<b & "c" becomes a&lt;b &amp;
	 * &quot;c&quot;. A null input gives null back.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuffer escaped = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': escaped.append("&amp;"); break;
			case '<': escaped.append("&lt;"); break;
			case '>': escaped.append("&gt;"); break;
			case '"': escaped.append("&quot;"); break;
			case '\'': escaped.append("&#39;"); break;
			default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	public static String getLink( GridValueWrapper wrapper ) {
		return GridValueWrapper.getLink( wrapper, true );
	}

	/**
	 * Uses only the first link and returns null when there are none. It applies the base-directory
	 * substitution but not the backslash handling done during rendering. Passing false strips a
	 * leading javascript: prefix, so javascript:open(1) becomes open(1).
	 */
	public static String getLink( GridValueWrapper wrapper, boolean includeJavascriptPrefix ) {		
		if( wrapper == null || wrapper.getLinks() == null || wrapper.getLinks().length == 0 ) {
			return null;
		}
		
		String link = wrapper.getLinks()[ 0 ];
		
		if( !includeJavascriptPrefix ) {
			if( link.startsWith( "javascript:" ) ) {
				link = link.substring( "javascript:".length() );
			}
		}
		
		if( link.indexOf( "[BASE_DIRECTORY]" ) != -1 && wrapper.getBaseDirectory() != null ) {
			link = ZalmerioUtil.replaceAll(link, "[BASE_DIRECTORY]", wrapper.getBaseDirectory());
		}
		
		return link;
	}

	/**
	 * An empty tooltip array is not stored, which leaves tooltips null, so rendering adds no
	 * titles.
	 */
	public static GridValueWrapper createTextLinkGridValueWrapper(String text, String[] links, String[] tooltips) {
		GridValueWrapper wrapper = new GridValueWrapper();
		wrapper.setValue(text);
		wrapper.setLinks(links);
		if (tooltips != null && tooltips.length > 0) {
			wrapper.setTooltips(tooltips);
		}
		return wrapper;
	}
	
	/**
	 * Given image paths, the value is set to the image marker; without them the value is empty
	 * text, and events links then render with no visible content. An empty image array is not
	 * stored.
	 */
	public static GridValueWrapper createImageLinkGridValueWrapper(String[] links, String[] tooltips, String[] imagePaths) {
		GridValueWrapper wrapper = new GridValueWrapper();
		
		if( imagePaths != null ) {
			wrapper.setValue( IMAGE_LINK_TEXT );
		} else {
			wrapper.setValue( "" );
		}
		    
		wrapper.setLinks(links);
		if (tooltips != null && tooltips.length > 0) {
			wrapper.setTooltips(tooltips);
		}
		
		if( imagePaths != null ) {
			if( imagePaths != null && imagePaths.length > 0 ) {
				wrapper.setImagePaths( imagePaths);
			}
		}
		
		return wrapper;
	}
	
	/**
	 * Shows the wrapped value's own text and falls back to the superclass form when the value is
	 * null.
	 */
	public String toString() {
		if( value == null ) {
			return super.toString();
		}
		return value.toString();
	}

	public String getBackground() {
		return background;
	}

	public void setBackground(String background) {
		this.background = background;
	}
	
	/**
	 * Joins entries with a comma, so adding red and then blue gives red,blue.
	 */
	public void addBackground(String background) {
		if( this.background == null ) {
			this.background = background;
		} else {
			this.background += "," + background;
		}
	}

	public LinkToWrapper getLinkToWrapper() {
		return linkToWrapper;
	}

	public void setLinkToWrapper(LinkToWrapper linkToWrapper) {
		this.linkToWrapper = linkToWrapper;
	}

	public boolean isCanBeUpdated() {
		return canBeUpdated;
	}

	public void setCanBeUpdated(boolean canBeUpdated) {
		this.canBeUpdated = canBeUpdated;
	}
	
	public void setCanNotBeUpdated() {
		setCanBeUpdated( false );
	}
	
	
}
