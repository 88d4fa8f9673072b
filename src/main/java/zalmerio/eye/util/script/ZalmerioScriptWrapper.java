/*
 * Ties one script file to its group, its owning plugin, its modification time and the common
 * script it is evaluated with, and keeps the ZalmerioScriptInfo produced from it. init loads the
 * file through a ZalmerioScriptInfo, creating one when none is passed, and stores the result as
 * the current info.
 */
package zalmerio.eye.util.script;

import java.io.File;

import zalmerio.eye.plugin.PluginKey;

public class ZalmerioScriptWrapper 
{
	
	protected String group = null;
	protected File file = null;
	protected String commonScript = null;
	protected long lastModified = -1;
	protected ZalmerioScriptInfo info = null;
	protected PluginKey pluginKey = null;
	
	

	public PluginKey getPluginKey() {
		return pluginKey;
	}

	public void setPluginKey(PluginKey pluginKey) {
		this.pluginKey = pluginKey;
	}

	public String getGroup() 
	{
		return group;
	}

	public void setGroup(String group) 
	{
		this.group = group;
	}

	public File getFile() 
	{
		return file;
	}

	public void setFile(File file) 
	{
		this.file = file;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public String getName()
	{
		// Empty string when no file is set.
		return file==null ? "" : file.getName();
	}
	
	public ZalmerioScriptInfo getInfo() {
		return info;
	}

	public void setInfo(ZalmerioScriptInfo info) {
		this.info = info;
	}
	
	public ZalmerioScriptInfo init()
	{
		return init(null);
	}
	
	/**
	 * Synchronized so concurrent loads of the same wrapper do not interleave. A passed-in info is
	 * reused, which lets a subclass such as ZalmerioScriptUtilInfo be loaded.
	 */
	public synchronized ZalmerioScriptInfo init(ZalmerioScriptInfo info)
	{
		if(info==null)
		{
			info = new ZalmerioScriptInfo();
		}
		info.init(getFile(),commonScript);
		this.info = info;
		return info;
	}

	public String getCommonScript() {
		return commonScript;
	}

	public void setCommonScript(String commonScript) {
		this.commonScript = commonScript;
	}
	
}
