/*
 * Narrows the base block filter for system alert blocks. isBlockInfoAccepted first applies the
 * inherited BlockFilter test, then checks SystemAlertBlockInfo entries against the alert type set,
 * need-to-send flag, sent flag and policy number held here. Each criterion is switched off by -1,
 * or by a null or empty type set, so a fresh filter adds no constraint beyond the base class.
 */
package zalmerio.eye.system.alerts.data;

import java.util.HashSet;

import zalmerio.eye.data.store.file.BlockFilter;
import zalmerio.eye.data.store.file.BlockInfo;

public class SystemAlertBlockFilter extends BlockFilter
{
	/**
	 * Accepted alert type codes; a null or empty set lets every type through.
	 */
	protected HashSet<Integer> alertTypes = null;
	/**
	 * Compared with SystemAlertBlockInfo.getNeedToSend, whose values are NEED_TO_SEND_FALSE (0)
	 * and NEED_TO_SEND_TRUE (1); -1 disables the check, and so does -1 for sent and
	 * alertsPolicyIdInt below.
	 */
	protected byte needToSend = -1;
	protected byte sent = -1;
	protected int alertsPolicyIdInt = -1;
	protected int severity = -1;
	
	public SystemAlertBlockFilter()
	{
		
	}
	
	@Override
	public boolean isBlockInfoAccepted(BlockInfo blockInfo) 
	{
		// The base verdict comes first: when it rejects, no alert check runs, and block infos of
		// any other class are judged on the base result alone.
		boolean result = super.isBlockInfoAccepted(blockInfo);
		if(result)
		{
			if(blockInfo instanceof SystemAlertBlockInfo)
			{
				SystemAlertBlockInfo systemAlertBlockInfo = (SystemAlertBlockInfo)blockInfo;
				if(alertTypes != null && alertTypes.size() > 0)
				{
					// The int type is boxed for the set lookup; with the set {3, 7}, a block of
					// type 5 is rejected here.
					if(!alertTypes.contains(new Integer(systemAlertBlockInfo.getType())))
					{
						return false;
					}
				}
				if(needToSend != -1)
				{
					if(systemAlertBlockInfo.getNeedToSend() != needToSend)
					{
						return false;
					}
				}
				if(sent != -1)
				{
					if(systemAlertBlockInfo.getSent() != sent)
					{
						return false;
					}
				}
				if(alertsPolicyIdInt != -1)
				{
					if(systemAlertBlockInfo.getAlertsPolicyIdInt() != alertsPolicyIdInt)
					{
						return false;
					}
				}
			}
		}
		return result;		
	}

	public HashSet<Integer> getAlertTypes() {
		return alertTypes;
	}

	public void setAlertTypes(HashSet<Integer> alertTypes) {
		this.alertTypes = alertTypes;
	}

	public byte getNeedToSend() {
		return needToSend;
	}

	public void setNeedToSend(byte needToSend) {
		this.needToSend = needToSend;
	}

	public byte getSent() {
		return sent;
	}

	public void setSent(byte sent) {
		this.sent = sent;
	}

	public int getAlertsPolicyIdInt() {
		return alertsPolicyIdInt;
	}

	public void setAlertsPolicyIdInt(int alertsPolicyIdInt) {
		this.alertsPolicyIdInt = alertsPolicyIdInt;
	}

	public int getSeverity() {
		return severity;
	}

	public void setSeverity(int severity) {
		this.severity = severity;
	}	
}
