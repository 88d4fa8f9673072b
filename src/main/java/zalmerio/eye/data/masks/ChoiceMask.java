/*
 * Keeps an ordered array of choice strings for a mask column, merges in the choices of another
 * column of the same type without duplicates, and writes each choice as a child element of the
 * column's XML configuration. Reading and writing both use getChoiceTagName, so a subclass that
 * overrides it changes the tag in both directions.
 */
package zalmerio.eye.data.masks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.data.comparators.ChoiceComparatorGreatFirst;
import zalmerio.eye.data.comparators.ChoiceComparatorGreatLast;

public class ChoiceMask extends MaskColumn
{
	private static final long serialVersionUID = 1319264994865867796L;

	public static final String CHOICE_TAG = "Choice";

	public static final String CHOICE_MASK_TYPE = "choice";
	public static final String DEF_CHOICE_COL_NAME = "Choice";

	/**
	 * Left null by the no-argument constructor until setChoices or setConfiguration runs;
	 * setChoices turns null into an empty array.
	 */
	protected String[] choices;

	public ChoiceMask()
	{
	}

	public ChoiceMask(String[] choices)
	{
		this(CHOICE_MASK_TYPE, choices);
	}

	public ChoiceMask(String type, String[] choices)
	{
		super(type);
		setName(DEF_CHOICE_COL_NAME);
		setChoices(choices);
	}

	protected String getChoiceTagName()
	{
		return CHOICE_TAG;
	}

	public void setChoices(String[] choices)
	{
		if (choices == null)
		{
			choices = new String[0];
		}
		this.choices = choices;
	}

	/**
	 * Appends the other column's missing choices after this column's own, so ["a","b"] merged with
	 * ["b","c"] gives ["a","b","c"]; a column with a different type string leaves the list as it
	 * is. Duplicates inside this column's own array stay, because they go into the list before the
	 * set is checked.
	 */
	public void mergeWithColumn(MaskColumn maskCol)
	{
		ChoiceMask colTo = null;
		if (maskCol.getType().equals(getType()))
		{
			colTo = (ChoiceMask) maskCol;
		}
		else
		{
			return;
		}

		String[] strp = colTo.getChoices();
		ArrayList<String> list = new ArrayList<String>();
		HashSet<String> set = new HashSet<String>();
		for (int i = 0; i < choices.length; i++)
		{
			list.add(choices[i]);
			set.add(choices[i]);
		}
		for (int i = 0; i < strp.length; i++)
		{
			if (!set.contains(strp[i]))
			{
				list.add(strp[i]);
				set.add(strp[i]);
			}
		}

		String[] arr = new String[list.size()];
		arr = list.toArray(arr);
		setChoices(arr);
	}

	/**
	 * Gives the name, then each choice with a trailing semicolon, for example "[Choice:a;b;]".
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("[" + getName() + ":");
		for (int i = 0; i < choices.length; i++)
		{
			buf.append(choices[i]);
			buf.append(";");
		}
		buf.append("]");
		return buf.toString();
	}

	public String[] getChoices()
	{
		return choices;
	}

	/*******************************************************************************
	 * Access the properties
	 ******************************************************************************/

	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		setChoicesConfiguration(elem);
	}

	protected void setChoicesConfiguration(Element elem)
	{
		// Matches elements at any depth below elem and takes each one's first child node as its
		// trimmed text.
		NodeList list = elem.getElementsByTagName(getChoiceTagName());
		String[] newChoises = new String[list.getLength()];
		for (int i = 0; i < list.getLength(); i++)
		{
			newChoises[i] =
				list.item(i).getFirstChild().getNodeValue().trim();
		}
		setChoices(newChoises);
	}

	public Element getConfiguration(Document doc)
	{
		Element e = super.getConfiguration(doc);
		appendChoicesConfiguration(doc, e);
		return e;
	}

	protected void appendChoicesConfiguration(Document doc, Element e)
	{
		for (int i = 0; i < choices.length; i++)
		{
			e.appendChild(getChoiseConfiguration(doc, i));
		}
	}

	public MaskColumn cloneMaskCol()
	{
		MaskColumn col = super.cloneMaskCol();
		// A fresh array keeps the clone from sharing this column's choices array.
		String[] cloneChoices = new String[choices.length];
		for (int i = 0; i < cloneChoices.length; i++)
		{
			cloneChoices[i] = new String(choices[i]);
		}
		((ChoiceMask) col).setChoices(cloneChoices);
		return col;
	}

	protected Element getChoiseConfiguration(Document doc, int index)
	{
		Element elem = doc.createElement(getChoiceTagName());
		elem.appendChild(doc.createTextNode(choices[index]));
		return elem;
	}

	/**
	 * Both comparators are built from the current choices array.
	 */
	public Comparator getComparator(boolean ascend)
	{
		if (ascend)
		{
			return new ChoiceComparatorGreatLast(choices);
		}
		else
		{
			return new ChoiceComparatorGreatFirst(choices);
		}
	}
}
