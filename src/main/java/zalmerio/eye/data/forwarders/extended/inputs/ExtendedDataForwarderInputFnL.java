/*
 * Describes a forwarder input as a list of object references, each an id plus a type, and turns
 * them into a set of log ids. setConfiguration reads one wrapper per XplgObject child element and
 * getConfiguration writes them back the same way. getLogIds takes Log entries directly and expands
 * Module entries into the ids from that module's getAllChildren call.
 */
package zalmerio.eye.data.forwarders.extended.inputs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.util.XMLUtil;

public class ExtendedDataForwarderInputFnL extends ExtendedDataForwarderInput
{
	public static final String XPLG_OBJECT_TAG = "XplgObject";
	public static final String TYPE_ATT       = "type";
	public static final String ID_ATT         = "id";


	/**
	 * Holds the wrappers in insertion order; duplicate entries are kept here and only collapse in
	 * getLogIds.
	 */
	protected Collection<ExtendedDataForwarderFnLWrapper> fnLWrappers = new ArrayList<>();

	public ExtendedDataForwarderInputFnL()
	{
	}

	public ExtendedDataForwarderInputFnL(String id, List<ExtendedDataForwarderFnLWrapper> extendedDataForwarderFnLWrappers)
	{
		this.id = id;
		// A null list leaves the input with an empty wrapper collection rather than a null one.
		if(extendedDataForwarderFnLWrappers != null)
			fnLWrappers.addAll(extendedDataForwarderFnLWrappers);
	}

	@Override
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		List<Element> xplgObjectElems = XMLUtil.getChildsElementsByTagName(elem, XPLG_OBJECT_TAG);
		// Wrappers are appended to whatever the collection already holds; DOM getAttribute returns
		// an empty string when the id or type attribute is missing.
		for(Element xplgObjectElem : xplgObjectElems)
		{
			String xplgObjectId   = xplgObjectElem.getAttribute(ID_ATT);
			String xplgObjectType = xplgObjectElem.getAttribute(TYPE_ATT);
			fnLWrappers.add(new ExtendedDataForwarderFnLWrapper(xplgObjectId, xplgObjectType));
		}
	}

	@Override
	public Element getConfiguration(Document doc)
	{
		Element inputFnLElem = super.getConfiguration(doc);
		for(ExtendedDataForwarderFnLWrapper fnLWrapper : fnLWrappers)
		{
			String  xplgObjectId = fnLWrapper.getId();
			String xplgObjectType = fnLWrapper.getType();
			Element xplgObjectElem = doc.createElement(XPLG_OBJECT_TAG);
			xplgObjectElem.setAttribute(ID_ATT, xplgObjectId);
			xplgObjectElem.setAttribute(TYPE_ATT, xplgObjectType);
			inputFnLElem.appendChild(xplgObjectElem);
		}
		return inputFnLElem;
	}

	@Override
	public Collection<String> getLogIds()
	{
		// A HashSet, so an id reached both directly and through a module appears once; types other
		// than Log and Module add nothing.
		Collection<String> logIds = new HashSet<>();

		for(ExtendedDataForwarderFnLWrapper fnLWrapper : fnLWrappers)
		{
			String  xplgObjectId   = fnLWrapper.getId();
			String xplgObjectType = fnLWrapper.getType();

			if("Log".equals(xplgObjectType))
				logIds.add(xplgObjectId);

			if("Module".equals(xplgObjectType))
			{
				// collect the ids of all logs below the module
				try
				{
					zalmerio.eye.Module mod = SiteManagment.getInstance().getModuleFromId(xplgObjectId);
					// An unknown module id is skipped and the loop moves on to the next wrapper.
					if(mod == null)
						continue;

					Set<?> childrenLogIds = mod.getAllChildren(null, true);

					if(childrenLogIds != null)
						logIds.addAll(childrenLogIds.stream().map(id -> (String) id).filter(Objects::nonNull).collect(Collectors.toSet()));
				}
				catch(IOException e)
				{
					// A module that fails to load contributes no ids and does not stop the
					// remaining wrappers.
					log.debug("Could not load module with id=" + xplgObjectId, e);
				}
			}
		}

		return logIds;
	}

	//------------- getters and setters -------------
	public Collection<ExtendedDataForwarderFnLWrapper> getFnLWrappers()
	{
		return fnLWrappers;
	}

	public void setFnLWrappers(Collection<ExtendedDataForwarderFnLWrapper> fnLWrappers)
	{
		this.fnLWrappers = fnLWrappers;
	}

	@Override
	public boolean equals(Object o)
	{
		if(this == o)
			return true;
		if(o == null || getClass() != o.getClass())
			return false;
		ExtendedDataForwarderInputFnL that = (ExtendedDataForwarderInputFnL) o;
		// Equality looks only at the wrapper collections, not at the id.
		return Objects.equals(fnLWrappers, that.fnLWrappers);
	}

	@Override
	public int hashCode()
	{
		return (fnLWrappers != null ? fnLWrappers.hashCode() : 0);
	}
}
