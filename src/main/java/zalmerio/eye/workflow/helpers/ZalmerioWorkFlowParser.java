/*
 * Turns workflow XML elements into configured tag objects. An element's class key is its classKey
 * attribute or, if that is absent, its tag name. The context's resource table maps that key to a
 * class and supplies a new instance, which is given the context and then its element. The methods
 * that take a context return null when the context, the element or the resource table is missing.
 */
package zalmerio.eye.workflow.helpers;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.workflow.WorkFlowContext;
import zalmerio.eye.workflow.ZalmerioWorkTag;

public class ZalmerioWorkFlowParser {

	
	public ZalmerioWorkTag parseWorkUnit(Element elem, WorkFlowContext context) {
		if (context == null || elem == null)
			return null;
		ZalmerioWorkFlowResource resource = context.getResources();
		if (resource == null)
			return null;
		return parseWorkUnit(elem, context, resource);
	}

	public ZalmerioWorkTag parseWorkUnit(Element elem, WorkFlowContext context,ZalmerioWorkFlowResource resource) {
		ZalmerioWorkTag result = null;
		String className = XMLUtil.getAttribute(elem, "classKey", null);
		String classKey = className == null ? elem.getTagName() : className;
		result = resource.getZalmerioWorkTag(classKey);
		if (result != null) {
			// The context has to be set first because tag configuration code calls getContext()
			// while it reads its element.
			result.setContext(context);
			result.seWorkFlowConfiguration(elem);
		}
		return result;
	}
	
	public ZalmerioWorkTag[] parseWorkUnits(Element elem, WorkFlowContext context) {
		if (context == null || elem == null)
			return null;
		ZalmerioWorkFlowResource resource = context.getResources();
		if (resource == null)
			return null;
		List list = XMLUtil.getChildsElements(elem);
		ArrayList result = new ArrayList();
		ZalmerioWorkTag tag = null;
		for (int i = 0; i < list.size(); i++) {
			Element e = (Element) list.get(i);
			tag = parseWorkUnit(e, context,resource);
			// Children whose key maps to no class are skipped, so the array can be shorter than
			// the child list.
			if (tag != null)
				result.add(tag);
		}
		return (ZalmerioWorkTag[]) result.toArray(new ZalmerioWorkTag[result.size()]);
	}
	
}
