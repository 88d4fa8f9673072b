package zalmerio.eye.util.io;

import java.io.Serializable;

/**
 * Space of one disk store, as a ZalmeRioFileSystem reads it: total, free and used bytes, and the
 * root path of the store.
 */
public class ZalmeRioFileStore implements Serializable {
	private static final long serialVersionUID = 3551630405658738176L;

	protected static final double GB = 1024d * 1024d * 1024d;

	protected long total = 0;

	protected long free = 0;

	protected long usage = 0;

	protected String rootPath = null;

	public ZalmeRioFileStore() {
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public long getFree() {
		return free;
	}

	public void setFree(long free) {
		this.free = free;
	}

	public long getUsage() {
		return usage;
	}

	public void setUsage(long usage) {
		this.usage = usage;
	}

	public String getRootPath() {
		return rootPath;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	public double getTotalInGB() {
		return total / GB;
	}

	public double getFreeInGB() {
		return free / GB;
	}

	public double getUsageInGB() {
		return usage / GB;
	}

	/**
	 * Free space as a percentage of the total, 0 when the total is unknown (0).
	 */
	public double getFreePercent() {
		return total <= 0 ? 0d : (free * 100d) / total;
	}

	public String toString() {
		return "[rootPath=" + rootPath + ", total=" + total + ", free=" + free + ", usage=" + usage + "]";
	}
}
