/*
 * String names for the three column types used by request metadata: text, date and priority.
 */
package zalmerio.eye.knowledge.common;

public class KnowledgeConstants {
	
	public static final String TEXT_COLUMN_TYPE = "text"; //$NON-NLS-1$
	public static final String DATE_COLUMN_TYPE = "date"; //$NON-NLS-1$
	public static final String PRIORITY_COLUMN_TYPE = "priority"; //$NON-NLS-1$
	

}
