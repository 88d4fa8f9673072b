/*
 * Groups several file metas under one source and derives its time range and step from them: the
 * earliest positive start, the latest positive end and the smallest positive step. Children live
 * in a mutable list that getMetas exposes directly and setMetas replaces, so changes made through
 * either alter the derived values. It marks its results as appended and prints each child in
 * toString.
 */
package zalmerio.eye.search.computation.store.file;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import zalmerio.eye.search.computation.store.SearcComputationSharedMultiMeta;

public class SearcComputationSharedFileMultiMeta extends SearcComputationSharedFileMeta implements SearcComputationSharedMultiMeta {
	private static final long serialVersionUID = -4032299268264080551L;
	/**
	 * Starts empty. The time getters return -1 for a null or empty list, but addMeta, getSize and
	 * toString need a non-null list.
	 */
	protected List<SearcComputationSharedFileMeta> metas=new ArrayList<>();

	public SearcComputationSharedFileMultiMeta() {
		super();
	}

	public SearcComputationSharedFileMultiMeta(String source) {
		super(source);
	}
	public void addMeta(SearcComputationSharedFileMeta meta){
		metas.add(meta);
	}
	public void removeMeta(SearcComputationSharedFileMeta meta){
		// Removes the first element equal under SearcComputationSharedFileMeta.equals, so a
		// different object with the same four fields is removed.
		metas.remove(meta);
	}
	public List<SearcComputationSharedFileMeta> getMetas(){
		return metas;
	}
	public void setMetas(List<SearcComputationSharedFileMeta> metas){
		this.metas=metas;
	}
	@Override
	public String toString(){
		StringBuffer buffer=new StringBuffer();
		buffer.append("multi file meta: source=").append(source==null?"":source);
		// Each child is appended through its own toString, so nested multi metas print
		// recursively.
		for (Iterator iterator = metas.iterator(); iterator.hasNext();) {
			SearcComputationSharedFileMeta searcComputationSharedFileMeta = (SearcComputationSharedFileMeta) iterator.next();
			buffer.append(" , ").append(searcComputationSharedFileMeta);
		}
		return buffer.toString();
	}
	public Iterator getMultiMetaIterator(){
		return metas.iterator();
	}
	public int getSize(){
		return metas.size();
	}
	public long getStartTime(){
		if(metas==null || metas.isEmpty()){
			return -1;
		}
		long fromTime=-1;
		for(int i=0;i<metas.size();i++){
			SearcComputationSharedFileMeta searcComputationSharedFileMeta = metas.get(i);
			// Non-positive starts are skipped; for example, children starting at 0, 500 and 300
			// give 300. If no start is positive, the result stays -1.
			if((fromTime==-1 || searcComputationSharedFileMeta.getStartTime()<fromTime) && searcComputationSharedFileMeta.getStartTime()>0){
				fromTime=searcComputationSharedFileMeta.getStartTime();
			}
		}
		return fromTime;
	}
	public long getEndTime(){
		if(metas==null || metas.isEmpty()){
			return -1;
		}
		long toTime=-1;
		for(int i=0;i<metas.size();i++){
			SearcComputationSharedFileMeta searcComputationSharedFileMeta = metas.get(i);
			// The largest positive end wins; for example, ends of -1, 800 and 900 give 900.
			if((toTime==-1 || searcComputationSharedFileMeta.getEndTime()>toTime) && searcComputationSharedFileMeta.getEndTime()>0){
				toTime=searcComputationSharedFileMeta.getEndTime();
			}
		}
		return toTime;
	}
	public long getStep(){
		if(metas==null || metas.isEmpty()){
			return -1;
		}
		long step=-1;
		for(int i=0;i<metas.size();i++){
			SearcComputationSharedFileMeta searcComputationSharedFileMeta = metas.get(i);
			// The smallest positive step wins; for example, steps of 60, -1 and 30 give 30.
			if((step==-1 || searcComputationSharedFileMeta.getStep()<step) && searcComputationSharedFileMeta.getStep()>0){
				step=searcComputationSharedFileMeta.getStep();
			}
		}
		return step;
	}
	/**
	 * True, unlike the single-file and merge metas, which return false.
	 */
	public boolean isAppendedResults() {
		return true;
	}

}
