/*
 * Describes a repository filter by text plus risk and conf sets, and decides whether one query
 * only narrows another.
 */
package zalmerio.eye.knowledge.admin;

import java.util.Set;

public class RepFilterQuery {
	protected String text;
	protected Set risks;
	protected Set confs;
	
	public RepFilterQuery(){}
	
	public Set getConfs() {
		return confs;
	}

	public void setConfs(Set confs) {
		this.confs = confs;
	}

	public Set getRisks() {
		return risks;
	}
	public void setRisks(Set risks) {
		this.risks = risks;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	// true when the given query has the same risks and confs and its text contains this text
	public boolean isPartOf(RepFilterQuery query){
		// Sets count as equal when they are the same object or are both non-null and equal, so a
		// null set matches only null. For text, "ab" is part of a query whose text is "xabc". A
		// null text on either side fails unless both are null.
		if ((this.risks != query.risks) && ((this.risks == null) ||(query.risks == null) || (!this.risks.equals(query.risks)))){
			return false;
		}
		if ((this.confs != query.confs) && ((this.confs == null) ||(query.confs == null) || (!this.confs.equals(query.confs)))){
			return false;
		}
		
		if ((query.getText() != this.text) && ((query.getText() == null) || (this.text == null) || (query.getText().indexOf(this.text) == -1))){
			return false;
		}
		return true;
	}
}
