/*
 * Describes one index location: a directory path, a free-disk-space threshold given as a count
 * plus a unit code, and a percentage threshold. setConfiguration parses these from XML attributes.
 * getConfiguration writes them back, leaving out values equal to their defaults, so a round trip
 * keeps the same values. getDiskSpaceThresholdInBytes turns the count and unit into bytes through
 * ZalmerioUtil.
 */
package zalmerio.eye.data.index;

import com.zalmerio.logcollection.util.constants.Constants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class IndexingPath {

	public static final String INDEXING_PATH_TAG = "IndexingPath";
	
	public static final String PATH_ATT = "path";
	public static final String DISK_SPACE_THRESHOLD_ATT = "diskSpaceThreshold";
	public static final String DISK_SPACE_THRESHOLD_PERCENT_ATT = "diskSpaceThresholdPercent";
		
	protected String indexPath = null;
	/**
	 * -1 until a threshold is given; getConfiguration writes the attribute only when this is above
	 * 0.
	 */
	protected long diskSpaceThreshold = -1;
	/**
	 * Unit code passed to Constants.InformationUnits; 1 is the default, and both 0 and 1 are
	 * written without a suffix.
	 */
	protected int diskSpaceThresholdUnit = 1;
	protected double diskSpaceThresholdPercent = 80.0;
	
	protected static final Logger log = Logger.getLogger(IndexingPath.class);
	
	public IndexingPath() {
	}

	public IndexingPath(String indexPath, long diskSpaceThreshold, int diskSpaceThresholdUnit) {
		this.indexPath = indexPath;
		this.diskSpaceThreshold = diskSpaceThreshold;
		this.diskSpaceThresholdUnit = diskSpaceThresholdUnit;
	}
	
	public void setConfiguration(Element elem) {
		// A missing path attribute sets the path to null rather than keeping the old one.
		setIndexPath(XMLUtil.getAttribute(elem, PATH_ATT, null));
		
		String diskSpaceThresholdStr = XMLUtil.getAttribute(elem, DISK_SPACE_THRESHOLD_ATT, null);
		if(diskSpaceThresholdStr != null) {
			// size digits followed by an optional unit suffix
			Pattern p = Pattern.compile("(\\d+)(\\w*)");
			Matcher m = p.matcher(diskSpaceThresholdStr);
			// Only digits followed by word characters match. "500MB" gives size "500" and unit
			// "MB", while "1.5GB" or "500 MB" fail and leave threshold and unit unchanged.
			if(m.matches()) {
				String sizeStr = m.group(1);
				try {
					setDiskSpaceThreshold(Long.parseLong(sizeStr));
				} catch(Throwable t) {
					// Too many digits overflow a long; the error is logged and the previous
					// threshold is kept, but a unit suffix is still applied.
					log.error("Failed to parse threshold " + sizeStr, t);
				}
				String unitStr = m.group(2);
				// With no suffix, as in "500", the unit keeps its current value.
				if(unitStr != null && unitStr.length() > 0) {
					int unit = Constants.InformationUnits.getUnit(unitStr);
					setDiskSpaceThresholdUnit(unit);
				}
			}
		}
		
		// Reverts to 80.0 when the attribute is missing, matching the value getConfiguration
		// leaves out.
		diskSpaceThresholdPercent = XMLUtil.getAttribute(elem, DISK_SPACE_THRESHOLD_PERCENT_ATT, 80.0);
		
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(INDEXING_PATH_TAG);
		
		String path = getIndexPath();
		if(path != null && path.length() > 0) {
			elem.setAttribute(PATH_ATT, path);
		}
		
		long threshold = getDiskSpaceThreshold();
		if(threshold > 0) {
			int thresholdUnit = getDiskSpaceThresholdUnit();
			String thresholdStr = String.valueOf(threshold);
			if(thresholdUnit != 0 && thresholdUnit != 1) {
				String unit = Constants.InformationUnits.getUnitDescription(thresholdUnit);
				if(unit != null) {
					thresholdStr += unit;
				}
			}
			elem.setAttribute(DISK_SPACE_THRESHOLD_ATT, thresholdStr);
		}
		
		if(diskSpaceThresholdPercent > 0 && diskSpaceThresholdPercent != 80.0) {
			elem.setAttribute(DISK_SPACE_THRESHOLD_PERCENT_ATT, String.valueOf(diskSpaceThresholdPercent));
		}
		
		return elem;
	}
	
	public long getDiskSpaceThresholdInBytes() {
		return ZalmerioUtil.getSizeInBytes(diskSpaceThreshold, diskSpaceThresholdUnit);
	}

	public String getIndexPath() {
		return indexPath;
	}

	public void setIndexPath(String indexPath) {
		this.indexPath = indexPath;
	}

	public long getDiskSpaceThreshold() {
		return diskSpaceThreshold;
	}

	public void setDiskSpaceThreshold(long diskSpaceThreshold) {
		this.diskSpaceThreshold = diskSpaceThreshold;
	}

	public double getDiskSpaceThresholdPercent() {
		return diskSpaceThresholdPercent;
	}

	public void setDiskSpaceThresholdPercent(double diskSpaceThresholdPercent) {
		this.diskSpaceThresholdPercent = diskSpaceThresholdPercent;
	}

	public int getDiskSpaceThresholdUnit() {
		return diskSpaceThresholdUnit;
	}

	public void setDiskSpaceThresholdUnit(int diskSpaceThresholdUnit) {
		this.diskSpaceThresholdUnit = diskSpaceThresholdUnit;
	}
}
