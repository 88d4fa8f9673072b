/*
 * Base for non-complex search queries that carries a minimum step, where 0 means unset, and merges
 * it by keeping the smallest positive value.
 */
package zalmerio.eye.shredder.conf.query.simple;

import zalmerio.eye.shredder.conf.query.ShredderQueryInfo;

/**
 * Class to use for non-complex search queries
 *
 *
 */
public abstract class ShredderQueryAbstractSearchInfo  extends ShredderQueryInfo {
	
	private static final long serialVersionUID = 7183795128404978803L;

	protected long minStep = 0;

	public long getMinStep() {
		return minStep;
	}

	public void setMinStep(long minStep) {
		this.minStep = minStep;
	}
	
	/**
	 * Examples: 0 merged with 5 gives 5, 10 merged with 5 gives 5, and 10 merged with 0 stays 10.
	 */
	@Override
	public void merge(ShredderQueryInfo info)
	{
		super.merge(info);
		
		if (info instanceof ShredderQueryAbstractSearchInfo)
		{
			ShredderQueryAbstractSearchInfo searchInfo = (ShredderQueryAbstractSearchInfo) info;
			if ((searchInfo.getMinStep() > 0) && (getMinStep() == 0 || (searchInfo.getMinStep() < getMinStep())))
				setMinStep(searchInfo.getMinStep());
		}
	}

}
