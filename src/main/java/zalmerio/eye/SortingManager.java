/*
 * Keeps the column and direction of a table sort, where -1 in both means no sort. Calling doSort
 * again on the same column flips the direction, and a new column always starts at
 * DIRECTION_GREAT_LAST.
 */
package zalmerio.eye;

public class SortingManager {
	
	protected int colSortIndex = -1;
	protected int sortDirection = -1;
	public static final int DIRECTION_GREAT_FIRST = 2;
	public static final int DIRECTION_GREAT_LAST = 1;
	
	public void cancelSort(){
		colSortIndex = -1;
		sortDirection = -1;
	}
	
	public int getSortColumnIndex(){
		return colSortIndex;
	}
	
	public int getSortDirection(){
		return sortDirection;
	}
	
	public boolean isSorting(){
		return colSortIndex != -1;
	}
	
	public boolean isDirectionGreatFirst(){
		return sortDirection == DIRECTION_GREAT_FIRST;
	}
	
	public boolean isDirectionGreatLast(){
		return sortDirection == DIRECTION_GREAT_LAST;
	}

	/**
	 * Making sort in a column.
	 * @param colIndex the column index
	 */
	public void doSort(int colIndex){
		
		// Trace: doSort(2) sets direction 1; doSort(2) again gives 2, then 1; doSort(4) resets to
		// 1. The default branch covers any direction other than the two constants.
		if (colSortIndex == colIndex){
			switch(sortDirection){
			
			case DIRECTION_GREAT_LAST:
				sortDirection = DIRECTION_GREAT_FIRST;
				break;
			case DIRECTION_GREAT_FIRST:
				sortDirection = DIRECTION_GREAT_LAST;
				break;
			default:
				sortDirection = DIRECTION_GREAT_LAST;
				
			}
		} else 
			sortDirection = DIRECTION_GREAT_LAST;
		
		colSortIndex = colIndex;
	}
}
