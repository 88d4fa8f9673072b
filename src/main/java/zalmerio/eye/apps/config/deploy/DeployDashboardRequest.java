package zalmerio.eye.apps.config.deploy;

import java.io.File;
import java.util.List;

import zalmerio.eye.site.widgets.view.WidgetsView;

/**
 * Parameters for deploying one dashboard of an application: the source dashboard, whether it is
 * deployed at all, the name and description asked for it, and the image files its gadget titles
 * refer to. A plain holder; reference fields start null.
 */
public class DeployDashboardRequest
{
	protected WidgetsView source = null;
	/**
	 * Dashboards are deployed unless a caller turns this off.
	 */
	protected boolean enable = true;
	protected String name = null;
	protected String desc = null;
	/**
	 * Defaults to false, so new ids are used unless a caller sets this.
	 */
	protected boolean useOriginalIds;
	protected List<File> gadgetImageSourceFiles = null;

	public WidgetsView getSource()
	{
		return source;
	}

	public void setSource(WidgetsView source)
	{
		this.source = source;
	}

	public boolean isEnable()
	{
		return enable;
	}

	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDesc()
	{
		return desc;
	}

	public void setDesc(String desc)
	{
		this.desc = desc;
	}

	public boolean isUseOriginalIds()
	{
		return useOriginalIds;
	}

	public void setUseOriginalIds(boolean useOriginalIds)
	{
		this.useOriginalIds = useOriginalIds;
	}

	public List<File> getGadgetImageSourceFiles()
	{
		return gadgetImageSourceFiles;
	}

	public void setGadgetImageSourceFiles(List<File> gadgetImageSourceFiles)
	{
		this.gadgetImageSourceFiles = gadgetImageSourceFiles;
	}
}
