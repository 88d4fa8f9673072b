/*
 * Placeholder packing unit for merged logs: it stores the merged manager, and scanning and
 * unpacking do nothing.
 */
package zalmerio.eye.pack;

import zalmerio.eye.merge.MergedLogBrowserManager;

public class MergeLogPackingUnit extends PackingUnit  {

	protected MergedLogBrowserManager mlbm ;

	public void setMergeLogBrowsingManager (MergedLogBrowserManager _mlbm) {
		this.mlbm = _mlbm;
	}
	@Override
	public void	scanEntityForPackInfo() {
		
	}
	
	public void unpackFromData (String directory) throws Exception{
	}
	
}
