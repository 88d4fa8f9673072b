package zalmerio.eye.smart.patternrec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import zalmerio.eye.util.trees.Tree;
import zalmerio.eye.util.trees.TreeNode;

/**
 * Container class containing patterns from a piece of text. Sorted by pattern occurences. 
 */
public class PatternOutput {
  /**
   * List of log patterns.
   * 
   */
  protected ArrayList result = new ArrayList();
  
  protected int numberOfReadLines;
  
  /**
   * Returs a sorted list of log patterns. most probable logpatterns first.
   * 
   */
  public List getResult(){
    return result;
  }
  
  /** 
   * Sets result list to the given parameter
   * @param list list of results to be used.
   */
  void setResult(ArrayList list){
    result = list;
  }
  
  /**
   * Adds a log pattern to the pattern list
   * @param lp a log pattern to be added to list. not sorted.
   */
  public void addLogPattern(LogPattern lp){
    result.add(lp);
  }
  
  /**
   * Merges a single line (line of a record) to a set of log patterns. If there is already a pattern
   * for this line it is merged, if not, it is added as a new pattern.
   * @param line a numeric order of the line in the result list
   */
  public int updateResultList(int line, boolean exact, PatternDetector detector, boolean multiLine){
    boolean isML = detector.isMultiLine();
    ArrayList multiLinePattern = detector.getMultiLinePattern();
    boolean updated = false;
    LogPattern lpLine = (LogPattern)result.get(line);
    int lineNumber = lpLine.getPatternNr();
    for(int i = 0; i <  line && !updated; i++){
      LogPattern lpi = (LogPattern)result.get(i);
      boolean containsLine = linesInSamePattern(lpLine.getPatternNr(), lpi.getPatternNr(), detector);
      // In multiline mode only patterns whose lines share a group may merge; otherwise any may.
      if(isML && containsLine || !isML){
      if(LogPattern.mergeLogPattern(lpi, lpLine, exact, multiLine)){
          
        lpi.addMatchingLine(lpLine);
        result.remove(line);
        line--;
        updated = true;
        
      }
      }
    }
    return line;
  }
  
  
  
  /**
   * True when the group holding line1 also holds line2; the last such group decides.
   */
  boolean linesInSamePattern(int line1, int line2, PatternDetector detector){
    boolean result = false;
    ArrayList mlp = detector.getMultiLinePattern();
    Iterator it = mlp.iterator();
    while(it.hasNext()){
      PatternDetector.MultiLinePattern p = (PatternDetector.MultiLinePattern)it.next();
      TreeSet ml = new TreeSet(p.matchingLines);
      if(ml.contains(new Integer(line1)))
        result = ml.contains(new Integer(line2));
    }
    return result;
  }

  
  public void rescan(PatternDetector detector){
    
    Iterator it = result.iterator();
    while(it.hasNext()){
      LogPattern lp = (LogPattern)it.next();
      // The threshold is 1 for fewer than 50 lines, so only patterns with no matching lines
      // are dropped.
      if(lp.matchingLines.size() < Math.max(1, 0.02 * detector.getNumberOfLines()))
        it.remove();
    }
    it = result.iterator();
    while(it.hasNext()){
      ((LogPattern)it.next()).removeTokens(detector); 
    }
    
    int n = result.size();
    // i is not advanced after a merge since the next pattern moved into slot i.
    for(int i = 1; i < n;){
      int j = updateResultList(i, true, detector, false);
      if(j < i){
        n--;
        continue;
      }
      i++;
    }
    translate();
    // For single-line input patterns are arranged through a tree and then sorted by
    // LogPattern.lpc.
    if(!detector.isMultiLine()){
      it = result.iterator();
      Tree tree = new Tree();
      LogPatternInserter inserter = new LogPatternInserter();
      while(it.hasNext()){
        LogPattern lpi = (LogPattern)it.next();
        TreeNode tni = new TreeNode(lpi, new ArrayList(), null, tree.getSize());
        tree.insertNode(tni, inserter);
      }
      ArrayList nodeList = new ArrayList();
      tree.toList(tree.getRoot(), nodeList);
      if(!nodeList.isEmpty()){
        ArrayList tempResult = new ArrayList();
        Iterator trit = nodeList.iterator();
        while(trit.hasNext()){
          tempResult.add((LogPattern)((TreeNode)trit.next()).getElement());
        }
        result = tempResult;
      }
      
      Collections.sort(result, LogPattern.lpc);
      
      
    }
    
  }
  
  public void translate(){
    Iterator it = result.iterator();
    int i = 0;
    
    while(it.hasNext()){
      LogPattern lp = (LogPattern)it.next();
      lp.translatePattern();
    }
  }
    
  /**
   * Returns the result in string format
   */
  public String toString(){
    return result.toString();
  }
  
  Tree getPatternTree(){
    Tree tree = new Tree();
    Iterator it = result.iterator();
    while(it.hasNext()){
      LogPattern pattern = (LogPattern)it.next(); 
    }
    return tree;
  }
  
  void printOutput(){
    Iterator it = result.iterator();
    int i = 1;
    while(it.hasNext())
    {
      System.out.println("PatternOutput.printOutput(): " + i++);
        System.out.println(LogPattern.toHtmlString("" + it.next()));
    }
}
  
  /**
   * Shallow copy: the list is new but the LogPattern elements are shared.
   */
  public Object clone(){
    PatternOutput out = new PatternOutput();
      ArrayList list = (ArrayList)this.result.clone();
      out.setResult(list);
      out.numberOfReadLines = this.numberOfReadLines;
      return out;
    }

}
