/*
 * A home-page link that also carries a show-by-default flag, which starts as true; cloning casts
 * the parent class's clone to this type.
 */
package zalmerio.middleware.bl.homepage.pojo.systems;

import zalmerio.middleware.bl.homepage.pojo.HomePageLink;

public class HomePageSystemDataSource extends HomePageLink
{
	protected boolean showByDefault = true;

	@Override
	public HomePageSystemDataSource clone() throws CloneNotSupportedException
	{
		return (HomePageSystemDataSource) super.clone();
	}

	public boolean isShowByDefault()
	{
		return showByDefault;
	}

	public void setShowByDefault(boolean showByDefault)
	{
		this.showByDefault = showByDefault;
	}
}
