/*
 * Turns a result's list of matched and unmatched blocks into one similarity score, using two
 * weights that can be set from attributes of an XML element and default to 1. Matched blocks earn
 * more for more tokens and less the later they appear in the list. Unmatched blocks add their own
 * score, and their larger token count is added to the divisor.
 */
package zalmerio.eye.data.util.similarity.strings;

import java.util.ArrayList;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class StringsSimilarityComputationLogic {

    public static final String FIRST_MATCH_BLOCK_WEIGHT_ATT = "firstMathcBlockWeight";
    public static final String MATCHED_BLOCK_SIZE_WEIGHT_ATT = "matchedBlocksSizeWeight";
    
    protected double firstMatchWeight = 1;
    protected double matchedBlocksSizeWeight = 1;
    
    
    
    public StringsSimilarityComputationLogic(){
        
    }
    
    public void setConfiguration(Element elem){
        setFirstMatchWeight(XMLUtil.getAttribute(elem, FIRST_MATCH_BLOCK_WEIGHT_ATT, 1d));
        setMatchedBlocksSizeWeight(XMLUtil.getAttribute(elem, MATCHED_BLOCK_SIZE_WEIGHT_ATT, 1d));
    }
    
    /**
     * Example with both weights 1 and one-token blocks a matched, b/x unmatched, c matched: the
     * matched blocks give 1/(0+1)=1 and 1/(2+1)=1/3, the unmatched block adds 0, and the divisor
     * is 1+1+1=3, so the score is (4/3)/3 ≈ 0.44. The index i counts unmatched blocks too. A
     * single matched block with a non-zero size weight always scores 1.
     */
    public void updateSimilarityWeight(StringsSimilarityResult result){
        
        ArrayList stringsBlocksList = result.stringsBlocks;
        double totalSimilarity = 0;
        
        double totalMatchedTokens = 0;
        double totalUnmatchedTokens = 0;
        
        
        for(int i=0;i<stringsBlocksList.size();i++){
            
            StringsBlocks stringsBlocks = (StringsBlocks)stringsBlocksList.get(i);
            boolean match = stringsBlocks.stringsMatch();
            int s1TokenSize = stringsBlocks.getString1TokenSize();
            int s2TokenSize = stringsBlocks.getString2TokenSize();
            double sim = stringsBlocks.getSimilarity();
            double blockWeight;
            if(match){                              
                // matchedBlocksSizeWeight scales every token after the first; with weight 0 each
                // matched block counts as one token.
                double sizeWeight = 1 + matchedBlocksSizeWeight*(s1TokenSize-1);
                totalMatchedTokens += sizeWeight;
                blockWeight = sizeWeight*sim/(i*firstMatchWeight+1);
            }else{
                blockWeight = sim/1d;
                totalUnmatchedTokens += Math.max(s1TokenSize,s2TokenSize);
            }
           
            totalSimilarity += blockWeight;
        }
        
        totalSimilarity = totalSimilarity/(totalMatchedTokens+totalUnmatchedTokens);
        result.setSimilarity(totalSimilarity);
        
    }

    
    public double getFirstMatchWeight() {
        return firstMatchWeight;
    }
    
    public void setFirstMatchWeight(double firstMatchWeight) {
        this.firstMatchWeight = firstMatchWeight;
    }

    
    public double getMatchedBlocksSizeWeight() {
        return matchedBlocksSizeWeight;
    }

    
    public void setMatchedBlocksSizeWeight(double matchedBlocksSizeWeight) {
        this.matchedBlocksSizeWeight = matchedBlocksSizeWeight;
    }
}
