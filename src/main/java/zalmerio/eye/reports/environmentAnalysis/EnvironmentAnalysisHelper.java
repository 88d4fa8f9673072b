/*
 * Turns a list of environment analysis properties into one readable line for display, and builds
 * an application id from an analysis name. For properties that have options, the stored value is
 * treated as an option id and swapped for that option's text.
 */
package zalmerio.eye.reports.environmentAnalysis;

import java.util.List;

public class EnvironmentAnalysisHelper {

	/**
	 * Example: Region (displayed, value "eu", option eu→Europe) and Tier (displayed, no options,
	 * value "gold") give "Region: Europe, Tier: gold". Entries follow the list order, and a null
	 * or empty list gives "".
	 */
	public static String getEnvironmentPropertiesDisplayString(List environmentAnalysisProperties)
	{
		StringBuffer propertiesBuffer = new StringBuffer();
		if ((environmentAnalysisProperties == null) || (environmentAnalysisProperties.size() == 0)) {
			return propertiesBuffer.toString();
		}
		EnvironmentAnalysisProperty environmentAnalysisProperty = null;
		String columnText = null;
		List environmentAnalysisPropertyOptions = null;
		EnvironmentAnalysisPropertyOption environmentAnalysisPropertyOption = null;
		for (int i = 0; i  < environmentAnalysisProperties.size(); i++){
			environmentAnalysisProperty = (EnvironmentAnalysisProperty)environmentAnalysisProperties.get(i);
			if(environmentAnalysisProperty.isDisplayColumn())
			{
				columnText = environmentAnalysisProperty.getValue();
				environmentAnalysisPropertyOptions = environmentAnalysisProperty.getEnvironmentAnalysisPropertyOptions();
				// A value with no matching option id is kept as the raw id; a null or "noValue"
				// value becomes empty.
				if((environmentAnalysisPropertyOptions != null) && (environmentAnalysisPropertyOptions.size() > 0))
				{
					if((columnText != null) && !(columnText.equals("noValue")))
					{
						for (int j=0; j < environmentAnalysisPropertyOptions.size(); j++)
						{
							environmentAnalysisPropertyOption = (EnvironmentAnalysisPropertyOption)environmentAnalysisPropertyOptions.get(j);
							if(columnText.equals(environmentAnalysisPropertyOption.getId()))
							{
								columnText = environmentAnalysisPropertyOption.getText();
								break;
							}
						}
					}
					else
					{
						columnText = "";
					}
				}
				// Null or empty text leaves the property out, and the comma is added only between
				// entries that are actually written.
				if((columnText != null) && (columnText.length() > 0))
				{
					if(propertiesBuffer.length() > 0)
					{
						propertiesBuffer.append(", ");
					}
					propertiesBuffer.append(environmentAnalysisProperty.getName());
					propertiesBuffer.append(": ");
					propertiesBuffer.append(columnText);
				}
			}
		}
		return propertiesBuffer.toString();
	}

	/**
	 * Example: "My Env" becomes "My_Env_ZALMERIO_ENVIRONMENT". Only spaces are replaced. A null name
	 * throws.
	 */
	public static String getApplicationId(String environmentAnalysisName)
	{
		String applicationId = environmentAnalysisName;
		applicationId = applicationId.replaceAll(" ","_");
		applicationId = applicationId + "_ZALMERIO_ENVIRONMENT";
		return applicationId;
	}

}
