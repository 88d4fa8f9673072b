/*
 * Plain bean for infinite-scroll settings: an on/off flag, rows per block and number of blocks
 * loaded first, defaulting to false and zero.
 */
package zalmerio.middleware.bl.commons.configuration;

public class InfiniteScrollOptions {
	
	protected boolean enabled;
	protected int blockSize;
	protected int initialBlocks;
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public int getBlockSize() {
		return blockSize;
	}
	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}
	public int getInitialBlocks() {
		return initialBlocks;
	}
	public void setInitialBlocks(int initialBlocks) {
		this.initialBlocks = initialBlocks;
	}	

}
