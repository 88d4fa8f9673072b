/*
 * Extends the abstract file result with a chunk of file bytes and the start and end positions it
 * covers; these stay null or -1 until the setters are called.
 */
package zalmerio.eye.automation.tasks.logssync;

public class SyncLogsFileResult extends SyncLogsAbstractFileResult {
	private static final long serialVersionUID = 494433922150025929L;
	
	protected byte[] data = null;
	protected long startPos = -1;
	protected long endPos = -1;

	public byte[] getData() {
		return data;
	}
	public long getStartPos() {
		return startPos;
	}
	public long getEndPos() {
		return endPos;
	}
	public void setData(byte[] data) {
		this.data = data;
	}
	public void setStartPos(long startPos) {
		this.startPos = startPos;
	}
	public void setEndPos(long endPos) {
		this.endPos = endPos;
	}
}
