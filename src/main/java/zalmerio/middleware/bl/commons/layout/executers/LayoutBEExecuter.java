/*
 * Collects layouts for the current user from two optional inputs, a comma-separated id list and a
 * group id, each resolved through the LayoutsManager singleton. Every layout found is passed
 * through updateLayoutWithUserContext with this executer's user context before it is added to a
 * HashSet. Layout overrides no equals in this code, so whether one layout reached by both inputs
 * appears once depends on the objects updateLayoutWithUserContext returns.
 */
package zalmerio.middleware.bl.commons.layout.executers;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.layout.LayoutsManager;
import zalmerio.middleware.bl.commons.layout.pojo.Layout;
import zalmerio.middleware.bl.exceptions.MiddlewareException;

public class LayoutBEExecuter extends BEExecuter {

	private String layoutIds;
	private String layoutGroupId;

	public LayoutBEExecuter() {
	}
	
	@Override
	protected Object executeProcess() throws Exception {
		try {
			Set<Layout> ret = new HashSet<>();
			if (StringUtil.isNotEmpty(layoutIds)) {
				// The split does no trimming, so "a, b" looks up "a" and " b". A trailing comma
				// adds nothing, because split drops trailing empty strings.
				String[] layoutIdsStrs = layoutIds.split(",");
				for (String layoutId : layoutIdsStrs) {
					Layout layoutById = LayoutsManager.getInstance().getLayoutById(layoutId);
					if (layoutById != null) {
						ret.add(LayoutsManager.getInstance().updateLayoutWithUserContext(layoutById, getUserContext()));
					} else {
						// An unknown id is logged and skipped rather than failing the whole
						// request.
						log.error("failed to get layout from LayoutManager" + layoutId);
					}
				}
			}
			if (StringUtil.isNotEmpty(layoutGroupId)) {
				Set<Layout> layotsForGroupId = LayoutsManager.getInstance().getLayoutsByGroupId(layoutGroupId);
				// A null or empty group result adds nothing.
				if (CollectionUtils.isNotEmpty(layotsForGroupId)) {
					for (Layout layout : layotsForGroupId) {
						ret.add(LayoutsManager.getInstance().updateLayoutWithUserContext(layout, getUserContext()));
					}
				}
			}
			return ret;
		} catch (Exception e) {
			// Every failure is wrapped, and the message carries only layoutIds, even when the
			// group lookup failed.
			throw new MiddlewareException("failed to get layout for layoutId " + layoutIds, e);
		}
	}

	public void setLayoutIds(String layoutId) {
		this.layoutIds = layoutId;
	}

	public String getLayoutIds() {
		return layoutIds;
	}

	public void setLayoutGroupId(String layoutGroupId) {
		this.layoutGroupId = layoutGroupId;
	}

	public String getLayoutGroupId() {
		return layoutGroupId;
	}
	
	
	
}
