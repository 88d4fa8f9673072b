/*
 * Holds one aligned pair of segments from two compared strings: the text of each side, how many
 * tokens each side spans, and a similarity score. The comparison code builds one for each run of
 * matched or unmatched tokens, and the weighting logic reads the scores and token counts back to
 * compute the overall result.
 */
package zalmerio.eye.data.util.similarity.strings;

public class StringsBlocks implements Cloneable{

    
    protected double similarity;
    protected String string1Block;
    protected int string1TokenSize;
    protected String string2Block;
    protected int string2TokenSize;
  
    public StringsBlocks(double similarity, String string1Block, int string1TokenSize, String string2Block, int string2TokenSize){
        this.similarity = similarity;
        this.string1Block = string1Block;
        this.string1TokenSize = string1TokenSize;
        this.string2Block = string2Block;
        this.string2TokenSize = string2TokenSize;
    }
    
    /**
     * Shallow copy through Object.clone; because the class implements Cloneable the exception does
     * not occur, so a copy is returned rather than null.
     */
    public Object clone(){
        StringsBlocks sb = null;
        try{
            sb = (StringsBlocks)super.clone();
        }catch(CloneNotSupportedException e){
            // do nothing
        }
        return sb;
    }

    
    public double getSimilarity() {
        return similarity;
    }
    public void setSimilarity(double similarity) {
        this.similarity = similarity;
    }
    public String getString1Block() {
        return string1Block;
    }
    public void setString1Block(String string1Block) {
        this.string1Block = string1Block;
    }
    public String getString2Block() {
        return string2Block;
    }
    public void setString2Block(String string2Block) {
        this.string2Block = string2Block;
    }
    
    /**
     * True only when the score is exactly 1; the block builders set either 1 or 0, so any other
     * value counts as unmatched.
     */
    public boolean stringsMatch(){
        return getSimilarity()==1;
    }

    
    public int getString1TokenSize() {
        return string1TokenSize;
    }

    
    public void setString1TokenSize(int string1TokenSize) {
        this.string1TokenSize = string1TokenSize;
    }

    
    public int getString2TokenSize() {
        return string2TokenSize;
    }

    
    public void setString2TokenSize(int string2TokenSize) {
        this.string2TokenSize = string2TokenSize;
    }

    
    public String toString(){
        return "string 1: "+string1Block+"\nstring 2: "+string2Block;
    }
    
}
