/*
 * Directed graph edge carrying timing statistics between two detected events: summed time gap,
 * smallest and largest gap, an iteration count and a fuzzy count. TXDetectedResults creates these
 * through its edge factory and updates them each time the same transition is seen again.
 */
package zalmerio.logic.detect;

import org._3pq.jgrapht.Edge;
import org._3pq.jgrapht.edge.DirectedEdge;

public class TXDetectEdge extends  DirectedEdge implements Edge {
	long totalTime = -1 ;
	long totalIter = 1 ;
	long minTime = -1 ;
	long maxTime = -1 ;
	int fuzzy = 1;

	public TXDetectEdge(Object source , Object target){
		
		super (source,target);
	}
	
	/**
	 * Copies the weight and every statistic onto a new edge with the same source and target.
	 */
	public Object clone (){
		TXDetectEdge edge = new TXDetectEdge(getSource(),getTarget());	
		edge.setWeight(getWeight());
		edge.setFuzzy(getFuzzy());
		edge.setMaxTime(getMaxTime());		
		edge.setMinTime(getMinTime());
		edge.setTotalIter(getTotalIter());
		edge.setTotalTime(getTotalTime());
		return edge ;
	}

	public int getFuzzy() {
		return fuzzy;
	}

	public void setFuzzy(int fuzzy) {
		this.fuzzy = fuzzy;
	}

	public long getMaxTime() {
		return maxTime;
	}

	public void setMaxTime(long maxTime) {
		this.maxTime = maxTime;
	}

	public long getMinTime() {
		return minTime;
	}

	public void setMinTime(long minTime) {
		this.minTime = minTime;
	}

	public long getTotalIter() {
		return totalIter;
	}

	public void setTotalIter(long totalIter) {
		this.totalIter = totalIter;
	}

	public long getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(long totalTime) {
		this.totalTime = totalTime;
	}
	
	public String toString () {
		String s = super.toString();		
		return s+" Iter:"+getTotalIter()+" TotalTime:"+getTotalTime();
	}	

	/**
	 * -1 marks an unset bound, so the first time sets both; times 40, 10, 70 leave min 10 and max
	 * 70.
	 */
	public void updateMinMax(long time){
		if (minTime == -1 || time < minTime)
			minTime = time ;
		
		if (maxTime == -1 || time > maxTime)
			maxTime = time ;		
	}
	
}
