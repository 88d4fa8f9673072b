/*
 * Wraps another marker and shifts every start and end by a fixed offset, so marks made within a
 * substring land at the right place in the full query. With no inner marker every call does
 * nothing.
 */
package zalmerio.eye.search.query.parser;

public class PositionsQueryMarkeOperation implements QueryMarkerSearchComputationOperation {

	protected int  position = 0;
	
	protected QueryMarkerSearchComputationOperation marker  = null;

	
	
	public PositionsQueryMarkeOperation() {
		
	}

	public PositionsQueryMarkeOperation(int position, QueryMarkerSearchComputationOperation marker) {
		this.position = position;
		this.marker = marker;
	}

	@Override
	public void markWithError(int startPos, int endPos, String query, String message) {
		if (marker != null) {
			// With position 5, marking 0 to 3 forwards 5 to 8.
			marker.markWithError(position + startPos, position+endPos, query, message);
		}
		
	}

	@Override
	public void markWithInfo(int startPos, int endPos, String query, int type) {
		if (marker != null) {
			marker.markWithInfo(position + startPos, position+endPos, query, type);
		}
		
	}

	@Override
	public boolean markForSearch() {
		// False when no marker is wrapped.
		return (marker == null)?false:marker.markForSearch();
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public QueryMarkerSearchComputationOperation getMarker() {
		return marker;
	}

	public void setMarker(QueryMarkerSearchComputationOperation marker) {
		this.marker = marker;
	}
	
	
	
	
	

}
