/*
 * Holds one configured log location: its NameExpression, the directory it resolves to, the file
 * filter built from that expression, and the directories a directory pattern expanded to. The
 * filter is transient, so a deserialized instance has a null filter until one is set or
 * updateLofFilter runs. clone shares dir, expression and filter but copies the entries of
 * multiDirsList into a fresh list.
 */
package zalmerio.eye.data.log.files;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.LogFileFilter;
import zalmerio.eye.data.util.NameExpression;

public class MultiFileLocationInfo implements Serializable {

	private static final long serialVersionUID = -5485918611376994588L;

	protected File dir = null;

	protected NameExpression nexpr = null;

	protected transient LogFileFilter logfilt = null;

	protected List multiDirsList = new ArrayList();

	public MultiFileLocationInfo() {
		dir = null;
		nexpr = new NameExpression();
		logfilt = new LogFileFilter(nexpr);
	}

	public MultiFileLocationInfo(NameExpression nexpr) {
		// dir starts at the expression's directory; a null expression leaves dir null, and the
		// filter is still constructed with it.
		dir = (nexpr != null) ? new File(nexpr.getDirectory()) : null;
		this.nexpr = nexpr;
		logfilt = new LogFileFilter(nexpr);
	}

	public MultiFileLocationInfo(File dir, NameExpression nexpr,
			LogFileFilter logfilt) {
		this.dir = dir;
		this.nexpr = nexpr;
		this.logfilt = logfilt;
	}

	public void updateLofFilter(FileFilterConfiguration fileFilterConfiguration) {
		// Replaces the filter with one that also uses the given filter configuration; the
		// expression itself is kept.
		this.logfilt = new LogFileFilter(nexpr, fileFilterConfiguration);
	}

	/**
	 * @return the dir
	 */
	public File getDir() {
		return dir;
	}

	/**
	 * @param dir
	 *            the dir to set
	 */
	public void setDir(File dir) {
		this.dir = dir;
	}

	/**
	 * @return the logfilt
	 */
	public LogFileFilter getLogfilt() {
		return logfilt;
	}

	/**
	 * @param logfilt
	 *            the logfilt to set
	 */
	public void setLogfilt(LogFileFilter logfilt) {
		this.logfilt = logfilt;
	}

	/**
	 * @return the nexpr
	 */
	public NameExpression getNexpr() {
		return nexpr;
	}

	/**
	 * @param nexpr
	 *            the nexpr to set
	 */
	public void setNexpr(NameExpression nexpr) {
		this.nexpr = nexpr;
	}

	public Object clone() {
		MultiFileLocationInfo locationInfo = null;
		try {
			// The no-argument constructor builds a fresh expression and filter, which the setters
			// below then overwrite with this instance's values.
			locationInfo = new MultiFileLocationInfo();
			locationInfo.setDir(this.getDir());
			locationInfo.setNexpr(this.getNexpr());
			locationInfo.setLogfilt(this.getLogfilt());
			if (this.multiDirsList != null) {
				locationInfo.multiDirsList.addAll(this.multiDirsList);
			}
		} catch (Exception e) {
		}
		return locationInfo;
	}

	/**
	 * @return the multiDirsList
	 */
	public List getMultiDirsList() {
		return multiDirsList;
	}

	/**
	 * @param multiDirsList
	 *            the multiDirsList to set
	 */
	public void setMultiDirsList(List multiDirsList) {
		// The list is stored as given, not copied, so later changes made by the caller show here.
		this.multiDirsList = multiDirsList;
	}

}
