/*
 * Holds one named group of search view options together with its display attributes, and converts
 * it to and from an XML element. getConfiguration writes the group attributes and then a
 * SearchViewOptions child that holds one element per option; setConfiguration reads them back. The
 * option list is shared state for the selection helpers, which all scan it in list order. The four
 * update flags are separate from the XML and are only set, combined and cleared here. clone copies
 * each option so that a copy can be changed without touching the group it came from.
 */
package zalmerio.eye.search.ui.views;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class SearchViewOptionsGroup implements Cloneable
{
	/**
	 * Joins a group identifier and an option identifier into one option key, for example
	 * "simpleSearchGroup" + ";" + "total" gives "simpleSearchGroup;total".
	 */
	public static final String OPTION_KEY_SEPARATOR = ";";
	
	public static final String TAG_SEARCH_VIEW_OPTIONS_GROUP = "SearchViewOptionsGroup";
	public static final String TAG_SEARCH_VIEW_OPTIONS = "SearchViewOptions";
	
	public static final String ATT_TYPE = "type";
	public static final String ATT_ID = "id";
	public static final String ATT_NAME = "name";
	public static final String ATT_ALLOW_MULTIPLE_SELECTION = "allowMultipleSelection";
	public static final String ATT_SKIN = "skin";
	public static final String ATT_ICON = "icon";
	public static final String ATT_TOOLTIP = "tooltip";


	private String type;
	private String id;
	private String name;
	private boolean allowMultipleSelection;
	private String skin;
	private String icon;
	private String tooltip;
	
	/**
	 * Starts true and is never written to or read from XML, so a group built by setConfiguration
	 * is always visible until setVisible changes it.
	 */
	private boolean visible = true;

	/**
	 * Starts empty, but setOptions can set it to null; the read methods check for null, while
	 * addOption needs a non-null list.
	 */
	private List<SearchViewOption> options = new ArrayList<SearchViewOption>();


	/**
	 * These flags are not serialized, and clone copies them as they are; needToUpdate is true when
	 * any one of them is set, and clearUpdates resets all four.
	 */
	private boolean updateAll;
	private boolean updateVisible;
	private boolean updateLabel;
	private boolean updateMenu;


	public SearchViewOptionsGroup()
	{
	}


	public SearchViewOptionsGroup(String type
		, String id
		, String name
		, boolean allowMultipleSelection)
	{
		this.type = type;
		this.id = id;
		this.name = name;
		this.allowMultipleSelection = allowMultipleSelection;
	}
	

	/**
	 * String attributes that are null are left out, but allowMultipleSelection is always written,
	 * as "true" or "false".
	 */
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(TAG_SEARCH_VIEW_OPTIONS_GROUP);

		if (type != null)
			elem.setAttribute(ATT_TYPE, type);

		if (id != null)
			elem.setAttribute(ATT_ID, id);
			
		if (name != null)
			elem.setAttribute(ATT_NAME, name);
		
		elem.setAttribute(ATT_ALLOW_MULTIPLE_SELECTION, String.valueOf(allowMultipleSelection));

		if (skin != null)
			elem.setAttribute(ATT_SKIN, skin);

		if (icon != null)
			elem.setAttribute(ATT_ICON, icon);

		if (tooltip != null)
			elem.setAttribute(ATT_TOOLTIP, tooltip);
		
		// A null result means no option produced an element, and then the group element gets no
		// options child at all.
		Element optionsElem = getOptionsConfiguration(doc);
		if(optionsElem != null)
		{
			elem.appendChild(optionsElem);
		}
		
		return elem;
	}


	/**
	 * The wrapper element is created only when the first option returns a non-null element, so no
	 * empty SearchViewOptions element is ever returned; with no options, or only options that
	 * return null, the result is null.
	 */
	private Element getOptionsConfiguration(Document doc)
	{
		Element elem = null;
		
		if(options != null && options.size() > 0)
		{
			for (int i = 0; i < options.size(); i++)
			{
				Element optionElem = options.get(i).getConfiguration(doc);
				if(optionElem == null)
					continue;
				
				if(elem == null)
				{
					elem = doc.createElement(TAG_SEARCH_VIEW_OPTIONS);
				}
				elem.appendChild(optionElem);
			}
		}
		
		return elem;
	}


	/**
	 * A missing attribute sets its field to null, or to false for allowMultipleSelection, rather
	 * than keeping the earlier value.
	 */
	public void setConfiguration(Element elem)
	{
		setType(XMLUtil.getAttribute(elem, ATT_TYPE, null));

		setId(XMLUtil.getAttribute(elem, ATT_ID, null));

		setName(XMLUtil.getAttribute(elem, ATT_NAME, null));
		
		setAllowMultipleSelection(XMLUtil.getAttribute(elem, ATT_ALLOW_MULTIPLE_SELECTION, false));
		
		setSkin(XMLUtil.getAttribute(elem, ATT_SKIN, null));

		setIcon(XMLUtil.getAttribute(elem, ATT_ICON, null));

		setTooltip(XMLUtil.getAttribute(elem, ATT_TOOLTIP, null));
		
		// Parsed options are appended to the current list, so calling this twice on the same group
		// leaves each option in the list twice.
		setOptionsConfiguration(elem);
	}
	

	private void setOptionsConfiguration(Element elem)
	{
		Element optionsElem = XMLUtil.getFirstElementByTagName(elem, TAG_SEARCH_VIEW_OPTIONS);
		if(optionsElem != null)
		{
			List<Element> optionElems = XMLUtil.getChildsElementsByTagName(optionsElem, "SearchViewOption");
			if(optionElems != null)
			{
				for (int i = 0; i < optionElems.size(); i++)
				{
					Element optionElem = optionElems.get(i);
					SearchViewOption option = new SearchViewOption();
					option.setConfiguration(optionElem);
	
					addOption(option);
				}
			}
		}
	}


	public String getType()
	{
		return type;
	}


	public void setType(String type)
	{
		this.type = type;
	}


	public String getId()
	{
		return id;
	}


	public void setId(String id)
	{
		this.id = id;
	}


	public String getName()
	{
		return name;
	}

	
	/**
	 * A multiple-selection group shows its own name, and so does a group whose list is null.
	 * Otherwise the name of the first selected option is shown: with options [a, b*] it returns
	 * b's name. With nothing selected it returns null, not the group name.
	 */
	public String getDisplayName()
	{
		if(allowMultipleSelection)
			return name;
		
		if(options == null)
			return name;
		
		SearchViewOption option = getFirstSelectedOption();
		if(option == null)
			return null;
		
		return option.getName();
	}


	public void setName(String name)
	{
		this.name = name;
	}


	public boolean isAllowMultipleSelection()
	{
		return allowMultipleSelection;
	}


	public void setAllowMultipleSelection(boolean allowMultipleSelection)
	{
		this.allowMultipleSelection = allowMultipleSelection;
	}


	public String getSkin()
	{
		return skin;
	}


	public void setSkin(String skin)
	{
		this.skin = skin;
	}


	public String getIcon()
	{
		return icon;
	}


	public void setIcon(String icon)
	{
		this.icon = icon;
	}


	public String getTooltip()
	{
		return tooltip;
	}


	public void setTooltip(String tooltip)
	{
		this.tooltip = tooltip;
	}


	public boolean isVisible()
	{
		return visible;
	}


	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}


	public List<SearchViewOption> getOptions()
	{
		return options;
	}
	
	
	public void setOptions(List<SearchViewOption> options)
	{
		this.options = options;
	}
	
	
	public void addOption(SearchViewOption option)
	{
		options.add(option);
	}
	
	
	/**
	 * Returns 0 when the list has been set to null.
	 */
	public int getNumberOfOptions()
	{
		return options == null ? 0 : options.size();
	}


	public boolean isUpdateAll()
	{
		return updateAll;
	}


	public void setUpdateAll(boolean updateAll)
	{
		this.updateAll = updateAll;
	}


	public boolean isUpdateVisible()
	{
		return updateVisible;
	}


	public void setUpdateVisible(boolean updateVisible)
	{
		this.updateVisible = updateVisible;
	}


	public boolean isUpdateLabel()
	{
		return updateLabel;
	}


	public void setUpdateLabel(boolean updateLabel)
	{
		this.updateLabel = updateLabel;
	}


	public boolean isUpdateMenu()
	{
		return updateMenu;
	}


	public void setUpdateMenu(boolean updateMenu)
	{
		this.updateMenu = updateMenu;
	}


	public boolean needToUpdate()
	{
		return updateAll || updateVisible || updateLabel || updateMenu;
	}


	public void clearUpdates()
	{
		this.updateAll = false;
		this.updateVisible = false;
		this.updateLabel = false;
		this.updateMenu = false;
	}

	
	/**
	 * Returns null rather than an empty list when no option is selected, so callers must check for
	 * null before iterating.
	 */
	public List<SearchViewOption> getSelectedOptions()
	{
		List<SearchViewOption> selectedOptions = null;
		
		if(options != null && options.size() > 0)
		{
			for (int i = 0; i < options.size(); i++)
			{
				SearchViewOption option = options.get(i);
				if(option.isSelected())
				{
					if(selectedOptions == null)
					{
						selectedOptions = new ArrayList<>();
					}
					selectedOptions.add(option);
				}
			}
		}
		
		return selectedOptions;
	}
	
	
	/**
	 * Order in the list decides which option wins when more than one is selected; returns null if
	 * none is selected.
	 */
	public SearchViewOption getFirstSelectedOption()
	{
		SearchViewOption selectedOption = null;
		
		if(options != null && options.size() > 0)
		{
			for (int i = 0; i < options.size(); i++)
			{
				SearchViewOption option = options.get(i);
				if(option.isSelected())
				{
					selectedOption = option;
					break;
				}
			}
		}
		
		return selectedOption;
	}
	
	
	public void clearAllSelectedOptions()
	{
		if(options != null && options.size() > 0)
		{
			for (int i = 0; i < options.size(); i++)
			{
				SearchViewOption option = options.get(i);
				option.setSelected(false);
			}
		}
	}
	
	
	/**
	 * Matches on exact id equality and returns the first match. A null id, or a null list, gives
	 * null. Each option scanned must have a non-null id.
	 */
	public SearchViewOption getOptionById(String id)
	{
		if(options != null && id != null)
		{
			for (int i = 0; i < options.size(); i++)
			{
				SearchViewOption option = options.get(i);
				if(option.getId().equals(id))
				{
					return option;
				}
			}
		}
		
		return null;
	}
	
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// super.clone copies every field as it stands, including the reference to the options
		// list, so the next step is what keeps the copy's options apart from this group's.
		SearchViewOptionsGroup result = (SearchViewOptionsGroup) super.clone();
		if(this.options != null)
		{
			// Each option is cloned into a new list, so changing the selection on the copy leaves
			// this group unchanged; a null list stays null in the copy.
			List<SearchViewOption> options = new ArrayList<SearchViewOption>();
			List<SearchViewOption> origOptions = this.options;
			for (int i = 0; i < origOptions.size(); i++)
			{
				options.add((SearchViewOption) origOptions.get(i).clone());
			}
			result.options = options;
		}
		
		return result;
	}
}
