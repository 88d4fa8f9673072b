/*
 * Registers extra tag-key-to-class mappings while configuration is read, so that elements parsed
 * later in the same context can use them. Mappings can come from a name and class attribute pair,
 * a classpath properties resource and a properties file. They are applied in that order, so a
 * later source overwrites an earlier one for the same key.
 */
package zalmerio.eye.workflow.tags.common;

import java.io.File;
import java.io.InputStream;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.workflow.ZalmerioWorkTag;
import zalmerio.eye.workflow.helpers.ZalmerioWorkFlowResource;

public class TagDefWorkTag extends ZalmerioWorkTag {

	public static final String TAG_DEF_TAG = "TagDef";
	public static final String NAME_ATT = "name";
	public static final String CLASS_ATT = "class";
	public static final String RESOURCE_ATT = "resource";
	public static final String FILE_ATT = "file";
	public static final String INNER_ATT = "inner";

	public String getTagName() {
		return TAG_DEF_TAG;
	}

	public void seWorkFlowConfiguration(Element elem) {
		super.seWorkFlowConfiguration(elem);
		boolean inner = XMLUtil.getAttribute(elem, INNER_ATT, false);
		ZalmerioWorkFlowResource resource = null;
		// With inner set, mappings go into the context's local table. That table is created on
		// first use with the parent resources as its fallback and installed as the context's
		// resources, so the entries are not added to the parent's table.
		if (inner) {
			resource = getContext().getLocalResources();
			if (resource == null) {
				resource = new ZalmerioWorkFlowResource(getContext()
						.getParentResources());
				getContext().setResources(resource);
			}
		} else {
			resource = getContext().getResources();
		}

		String name = XMLUtil.getAttribute(elem, NAME_ATT, null);
		String classKey = XMLUtil.getAttribute(elem, CLASS_ATT, null);
		if (name != null && classKey != null) {
			resource.addtagsResourcesProperty(name, classKey);
		}
		String resourcePath = XMLUtil.getAttribute(elem, RESOURCE_ATT, null);
		String filePath = XMLUtil.getAttribute(elem, FILE_ATT, null);
		if (resourcePath != null) {
			InputStream input = ZalmerioUtil.findResource(this.getClass()
					.getClassLoader(), resourcePath);
			if (input != null)
				resource.addtagsResourcesProperty(input);
		}
		if (filePath != null) {
			// A relative file path is resolved against the context's base directory when one is
			// set.
			File f = getContext().getBaseDir() == null ? new File(filePath)
					: new File(getContext().getBaseDir(), filePath);
			resource.addtagsResourcesProperty(f);
		}
	}

}
