/*
 * Wraps one file meta, which may be a tree of multi metas, and summarizes it. updateInfo copies
 * start, end and step from the wrapped meta. It then walks the tree, collecting distinct sources
 * and file names into comma-joined strings and counting leaf metas. Nested merge metas contribute
 * their stored name lists and counts instead of being expanded, so updateInfo should run on inner
 * merge metas before outer ones. Call setMeta before updateInfo; with no meta set, only count is
 * reset.
 */
package zalmerio.eye.search.computation.store.file;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import zalmerio.eye.util.StringUtil;

public class SearcComputationSharedFileMergeMeta extends SearcComputationSharedExtendFileMeta {
	private static final long serialVersionUID = 6634598378277192260L;
	protected SearcComputationSharedFileMeta meta;
	/**
	 * Comma-joined distinct names from the last updateInfo. Their order follows HashSet iteration,
	 * so it is not stable between runs.
	 */
	protected String metaSourceNames=null;
	protected String metaFileNames=null;
	/**
	 * Number of leaf metas found by updateInfo; a nested merge meta adds its own count rather than
	 * one.
	 */
	protected int count = 0;
	

	@Override
	public long getStartTime() {
		return startTime;
	}

	@Override
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	@Override
	public long getEndTime() {
		return endTime;
	}

	@Override
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	@Override
	public long getStep() {
		return step;
	}

	@Override
	public void setStep(long step) {
		this.step = step;
	}

	/**
	 * Always false, even when the wrapped meta is a multi meta that would report true.
	 */
	@Override
	public boolean isAppendedResults() {
		return false;
	}

	public String getMetaSourceNames() {
		return metaSourceNames;
	}

	public void setMetaSourceNames(String metaSourceNames) {
		this.metaSourceNames = metaSourceNames;
	}

	public String getMetaFileNames() {
		return metaFileNames;
	}

	public void setMetaFileNames(String metaFileNames) {
		this.metaFileNames = metaFileNames;
	}

	public void updateInfo(){
		// Reset first so repeated calls don't accumulate, since updateMergeInfo adds to this
		// field.
		count = 0;
		SearcComputationSharedFileMeta meta = getMeta();
		if(meta!=null){
			// For a multi meta these are its derived values: the earliest positive start, the
			// latest positive end and the smallest positive step of its children.
			startTime=meta.getStartTime();
			endTime=meta.getEndTime();
			step=meta.getStep();
			Set<String> sourcesSet=new HashSet<>();
			Set<String> fileNamesSet=new HashSet<>();
			updateMergeInfo(meta, sourcesSet, fileNamesSet);

			// Names are set only when something was found, so if none are found the previous
			// values remain.
			if(!sourcesSet.isEmpty()){
				setMetaSourceNames(String.join(",", sourcesSet));
			}
			if(!fileNamesSet.isEmpty()){
				setMetaFileNames(String.join(",", fileNamesSet));
			}
		}
	}
	protected void updateMergeInfo(SearcComputationSharedFileMeta meta,Set<String> sourcesSet,Set<String> fileNamesSet){
		// Multi metas are transparent: only their children are visited, and the multi meta's own
		// source and file name are not collected.
		if(meta instanceof SearcComputationSharedFileMultiMeta){
			SearcComputationSharedFileMultiMeta multiMeta=(SearcComputationSharedFileMultiMeta)meta;
			List<SearcComputationSharedFileMeta> metas = multiMeta.getMetas();
			for (SearcComputationSharedFileMeta metaItem : metas) {
				updateMergeInfo(metaItem, sourcesSet, fileNamesSet);
			}
		}else{
			String source = meta.getSource();
			if(StringUtil.isNotEmpty(source)){
				sourcesSet.add(source);
			}
			String fileName=meta.getFileName();
			if(StringUtil.isNotEmpty(fileName)){
				fileNamesSet.add(fileName);
			}
			// For example, a merge meta with metaSourceNames "a,b" and count 3 adds a and b to the
			// set and 3 to count, without visiting its wrapped meta.
			if(meta instanceof SearcComputationSharedFileMergeMeta){
				SearcComputationSharedFileMergeMeta mergeMeta=(SearcComputationSharedFileMergeMeta)meta;
				String metaSourceNames = mergeMeta.getMetaSourceNames();
				if(StringUtils.isNotEmpty(metaSourceNames)){
					String[] split = metaSourceNames.split(",");
					if(split!=null){
						for (String s : split) {
							// split keeps inner empty strings, such as the one in "a,,b", so empty
							// entries are filtered out here.
							if(s.length()>0){
								sourcesSet.add(s);
							}
						}
					}
				}
				String metaFileNames = mergeMeta.getMetaFileNames();
				if(StringUtils.isNotEmpty(metaFileNames)){
					String[] split = metaFileNames.split(",");
					if(split!=null){
						for (String s : split) {
							if(s.length()>0){
								fileNamesSet.add(s);
							}
						}
					}
				}
				count +=mergeMeta.count;
			}else{
				// A plain leaf counts as one; for example, a multi meta of two leaves plus one
				// merge meta with count 3 gives a count of 5.
				count++;
			}
		}
	}
	public SearcComputationSharedFileMeta getMeta() {
		return meta;
	}

	public void setMeta(SearcComputationSharedFileMeta meta) {
		this.meta = meta;
	}
	/**
	 * Returns the wrapped meta, whereas a plain file meta returns null.
	 */
	public Serializable getMemoryData(){
		return meta;
	}
	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
	

}
