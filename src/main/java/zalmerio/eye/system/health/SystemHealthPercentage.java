/*
 * Parses text of the form digits followed by '%', such as "80%", into a numeric percentage and
 * keeps the original text for display. Text that does not match leaves the percentage at -1.
 */
package zalmerio.eye.system.health;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemHealthPercentage
{

	public static final Pattern PATTERN_PERCENTAGE = Pattern.compile("((\\d+)(%))");
	private String percentageStr;
	private double percentage = -1;
	
	public SystemHealthPercentage(String percentageStr){
		this.percentageStr = percentageStr;
		
		// matches() requires the whole string to fit the pattern, so "12.5%" or " 80%" leave -1.
		// Strings of one character or fewer are skipped.
		if (percentageStr!=null && percentageStr.length()>1){
		
			
			Matcher mPercentage = PATTERN_PERCENTAGE.matcher(percentageStr);
			if (mPercentage.matches()){ 
				percentage = new Double(mPercentage.group(2));
			}
		} else {
			percentage = -1;
		}
	}

	public String getPercentageStr() {
		return percentageStr;
	}

	public void setPercentageStr(String percentageStr) {
		this.percentageStr = percentageStr;
	}

	public double getPercentage() {
		return percentage;
	}

	public void setPercentage(double percentage) {
		this.percentage = percentage;
	}
	
	@Override
	public String toString()
	{
		// Null text renders as an empty string rather than "null".
		if (percentageStr == null){
			return "";
		}
		return percentageStr;
	}
	
	
}
