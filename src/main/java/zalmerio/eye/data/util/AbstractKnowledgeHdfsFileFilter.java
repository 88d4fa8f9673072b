/*
 * Base for HDFS-side knowledge file filters. The constructor hands every include, ignore,
 * directory and minimum-time setting to KnowledgeFileFilter, and the static factory creates the
 * concrete class by name through Configurator only when Hadoop is enabled.
 */
package zalmerio.eye.data.util;

import zalmerio.eye.knowledge.util.KnowledgeFileFilter;
import zalmerio.eye.util.Configurator;
import zalmerio.tools.ZalmerioSystemInfo;

public abstract class AbstractKnowledgeHdfsFileFilter extends KnowledgeFileFilter {

	public AbstractKnowledgeHdfsFileFilter(String[] includes, String[] ignores, boolean includDirFlag, long minTime, int minTimeFilterType, String[] includeDirs, String[] ignoreDirs) {
		super(includes, ignores, includDirFlag, minTime, minTimeFilterType, includeDirs, ignoreDirs);
	}
	
	public static final String KNOWLEDGE_HDFS_FILE_FILTER_CLASS = "zalmerio.eye.data.util.KnowledgeHdfsFileFilter";
	
	/**
	 * Returns null when Hadoop is disabled, so callers must check the result before using it.
	 */
	public static AbstractKnowledgeHdfsFileFilter getKnowledgeHdfsFileFilter(){
		
		AbstractKnowledgeHdfsFileFilter filter = null;
		
		if(ZalmerioSystemInfo.isHadoopEnabled()){
			
			filter = (AbstractKnowledgeHdfsFileFilter)Configurator.createInstance(KNOWLEDGE_HDFS_FILE_FILTER_CLASS);
		}
		
		return filter;
	}
}
