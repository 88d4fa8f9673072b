/*
 * Maps merged columns to per-source column positions. Slot i of the descriptor array describes
 * merged column i, and its MergeDescriptor gives that column's index in a given source's data. XML
 * configuration round-trips the array through the MergeColumnIndex attribute. getRealIndex is the
 * lookup that row conversion and both pattern maps build on.
 */
package zalmerio.eye.data.util;

import java.util.Arrays;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MergeIndexing
{
    public static final String MERGE_INDEX_ELE = "MergeIndexing";
    public static final String MERGE_COLUMN_INDEX_ATT = "MergeColumnIndex";

    protected MergeDescriptor[] descriptors = new MergeDescriptor[0];

    public MergeIndexing()
    {
    }

    public int getDescriptorCount()
    {
        return descriptors.length;
    }

    public MergeDescriptor getDescriptorAt(int index)
    {
        return descriptors[index];
    }

    public void setDescriptorAt(int index, MergeDescriptor desc)
    {
        descriptors[index] = desc;
    }

    public void setDescriptors(MergeDescriptor[] descriptors)
    {
        this.descriptors = descriptors;
    }

    public void setConfiguration(Element elem)
    {
        // Matches descendants at any depth. Because the array is sized by their count, each
        // MergeColumnIndex must lie in 0 to len-1, and a repeated index overwrites the earlier
        // descriptor and leaves another slot null.
        NodeList list = elem.getElementsByTagName("MergeColumnDescriptor");
        int len = list.getLength();
        descriptors = new MergeDescriptor[len];
        Element e = null;
        MergeDescriptor desc = null;
        int colind = -1;
        for (int i = 0; i < len; i++)
        {
            e = (Element) list.item(i);
            desc = new MergeDescriptor();
            desc.setConfiguration(e);
            // An absent attribute reads as an empty string, which parseInt rejects with
            // NumberFormatException.
            colind = Integer.parseInt(e.getAttribute(MERGE_COLUMN_INDEX_ATT));
            setDescriptorAt(colind, desc);
        }
    }

    protected Element createElement(Document doc)
    {
        return doc.createElement(MERGE_INDEX_ELE);
    }

    public Element getConfiguration(Document doc)
    {
        Element elem = createElement(doc);
        int index = getDescriptorCount();
        MergeDescriptor medes = null;
        Element e = null;
        for (int i = 0; i < index; i++)
        {
            medes = getDescriptorAt(i);
            e = medes.getConfiguration(doc);
            e.setAttribute(MERGE_COLUMN_INDEX_ATT, String.valueOf(i));
            elem.appendChild(e);
        }
        return elem;
    }

    public int getRealIndex(String id, int virtualIndex)
    {
        // A null id returns the virtual index unchanged; otherwise the descriptor decides, and
        // callers skip negative results.
        int result = virtualIndex;
        if (id != null)
        {
            MergeDescriptor mrd = getDescriptorAt(virtualIndex);
            result = mrd.getIndexForLog(id);
        }
        return result;
    }

    public Object[] transformVirtualDataToReal(Object[] virtualData, String sourceId, Object defaultValue)
    {
        // Prefilled with defaultValue, so a null sourceId or an out-of-bounds source index keeps
        // the default. Example: column 1 maps source "A" to 4 but virtualData has length 3, so
        // result[1] stays the default.
        Object[] result = new Object[getDescriptorCount()];
        Arrays.fill(result, defaultValue);
        if (sourceId != null)
        {
            int index = -1;
            for (int i = 0; i < result.length; i++)
            {
                index = getRealIndex(sourceId, i);
                if (index >= 0 && index < virtualData.length)
                {
                    result[i] = virtualData[index];
                }
            }
        }
        return result;
    }

    public HashMap getPatternRealIndex(String id)
    {
        HashMap result = new HashMap();
        for (int i = 0; descriptors != null && i < descriptors.length; i++)
        {
            int realIndx = getRealIndex(id, i);
            if (realIndx > -1)
            {
                // Source index maps to merged column, both as strings; a later column mapping to
                // the same source index overwrites an earlier one.
                result.put(String.valueOf(realIndx), String.valueOf(i));
            }
        }
        return result;
    }
    
    public HashMap getPatternRealIndexInteger(String id)
    {
        HashMap result = new HashMap();
        for (int i = 0; descriptors != null && i < descriptors.length; i++)
        {
            int realIndx = getRealIndex(id, i);
            if (realIndx > -1)
            {
                result.put(realIndx, i);
            }
        }
        return result;
    }
}
