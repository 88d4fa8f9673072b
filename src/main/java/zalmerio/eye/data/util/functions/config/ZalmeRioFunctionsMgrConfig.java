/*
 * Keeps two maps of function configs keyed by their key attribute, one for simple and one for
 * aggregate functions. setConfiguration turns each Function child element into a config object and
 * files it by its class. getConfiguration writes all simple entries and then all aggregate entries
 * under a new FunctionMgr element, each group in its map's iteration order, so the order of the
 * elements read is not preserved.
 */
package zalmerio.eye.data.util.functions.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class ZalmeRioFunctionsMgrConfig
{
	public static final String FUNCTION_MGR_TAG = "FunctionMgr";

	/**
	 * Raw maps from key string to config object; a config whose key is already present replaces
	 * the earlier one, so for duplicate keys the last element read wins.
	 */
	protected HashMap simpleFunctions = new HashMap();
	protected HashMap aggFunctions = new HashMap();

	public void setConfiguration(Element elem)
	{
		List list = XMLUtil.getChildsElementsByTagName(elem, ZalmeRioFunctionConfig.ZALMERIO_FUNCTION_TAG);
		if (list != null)
		{
			for (int i = 0; i < list.size(); i++)
			{
				Element e = (Element) list.get(i);
				ZalmeRioFunctionConfig config = null;
				// An element that carries classKey is first handed to Configurator.createInstance;
				// only if that yields null does the type attribute choose the class.
				String classKey = XMLUtil.getAttribute(e, "classKey", null);
				if (classKey != null)
				{
					config = (ZalmeRioFunctionConfig)Configurator.createInstance(e);
				}
				if(config==null)
				{
					// A missing type counts as simple, and any value other than agg, compared
					// without case, also gives a simple config; for example type AGG gives an
					// aggregate config while type sum gives a simple one.
					String type = XMLUtil.getAttribute(e, ZalmeRioFunctionConfig.TYPE_ATT, "simple");
					if (type.equalsIgnoreCase("agg"))
					{
						config = new ZalmeRioFunctionAggConfig();
					}else{
						config = new ZalmeRioFunctionSimpleConfig();
					}
				}
				config.setConfiguration(e);
				// A config built through classKey that is neither an aggregate nor a simple config
				// subclass is still configured from the element, but is put in neither map.
				if (config instanceof ZalmeRioFunctionAggConfig)
				{
					addAggFunction((ZalmeRioFunctionAggConfig) config);
				} else if (config instanceof ZalmeRioFunctionSimpleConfig)
				{
					addSimpleFunction((ZalmeRioFunctionSimpleConfig) config);
				}
			}
		}
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(FUNCTION_MGR_TAG);
		Iterator iter = simpleFunctions.values().iterator();
		while(iter.hasNext())
		{
			ZalmeRioFunctionSimpleConfig config = (ZalmeRioFunctionSimpleConfig)iter.next();
			Element e = config.getConfiguration(doc);
			if(e!=null)
			{
				elem.appendChild(e);
			}
		}
		Iterator iter1 = aggFunctions.values().iterator();
		while(iter1.hasNext())
		{
			ZalmeRioFunctionAggConfig config = (ZalmeRioFunctionAggConfig)iter1.next();
			Element e = config.getConfiguration(doc);
			if(e!=null)
			{
				elem.appendChild(e);
			}
		}
		return elem;
	}

	public HashMap getAggFunctions()
	{
		return aggFunctions;
	}

	/**
	 * Stores the given map itself, so later addAggFunction calls write into the caller's map.
	 */
	public void setAggFunctions(HashMap aggFunctions)
	{
		this.aggFunctions = aggFunctions;
	}

	public void addAggFunction(ZalmeRioFunctionAggConfig config)
	{
		aggFunctions.put(config.getKey(), config);
	}

	public HashMap getSimpleFunctions()
	{
		return simpleFunctions;
	}

	public void setSimpleFunctions(HashMap simpleFunctions)
	{
		this.simpleFunctions = simpleFunctions;
	}

	public void addSimpleFunction(ZalmeRioFunctionSimpleConfig config)
	{
		simpleFunctions.put(config.getKey(), config);
	}

}
