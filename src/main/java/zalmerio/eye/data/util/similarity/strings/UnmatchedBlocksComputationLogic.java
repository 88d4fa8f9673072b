package zalmerio.eye.data.util.similarity.strings;

import java.util.ArrayList;

public class UnmatchedBlocksComputationLogic extends StringsSimilarityComputationLogic
{
	/** Dictionary to check */
	protected LanguageDictionary dictionary;
	
	/** Max cumulative similarity weight that can be added as a result of non-matched blocks */
	protected double maxUnmatchedSimilarityWeight = 0.8;
	
	/** Max weight of a non-matched word */
	protected double maxUnmatchedWordWeight = 0.2;

	/** Max number of words that have a max length */
	protected int maxWeightWordsSize = 5;

	/** Min weight of a non-matched word */
	protected double minUnmatchedWordWeight = 0.05;
	
	/** Min number of words that have a min length */
	protected int minWeightWordsSize = 10;
	
	public UnmatchedBlocksComputationLogic(LanguageDictionary dictionary)
	{
		this.dictionary = dictionary;
	}
	
	public UnmatchedBlocksComputationLogic()
	{
	}
	
	/**
	 * Sets similarity to 1 minus a weight for each unmatched word, so the lowest value set here is
	 * about 0.2.
	 */
	public void updateSimilarityWeight(StringsSimilarityResult result)
	{
		if (result==null)
			return;
		
		ArrayList stringsBlocksList = result.stringsBlocks;
		
		int s1TokenSize = 0;
		int s2TokenSize = 0;
	
		int s1UnmatchedTokenSize = 0;
		int s2UnmatchedTokenSize = 0;
		
		StringBuffer unmatchedTokens1 = new StringBuffer();
		StringBuffer unmatchedTokens2 = new StringBuffer();
		

		for (int i=0;i<stringsBlocksList.size();i++)
		{
			StringsBlocks stringsBlocks = (StringsBlocks) stringsBlocksList.get(i);
			boolean match = stringsBlocks.stringsMatch();
			
			s1TokenSize += stringsBlocks.getString1TokenSize();
			s2TokenSize += stringsBlocks.getString2TokenSize();
			
			if (!match)
			{
				s1UnmatchedTokenSize += stringsBlocks.getString1TokenSize();
				s2UnmatchedTokenSize += stringsBlocks.getString2TokenSize();
				
				if (unmatchedTokens1.length() > 0)
					unmatchedTokens1.append(" ");
				
				unmatchedTokens1.append(stringsBlocks.string1Block);

				if (unmatchedTokens2.length() > 0)
					unmatchedTokens2.append(" ");
				
				unmatchedTokens2.append(stringsBlocks.string2Block);
			}
		}

		// The space between the two buffers can make an empty first token after split; that token
		// is still checked and weighed.
		String totalUnmatched = unmatchedTokens1.toString() + " " + unmatchedTokens2.toString();
		
		String[] unmatched = totalUnmatched.split("\\s+");
		
		int totalTokens = s1TokenSize + s2TokenSize;
		int totalUnmatchedTokens = s1UnmatchedTokenSize + s2UnmatchedTokenSize;
		
		double unmatchedWordWeight = 0;

		// Word weight falls as strings get longer: 0.2 at 5 tokens or fewer, 0.05 at 10 or more.
		if (totalTokens <= maxWeightWordsSize)
			unmatchedWordWeight = maxUnmatchedWordWeight;
		else if (totalTokens >= minWeightWordsSize)
			unmatchedWordWeight  = minUnmatchedWordWeight;
		else
			unmatchedWordWeight  = minUnmatchedWordWeight + (maxUnmatchedWordWeight - minUnmatchedWordWeight)/(minWeightWordsSize - totalUnmatchedTokens);
		
		// each unmatched word (if in the dictionary, or no dictionary) lowers the similarity, up to a total of 0.8
		double unmatchedWeightSum = 0;
		for (int i=0; i<unmatched.length; i++)
		{
			if (dictionary == null || dictionary.checkWord(unmatched[i]))
				unmatchedWeightSum += unmatchedWordWeight;
			
			// Stops adding once the sum reaches 0.8, which caps how far the similarity drops.
			if (unmatchedWeightSum >= 0.8)
				break;
		}
				
		double sim = 1 - unmatchedWeightSum;
		result.setSimilarity(sim);
	}

	public LanguageDictionary getDictionary()
	{
		return dictionary;
	}

	public void setDictionary(LanguageDictionary dictionary)
	{
		this.dictionary = dictionary;
	}
}
