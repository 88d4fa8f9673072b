/*
 * Abstract base that holds a path sequence string; each subclass fills its own fields from text
 * through loadFromString.
 */
package zalmerio.eye.analytics.analyzer.impl.path.stats;

public abstract class PathStats
{
	protected String pathSequenceString;

	public String getPathSequenceString()
	{
		return pathSequenceString;
	}

	public void setPathSequenceString(String pathSequenceString)
	{
		this.pathSequenceString = pathSequenceString;
	}
	
	public abstract void loadFromString(String text);
}
