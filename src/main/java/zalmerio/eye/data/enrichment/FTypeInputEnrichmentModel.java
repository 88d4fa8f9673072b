/*
 * Holds one input rule for enrichment: a list of fType values, a wildcard flag and a negation
 * flag, and it reports which lookup keys apply. getFtypeOptions returns the exact match if
 * present, then "*" when generalIncludeInKey is set, then the "not:(" marker when regexpNot is
 * set. getAllFtypeOptions returns the same two markers first, followed by every configured value.
 * enrich ignores the request and returns the fixed out string. The setters store the given list
 * and set by reference.
 */
package zalmerio.eye.data.enrichment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class FTypeInputEnrichmentModel extends EnrichmentModel {
	ArrayList<String> fTypeValues = new ArrayList<String>();
	boolean generalIncludeInKey = false;
	private boolean in = true;
	String out = "";
	private boolean regexpNot = false;
	private Set<String> regexpNotOptions = new HashSet<String>();
	
	private static String expressionNot = "not:(";
	
	protected Logger log = Logger.getLogger(FTypeInputEnrichmentModel.class);

	/**
	 * Returns the list index of lookup as text, or "-1" when it is absent; with values ["a","b"],
	 * lookup "b" gives "1".
	 */
	public String getStricktFtypeOptions(String lookup) {
		Integer place = fTypeValues.indexOf(lookup);
		return place.toString();
	}

	/**
	 * Result order is exact match, "*", marker. With values ["a","b"] and both flags set, lookup
	 * "b" gives ["b","*","not:("] and lookup "z" gives ["*","not:("].
	 */
	public ArrayList<String> getFtypeOptions(String lookup) {
		ArrayList<String> result = new ArrayList<String>();
		
		//Return the exact postion of the matching field 
		int place = this.fTypeValues.indexOf(lookup);
		
		//strict situation
		if (place != -1) {
			result.add(this.fTypeValues.get(place));
		}
		if (this.generalIncludeInKey) {
			result.add("*");
			
		}
		if(this.regexpNot){
			result.add(expressionNot);
		}
		
		return result;
	}

	public ArrayList<String> getfTypeValues() {
		return fTypeValues;
	}

	public void setfTypeValues(ArrayList<String> fTypeValues) {
		this.fTypeValues = fTypeValues;
	}

	public boolean isGeneralIncludeInKey() {
		return generalIncludeInKey;
	}

	public void setGeneralIncludeInKey(boolean generalIncludeInKey) {
		this.generalIncludeInKey = generalIncludeInKey;
	}

	public boolean isIn() {
		return in;
	}

	public void setIn(boolean in) {
		this.in = in;
	}

	public String getOut() {
		return out;
	}

	public void setOut(String out) {
		this.out = out;
	}

	public Object enrich(EventEnrichmentRequest request) {
		return out;
	}

	public boolean isRegexpNot() {
		return regexpNot;
	}

	public void setRegexpNot(boolean regexpNot) {
		this.regexpNot = regexpNot;
	}

	public Set<String> getRegexpNotOptions() {
		return regexpNotOptions;
	}

	public void setRegexpNotOptions(Set<String> regexpNotOptions) {
		this.regexpNotOptions = regexpNotOptions;
	}
	
	/**
	 * A null or empty set yields false before any lookup. Otherwise this is exact membership in
	 * the set.
	 */
	public boolean isInRegexpArray(String lookup) {
		if(regexpNotOptions == null || regexpNotOptions.size() == 0) {
			return false;
		}
		return regexpNotOptions.contains(lookup);
	}

	/**
	 * Unlike getFtypeOptions, the markers come before the values here. A null value list adds
	 * nothing, so only markers remain.
	 */
	public ArrayList<String> getAllFtypeOptions() {
		ArrayList<String> result = new ArrayList<String>();
		if (this.generalIncludeInKey) {
			result.add("*");
		}
		if(this.regexpNot){
			result.add(expressionNot);
		}
		if (this.fTypeValues != null) {
			result.addAll(this.fTypeValues);
		}
		return result;
	}
	


}
