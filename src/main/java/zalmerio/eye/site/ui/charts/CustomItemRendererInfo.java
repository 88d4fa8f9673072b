package zalmerio.eye.site.ui.charts;

/**
 * Where one chart point is drawn: its series and item, its screen (Java2D) position and the mask
 * of the image drawn for it (-1 for none). Positions are NaN until computed.
 */
public class CustomItemRendererInfo implements Cloneable {

	protected int series;
	protected int item;
	protected double transX = Double.NaN;
	protected double transY = Double.NaN;
	protected long plotImageMask = -1;

	public int getSeries() {
		return series;
	}

	public void setSeries(int series) {
		this.series = series;
	}

	public int getItem() {
		return item;
	}

	public void setItem(int item) {
		this.item = item;
	}

	public double getTransX() {
		return transX;
	}

	public void setTransX(double transX) {
		this.transX = transX;
	}

	public double getTransY() {
		return transY;
	}

	public void setTransY(double transY) {
		this.transY = transY;
	}

	public long getPlotImageMask() {
		return plotImageMask;
	}

	public void setPlotImageMask(long plotImageMask) {
		this.plotImageMask = plotImageMask;
	}

	/**
	 * A copy holding the current values; later changes to this object do not reach it.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// cannot happen, the class is Cloneable
			throw new InternalError(e);
		}
	}

	public String toString() {
		return series + "_" + item + " (" + transX + ", " + transY + ") mask=" + plotImageMask;
	}
}
