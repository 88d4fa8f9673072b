package zalmerio.eye.data.util.similarity.records;

/**
 * Per-column statistics, holding an occurrence count and the average number of dictionary tokens
 * per occurrence.
 */
public class LogRecordFieldSimilarityResultInfo {
    protected int col;
    protected long occurrences;
    protected double languageTokens;

    public LogRecordFieldSimilarityResultInfo(int col, double languageTokens) {
        super();
        this.col = col;
        // A new instance counts as one occurrence, with languageTokens as its average.
        this.occurrences = 1;
        this.languageTokens = languageTokens;
    }
    
    /**
     * Folds occurr more occurrences into the running mean, with langTokens as their combined token
     * total. Starting from 2 occurrences averaging 3, update(1, 6) gives (6+6)/3 = 4.
     */
    public void update(int occurr, double langTokens) {
        double total = occurrences*languageTokens;
        occurrences += occurr;
        // If occurrences is 0 after the addition, this divides by zero.
        languageTokens = (total + langTokens)/occurrences;
    }

    /**
     * @return the col
     */
    public int getCol() {
        return col;
    }

    /**
     * @param col the col to set
     */
    public void setCol(int col) {
        this.col = col;
    }

    /**
     * @return the occurrences
     */
    public long getOccurrences() {
        return occurrences;
    }

    /**
     * @param occurrences the occurrences to set
     */
    public void setOccurrences(long occurrences) {
        this.occurrences = occurrences;
    }

    /**
     * @return the languageTokens
     */
    public double getLanguageTokens() {
        return languageTokens;
    }

    /**
     * @param languageTokens the languageTokens to set
     */
    public void setLanguageTokens(double languageTokens) {
        this.languageTokens = languageTokens;
    }
    
}
