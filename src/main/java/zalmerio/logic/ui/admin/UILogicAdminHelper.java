/*
 * Converts custom image paths between their web form under logic/images/custom/ and files under
 * the site root. It also deletes global UI properties, removing the image file for those of type
 * "Images".
 */
package zalmerio.logic.ui.admin;

import java.io.File;

import zalmerio.config.Configuration;
import zalmerio.logic.ui.conf.UIPreferences;
import zalmerio.logic.ui.conf.UIProperty;

public class UILogicAdminHelper {
	final public static String IMAGES_CUSTOM_PATH=Configuration.ZALMERIO_ROOT_PATH+Configuration.ZALMERIO_SITE_ROOT+"logic/images/custom/";
	final public static String IMAGES_CUSTOM_HTTP_PATH="logic/images/custom/";
	
	/**
	 * Strips the web prefix, so "logic/images/custom/a/b.png" gives "a/b.png". A path without the
	 * prefix is returned as is, and null becomes the empty string.
	 */
	public static String getCustomImageSuffixPath(String path)
	{
		if(path==null)
			return "";
		if(path.startsWith(IMAGES_CUSTOM_HTTP_PATH))
			return path.substring(IMAGES_CUSTOM_HTTP_PATH.length(),path.length());
		return path;
	}
	
	public static String getCustomUrlImagePath(String suffixImagePath)
	{
		return IMAGES_CUSTOM_HTTP_PATH+suffixImagePath;
	}

	public static void deleteProperty(String propertyType,String propertyId)
	{
		UIPreferences.getInstance().deleteGlobalProperties(propertyType, propertyId);
		UIProperty property=UIPreferences.getInstance().getGlobalProperties().getProperty(propertyType, propertyId);
		if(property!=null&&propertyType.equals("Images"))
		{
			deleteImageProperty(property);
		}
	}
	
	public static void deleteImageProperty(UIProperty property)
	{
		if(property!=null)
		{
			// The value is reduced to its suffix before joining, so both prefixed and bare values
			// point into the custom images folder. A missing file is left alone.
			File f=new File(IMAGES_CUSTOM_PATH+getCustomImageSuffixPath(property.getValue()));
			if(f.exists())
				f.delete();
		}
	}
}
