/*
 * Accepts only directories, and among those only paths the NameExpression accepts for depth; with
 * no expression set, every directory passes.
 */
package zalmerio.eye.data.util;

import java.io.File;
import java.io.FileFilter;

import zalmerio.eye.util.AcceptFilter;

public class DirPaternFilter implements FileFilter{
	
	NameExpression expCheck;
	/**
	 * depth is kept for callers through its accessors; accept does not read it.
	 */
	int depth=0;
	
	public DirPaternFilter(NameExpression exp){
		this.expCheck=exp;
	}
	
	public DirPaternFilter(){
		
	}
	@Override
	public boolean accept(File file) {
		return accept(file,null);
	}

	/**
	 * A null extra filter uses the one-argument depth check; otherwise the extra filter is passed
	 * along to the expression.
	 */
	public boolean accept(File file, AcceptFilter extraFilter) {
		
		if(file==null)
			return false;
		
		if(!file.isDirectory())
			return false;
	
		if(expCheck==null)
			return true;
		
		if(extraFilter == null){
			return expCheck.acceptDirForDepth(file.getPath());
		}
		
		return expCheck.acceptDirForDepth(file.getPath(),extraFilter);
	}

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public NameExpression getExpCheck() {
		return expCheck;
	}

	public void setExpCheck(NameExpression expCheck) {
		this.expCheck = expCheck;
	}
	

	
}
