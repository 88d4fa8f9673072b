/*
 * Applies a list of case-insensitive replacements to messages, pairing each source string with the
 * target at the same index.
 */
package zalmerio.eye.util;

public class MessageChanger {
	String[] stringsToReplaceSrc = null;
	String[] stringsToReplaceTarget = null;
	
	public MessageChanger()
	{
		
	}
	
	public MessageChanger(String[] stringsToReplaceSrc, String[] stringsToReplaceTarget)
	{
		setStringsToReplace(stringsToReplaceSrc, stringsToReplaceTarget);
	}
	
	public void setStringsToReplace(String[] stringsToReplaceSrc, String[] stringsToReplaceTarget)
	{
		this.stringsToReplaceSrc = stringsToReplaceSrc;
		this.stringsToReplaceTarget = stringsToReplaceTarget;		
	}
	
	public String getUpdatedMessage(String msg)
	{
		// With no sources set, the message is returned unchanged.
		if (stringsToReplaceSrc == null)
			return msg;
		for (int i = 0; i < stringsToReplaceSrc.length; i++)
		{
			// The target array must be at least as long as the source array. Pairs with null on
			// either side are skipped. Each pair works on the result of the previous one, so
			// earlier replacements can feed later ones.
			if (stringsToReplaceSrc[i] != null && stringsToReplaceTarget[i] != null)
				msg = ZalmerioUtil.replaceAllIgnoreCase(msg, stringsToReplaceSrc[i], stringsToReplaceTarget[i]);
		}
		
		return msg;
	}

}
