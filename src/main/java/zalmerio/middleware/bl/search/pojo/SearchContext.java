/*
 * Holds a layout id, a layout and search query info, and gives them value equality across all
 * three fields. JsonInclude NON_NULL drops unset fields from the JSON output, and queryInfo is
 * written through MinimizedJsonSerializer. equals, hashCode and toString read the fields through
 * their getters, so a subclass that overrides a getter changes all three results.
 */
package zalmerio.middleware.bl.search.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import zalmerio.middleware.bl.commons.layout.pojo.Layout;
import zalmerio.middleware.bl.search.pojo.customjackson.MinimizedJsonSerializer;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SearchContext {

	protected String layoutId;

	protected Layout layout;

	// Serialized in minimized form
	@JsonSerialize(using = MinimizedJsonSerializer.class)
	protected SearchQueryInfo queryInfo;

	public String getLayoutId() {
		return layoutId;
	}

	public Layout getLayout() {
		return layout;
	}

	public SearchQueryInfo getQueryInfo() {
		return queryInfo;
	}

	public void setLayoutId(String layoutId) {
		this.layoutId = layoutId;
	}

	public void setLayout(Layout layout) {
		this.layout = layout;
	}

	public void setQueryInfo(SearchQueryInfo queryInfo) {
		this.queryInfo = queryInfo;
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this)
			return true;
		if (!(o instanceof SearchContext))
			return false;
		final SearchContext other = (SearchContext) o;
		// The reverse canEqual call keeps equality symmetric: if a subclass overrides canEqual to
		// accept only its own type, a base instance and a subclass instance compare unequal in
		// both directions.
		if (!other.canEqual((Object) this))
			return false;
		final Object this$layoutId = this.getLayoutId();
		final Object other$layoutId = other.getLayoutId();
		if (this$layoutId == null ? other$layoutId != null
				: !this$layoutId.equals(other$layoutId))
			return false;
		final Object this$layout = this.getLayout();
		final Object other$layout = other.getLayout();
		if (this$layout == null ? other$layout != null
				: !this$layout.equals(other$layout))
			return false;
		final Object this$queryInfo = this.getQueryInfo();
		final Object other$queryInfo = other.getQueryInfo();
		if (this$queryInfo == null ? other$queryInfo != null
				: !this$queryInfo.equals(other$queryInfo))
			return false;
		return true;
	}

	/**
	 * Subclasses that add fields to equals should override this method so that they do not compare
	 * equal to plain SearchContext instances.
	 */
	protected boolean canEqual(final Object other) {
		return other instanceof SearchContext;
	}

	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		final Object $layoutId = this.getLayoutId();
		// Each null field contributes 43. With all three fields null the hash is
		// ((1*59+43)*59+43)*59+43 = 357642.
		result = result * PRIME + ($layoutId == null ? 43 : $layoutId.hashCode());
		final Object $layout = this.getLayout();
		result = result * PRIME + ($layout == null ? 43 : $layout.hashCode());
		final Object $queryInfo = this.getQueryInfo();
		result = result * PRIME + ($queryInfo == null ? 43 : $queryInfo.hashCode());
		return result;
	}

	@Override
	public String toString() {
		// The layout and queryInfo parts rely on the toString methods of Layout and
		// SearchQueryInfo, and a null field prints as "null".
		return "SearchContext(layoutId=" + this.getLayoutId() + ", layout=" + this.getLayout() + ", queryInfo="
				+ this.getQueryInfo() + ")";
	}
}
