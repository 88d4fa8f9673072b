/*
 * Builds the list of locales a user can pick from. When addDefault is true, the list starts with a
 * "default" entry labelled with the display name of the JVM default locale. Then comes one entry
 * per available locale, with its string form as id and its display name as label.
 */
package zalmerio.middleware.bl.manager.settings.locales;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.manager.settings.locales.pojo.Locale;

public class LocalesHelper 
{
	public List<Locale> getLocales(boolean addDefault) {
		List<Locale> result = new ArrayList<Locale>();
		java.util.Locale[] locales = java.util.Locale.getAvailableLocales();
		java.util.Locale localeDef = java.util.Locale.getDefault();
		Locale localesModel = new Locale(); 
		if (addDefault){
			localesModel.setId("default");
			localesModel.setName("Default [ "+ localeDef.getDisplayName() +"]");
			result.add(localesModel);
		}
		for (java.util.Locale locale : locales) {
			// Skips any locale whose string form is empty, such as the root locale, so that no
			// entry ends up with a blank id.
			if (!(locale.toString().length() >0))
				continue;
			Locale loc = new Locale();
			loc.setId(locale.toString());
			loc.setName(locale.getDisplayName());
			result.add(loc);
		}
		return result;
	}
}
