/*
 * Describes a span of blocks by holding a start and an end block info. The single-argument
 * constructor uses one info for both ends. The constructors that take endpoints leave the
 * inherited fields at zero.
 */
package zalmerio.eye.data.store.file;

public class FileBlockInfoRange extends FileBlockInfo {

  private static final long serialVersionUID = -3423529922520530281L;

  protected FileBlockInfo fromFileBlockInfo;
	
	protected FileBlockInfo toFileBlockInfo;
	
	public FileBlockInfoRange(){
		super();
	}
	
	/**
	 * Endpoints are stored by reference, so later changes to the given infos show through this
	 * range.
	 */
	public FileBlockInfoRange(FileBlockInfo fromFileBlockInfo, FileBlockInfo toFileBlockInfo){
		this.fromFileBlockInfo = fromFileBlockInfo;
		this.toFileBlockInfo = toFileBlockInfo;
	}
	
	public FileBlockInfoRange(FileBlockInfo fileBlockInfo){
		this.fromFileBlockInfo = fileBlockInfo;
		this.toFileBlockInfo = fileBlockInfo;
	}

	public FileBlockInfo getFromFileBlockInfo() {
		return fromFileBlockInfo;
	}

	public void setFromFileBlockInfo(FileBlockInfo fromFileBlockInfo) {
		this.fromFileBlockInfo = fromFileBlockInfo;
	}
	
	public FileBlockInfo getToFileBlockInfo() {
		return toFileBlockInfo;
	}

	public void setToFileBlockInfo(FileBlockInfo toFileBlockInfo) {
		this.toFileBlockInfo = toFileBlockInfo;
	}

}
