/*
 * Wraps one registry entry of a rule, identified by a rule sequence, an entry sequence and an
 * entry id. update stores the two sequences and then asks the subclass for a key pattern. Lookups
 * fetch keys that match that pattern and filter them by the pattern's three groups. save and
 * delete each open a new registry reader with call logging off and hand it to the inherited write
 * and remove steps.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi;

import java.text.MessageFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.eye.tools.WinRegistryReader;

public abstract class KiwiRegistryRuleEntry extends KiwiRegistryEntry
{
	protected String ruleSeq;
	protected String seq;
	protected String entryId;
	protected String entryName;
	protected String keyRegExp;

	protected final static Logger log = Logger.getLogger(KiwiRegistryRuleEntry.class);
	
	/**
	 * Parses each string as an Integer and passes them to keyFormat as argument 0 (rule sequence),
	 * argument 1 (sequence) and argument 2 (actionId). A null or non-numeric string throws
	 * NumberFormatException.
	 */
	public String createRegKeyName(String actionId)
	{
		Integer[] values = new Integer[3];
		values[0] = new Integer(getRuleSeq());
		values[1] = new Integer(getSeq());
		values[2] = new Integer(actionId);
		return MessageFormat.format(keyFormat, values);
	}

	/**
	 * Both sequences are set before updateKeyRegExp runs, so a pattern built from them sees the
	 * new values.
	 */
	protected void update(WinRegistryReader winRegReader, String ruleSeq, String seq)
	{
		setSeq(seq);
		setRuleSeq(ruleSeq);
		updateKeyRegExp();
	}

	protected String getValueFromRegistry(WinRegistryReader winRegReader, String actionKey)
	{
		return getValueFromRegistry(winRegReader, KiwiConfigurationManager.getInstance().getKiwiRulesRegPath(), actionKey);
	}

	/**
	 * The registry call already filters key names by keyRegExp. The loop then needs the pattern to
	 * have at least three groups, and it returns the value of the first key whose groups equal the
	 * rule sequence, the sequence and entryKey. For example, groups "2", "5" and "7" match only
	 * when ruleSeq is 2, seq is 5 and entryKey is 7. It returns null when nothing matches or when
	 * the lookup itself returns null.
	 */
	protected String getValueFromRegistry(WinRegistryReader winRegReader, String registryPath, String entryKey)
	{
		Map.Entry[] keyValue = KiwiConfiguration.getValueFromRegistryByRegExp(winRegReader, registryPath, keyRegExp);
		String value;
		if(keyValue != null)
		{
			Pattern p = Pattern.compile(getKeyRegExp());
			Matcher m;
			String key;
			String ruleSeq;
			String keySeq;
			String keyEntryId;
			boolean isMatches;
			for(int i = 0; i < keyValue.length; i++)
			{
				key = (String) keyValue[i].getKey();
				m = p.matcher(key);
				if(m.matches())
				{
					ruleSeq = m.group(1);
					keySeq = m.group(2);
					keyEntryId = m.group(3);
					if(ruleSeq != null && keySeq != null && keyEntryId != null)
					{
						isMatches = ruleSeq.equals(getRuleSeq()) && keySeq.equals(getSeq()) && keyEntryId.equals(entryKey);
						if(isMatches)
						{
							value = (String) keyValue[i].getValue();
							return value;
						}
					}
				}
			}
		}
		return null;
	}

	public void save()
	{
		WinRegistryReader winRegReader = new WinRegistryReader();
		winRegReader.setLogRegistryCalls(false);
		writeToRegistry(winRegReader);
	}

	public void delete()
	{
		WinRegistryReader winRegReader =  new WinRegistryReader();
		winRegReader.setLogRegistryCalls(false);
		removeFromRegistry(winRegReader);
	}

	public String getSummary()
	{
		return "seq: " + getSeq() + ", actionId = " + getEntryId() + ", actionName = " + getEntryName();
	}

	public String getShortSummary()
	{
		return getSummary();
	}

	public abstract String getType();

	protected abstract void updateKeyRegExp();

	public String getValue()
	{
		return null;
	}
	public String getRuleSeq()
	{
		return ruleSeq;
	}

	public void setRuleSeq(String ruleSeq)
	{
		this.ruleSeq = ruleSeq;
	}

	public String getSeq()
	{
		return seq;
	}

	public void setSeq(String seq)
	{
		this.seq = seq;
	}

	public String getEntryId()
	{
		return entryId;
	}

	public void setEntryId(String entryId)
	{
		this.entryId = entryId;
	}

	public String getEntryName()
	{
		return entryName;
	}

	public void setEntryName(String entryName)
	{
		this.entryName = entryName;
	}

	public String getKeyRegExp()
	{
		return keyRegExp;
	}

	public void setKeyRegExp(String keyRegExp)
	{
		this.keyRegExp = keyRegExp;
	}
}
