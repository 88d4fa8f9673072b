/*
 * Parses a volume limit string into a number and keeps the raw string for display. The string is
 * either a percentage such as "75%", which gives volume 75 with the percentage flag set, or an
 * absolute size handed whole to ZalmerioUtil.getFormattedVolumeSize.
 */
package zalmerio.eye.system.health;

import java.util.regex.Pattern;

import zalmerio.eye.util.ZalmerioUtil;

public class SystemHealthVolume
{
	public static final Pattern PATTERN_VOLUME = Pattern.compile("((\\d+)(KB|MB|GB|TB))");

	private String volumeStr;
	private double volume = -1;
	private boolean isPercentage = false;

	public SystemHealthVolume(String volumeStr)
	{
		this.volumeStr = volumeStr;
		// A null or one-character string leaves volume at -1 with the percentage flag off; a
		// non-numeric amount before "%" makes parseDouble throw NumberFormatException.
		if(volumeStr != null && volumeStr.length() > 1)
		{
			String amount = volumeStr.substring(0, volumeStr.length() - 1);
			String unit = volumeStr.substring(volumeStr.length() - 1);
			if(unit.equals("%"))
			{
				setVolume(Double.parseDouble(amount));
				setPercentage(true);
			}
			else
			{
				setVolume(ZalmerioUtil.getFormattedVolumeSize(volumeStr));
				setPercentage(false);
			}
		}
		else
		{
			volume = -1;
			isPercentage = false;
		}
	}

	public String getVolumeStr()
	{
		return volumeStr;
	}

	public void setVolumeStr(String volumeStr)
	{
		this.volumeStr = volumeStr;
	}

	public double getVolume()
	{
		return volume;
	}

	public void setVolume(double volume)
	{
		this.volume = volume;
	}

	public boolean isPercentage()
	{
		return isPercentage;
	}

	public void setPercentage(boolean isPercentage)
	{
		this.isPercentage = isPercentage;
	}

	@Override
	public String toString()
	{
		if(volumeStr == null)
			return "";

		return volumeStr;
	}
}
