/*
 * Describes the source of a request: a repository id, a types string, and an ordered column list
 * that grows by copying the whole array.
 */
package zalmerio.eye.knowledge.common;

import java.io.Serializable;
import java.util.ArrayList;

public class KnowledgeRequestMetaData implements Serializable {
	static final long serialVersionUID = -7166349996968863353L;
	
	protected String repositoryId;
	protected String repositoryTypes;
	
	protected KnowledgeMetaDataColumn[] columns = new KnowledgeMetaDataColumn[0];
	
	
	/**
	 * Every list element must be a KnowledgeMetaDataColumn, or toArray throws ArrayStoreException.
	 */
	public void setColumns(ArrayList list ) {
		columns = (KnowledgeMetaDataColumn[])list.toArray(
				new KnowledgeMetaDataColumn[list.size()]);
	}
	
	/**
	 * Builds an array one slot longer, copies the old columns into it and puts the new one last.
	 */
	public void addColumn(KnowledgeMetaDataColumn column) {
		KnowledgeMetaDataColumn[] tmpColumns = new KnowledgeMetaDataColumn[columns.length + 1]; 
		if(columns.length > 0 ) {
			System.arraycopy(columns, 0, tmpColumns, 0, columns.length);
		}
		tmpColumns[tmpColumns.length - 1] = column;
		columns = tmpColumns;
	}
	public KnowledgeMetaDataColumn[] getMetaDataColumns() {
		return columns;
	}
	
	public int getColumnsCount() {
		return columns.length;
	}
	
	/**
	 * Out-of-range indexes, such as -1 or the column count, return null instead of throwing.
	 */
	public KnowledgeMetaDataColumn getColumnAt(int index){
		if(index >= 0 && index < columns.length ) {
			return columns[index];
		}
		return null;
	}

	public String getRepositoryId() {
		return repositoryId;
	}

	public void setRepositoryId(String repositoryId) {
		this.repositoryId = repositoryId;
	}

	public String getRepositoryTypes() {
		return repositoryTypes;
	}

	public void setRepositoryTypes(String repositoryTypes) {
		this.repositoryTypes = repositoryTypes;
	}
	
	
}
