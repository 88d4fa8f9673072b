/*
 * Tracks, for one column, how many records were folded in and the running mean of their
 * language-token counts.
 */
package zalmerio.eye.data.util.similarity.data;

public class DataFieldSimilarityResultInfo
{
    protected int col;
    protected long occurrences;
    protected double languageTokens;
    
    public DataFieldSimilarityResultInfo(int col, double languageTokens)
    {
        this.col = col;
        occurrences = 1;
        this.languageTokens = languageTokens;
    }
    
    /**
     * Weighted mean update: with occurrences 2 and mean 3, update(1, 6) takes total 6, raises
     * occurrences to 3 and sets the mean to (6+6)/3 = 4.
     */
    public void update(int occurr, double langTokens)
    {
       double total = occurrences * languageTokens;
       occurrences += occurr;
       languageTokens = (total+langTokens)/occurrences;
    }
    
    public int getCol()
    {
        return col;
    }
    public void setCol(int col)
    {
        this.col = col;
    }
    public long getOccurrences()
    {
        return occurrences;
    }
    public void setOccurrences(long occurrences)
    {
        this.occurrences = occurrences;
    }
    public double getLanguageTokens()
    {
        return languageTokens;
    }
    public void setLanguageTokens(double languageTokens)
    {
        this.languageTokens = languageTokens;
    }
}
