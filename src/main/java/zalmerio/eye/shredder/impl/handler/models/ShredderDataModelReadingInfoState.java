/*
 * Lists the end states a reading can report, where NO_STATE and COMPLETED both count as fully
 * completed.
 */
package zalmerio.eye.shredder.impl.handler.models;

public enum ShredderDataModelReadingInfoState
{
	NO_STATE,

	COMPLETED,

	ERROR,

	STOPPED
}
