/*
 * Deployed-app variant of AppContainer that adds a template id and a predefined flag to the XML
 * form, and the template id to the JSON form; the custom flag is kept in memory only. Data limit
 * time is not stored here but read from and written to the container's config.
 */
package zalmerio.eye.apps.deploy;

import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.apps.config.AppContainer;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.XMLUtil;

public class AppDeploy extends AppContainer
{
	public static final String APP_DEPLOY_TAG = "AppDeploy";
	private static final long serialVersionUID = 7210119795451078719L;
	public static final String APP_CONFIG_FILE_NAME = "app.xml";
	public static final String TEMPLATE_ID_ATT = "templateId";
	public static final String PREDEFINED_ATT = "predefined";
	
	
	protected String templateId = null;
	protected boolean isCustom = false;
	protected boolean isPredefined = false;
	
	
	@Override
	public String getTagName()
	{
		return APP_DEPLOY_TAG;
	}
	
	/**
	 * Reads the two attributes before handing the element to the superclass. A missing templateId
	 * attribute resets the id to null, while a missing predefined attribute keeps the current
	 * value because isPredefined() is passed as the default.
	 */
	@Override
	public void setConfiguration(Element elem)
	{
		setTemplateId(XMLUtil.getAttribute(elem, TEMPLATE_ID_ATT, null));
		setPredefined(XMLUtil.getAttribute(elem, PREDEFINED_ATT, isPredefined()));
		super.setConfiguration(elem);
	}
	
	/**
	 * Attributes are added only when templateId is non-null or predefined is true, so false is
	 * written as no attribute at all.
	 */
	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		if (elem != null)
		{
			if (getTemplateId() != null)
			{
				elem.setAttribute(TEMPLATE_ID_ATT, getTemplateId());
			}
			if (isPredefined())
			{
				elem.setAttribute(PREDEFINED_ATT, "true");
			}
		}
		return elem;
	}
	
	

	public String getTemplateId()
	{
		return templateId;
	}

	public void setTemplateId(String templateId)
	{
		this.templateId = templateId;
	}

	public boolean isCustom()
	{
		return isCustom;
	}

	public void setCustom(boolean isCustom)
	{
		this.isCustom = isCustom;
	}
	
	@Override
	public JSONObject toJsonObject(AppDeployJsonObjectRequest jsonObjectRequest)
	{
		JSONObject jsonObject = super.toJsonObject(jsonObjectRequest);
        // A null template id goes out as an empty string, so the key is always present.
        jsonObject.put(TEMPLATE_ID_ATT, getTemplateId() == null ? "" : getTemplateId());
		return jsonObject;
	}
	
	
	@Override
	protected boolean isAppVisible(UserContext userContext)
	{
		return userContext.isAppDeployVisible(getId());
	}

	
	@Override
	public boolean isPredefined()
	{
		return isPredefined;
	}

	public void setPredefined(boolean isPredefined)
	{
		this.isPredefined = isPredefined;
	}

	
	/**
	 * Returns -1 without a config; the setter likewise does nothing without one, so a value set
	 * before a config exists is dropped.
	 */
	public long getDataLimitTime()
	{
		if (getConfig() != null)
		{
			return getConfig().getDataLimitTime();
		}
		return -1;
	}
	
	public void setDataLimitTime(long dataLimitTime)
	{
		if (getConfig() != null)
		{
			getConfig().setDataLimitTime(dataLimitTime);
		}
	}

	
	
	
	
}
