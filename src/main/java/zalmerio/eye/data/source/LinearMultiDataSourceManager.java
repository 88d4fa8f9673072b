/*
 * Moves the current position of the inherited wrapper array one slot at a time. A position of -1
 * means nothing is selected: both ends then test true, so stepping returns false and goFirst and
 * goLast leave it alone.
 */
package zalmerio.eye.data.source;

public class LinearMultiDataSourceManager extends MultiDataSourceManager {

    public boolean isFirst() {
        return position == -1 || position == 0;
    }

    public boolean isLast() {
        // With three sources, position 2 is last because 3 - 1 = 2; position -1 counts as both
        // first and last.
        return position == -1 || position == dataSources.length - 1;
    }

    public void goFirst() {
        if (position != -1)
            setPosition(0);
    }

	public void goLast() {
		if (position != -1)
			setPosition(dataSources.length-1);
	}

	public boolean goNext() throws Exception {
        if (!isLast()) {
            setPosition(position + 1);
            return true;
        }
        return false;
    }

    public boolean goPrev() throws Exception {
        if (!isFirst()) {
            setPosition(position - 1);
            return true;
        }
        return false;
    }
    
}
