package zalmerio.eye.system.health.collection.rules.validate;

import zalmerio.eye.data.store.log.LogDataInfoStatistics;
import zalmerio.eye.system.health.collection.SystemHealthCollectionGroupConfiguration;
import zalmerio.eye.system.health.collection.rules.config.SystemHealthCollectionRuleConfiguration;
import zalmerio.eye.system.monitor.collection.SystemHealthCollectionMonitorConfiguration;

/**
 * Holds the inputs for a single rule validation. The volume validator reads stat, the rule
 * configuration and the collection configuration.
 */
public class SystemHealthCollectionRuleValidationRequest
{
	/**
	 * @return the collectionConfiguration
	 */
	public SystemHealthCollectionMonitorConfiguration getCollectionConfiguration() {
		return collectionConfiguration;
	}
	/**
	 * @param collectionConfiguration the collectionConfiguration to set
	 */
	public void setCollectionConfiguration(
			SystemHealthCollectionMonitorConfiguration collectionConfiguration) {
		this.collectionConfiguration = collectionConfiguration;
	}
	/**
	 * @return the collectionRuleConfiguration
	 */
	public SystemHealthCollectionRuleConfiguration getCollectionRuleConfiguration() {
		return collectionRuleConfiguration;
	}
	/**
	 * @param collectionRuleConfiguration the collectionRuleConfiguration to set
	 */
	public void setCollectionRuleConfiguration(
			SystemHealthCollectionRuleConfiguration collectionRuleConfiguration) {
		this.collectionRuleConfiguration = collectionRuleConfiguration;
	}
	/**
	 * @return the rule
	 */
	public SystemHealthCollectionGroupConfiguration getRule()
	{
		return rule;
	}
	/**
	 * @param rule the rule to set
	 */
	public void setRule(SystemHealthCollectionGroupConfiguration rule)
	{
		this.rule = rule;
	}
	/**
	 * @return the stat
	 */
	public LogDataInfoStatistics getStat()
	{
		return stat;
	}
	/**
	 * @param stat the stat to set
	 */
	public void setStat(LogDataInfoStatistics stat)
	{
		this.stat = stat;
	}
	
	/**
	 * @return the key
	 */
	public String getKey()
	{
		return key;
	}
	/**
	 * @param key the key to set
	 */
	public void setKey(String key)
	{
		this.key = key;
	}
	
	
	
	/**
	 * @return the isGroup
	 */
	public boolean isGroup()
	{
		return isGroup;
	}
	
	/**
	 * @param isGroup the isGroup to set
	 */
	public void setGroup(boolean isGroup)
	{
		this.isGroup = isGroup;
	}
	
	/**
	 * @return the time
	 */
	public long getTime()
	{
		return time;
	}
	
	/**
	 * @param time the time to set
	 */
	public void setTime(long time)
	{
		this.time = time;
	}
	
	/**
	 * This is read directly by the volume validator, and it must be non-null for the rule to be
	 * evaluated.
	 */
	protected SystemHealthCollectionMonitorConfiguration collectionConfiguration;
	/**
	 * The concrete type must match the validator, because the validator casts it without checking.
	 */
	protected SystemHealthCollectionRuleConfiguration collectionRuleConfiguration;
	
	protected SystemHealthCollectionGroupConfiguration rule = null;
	protected LogDataInfoStatistics stat = null;
	
	protected String key = null;
	protected boolean isGroup = true;
	/**
	 * -1 means no time has been set.
	 */
	protected long time = -1;
}
