package zalmerio.eye.site.ui.charts;

import org.jfree.chart.imagemap.StandardURLTagFragmentGenerator;

/**
 * Lets an image-map entity URL carry extra AREA attributes after a '|'.
 */
public class CustomURLTagFragmentGenerator extends
		StandardURLTagFragmentGenerator  {

	public CustomURLTagFragmentGenerator() {
		super();
	}

	/**
	 * Creates the URL portion of the HTML AREA tag. The input may hold a URL
	 * and an extra attribute fragment separated by '|'.
	 * 
	 * @param input
	 *            the URL, optionally followed by '|' and extra attributes.
	 * 
	 * @return The URL fragment.
	 */
	public String generateURLFragment(String input) {
		
		String onmouseover = "";
		String url = input;
		int index = 0;
		// Splits at the first '|'. For example, "a.jsp|onmouseover=x" gives url "a.jsp" and
		// attributes "onmouseover=x".
		if ( (index = input.indexOf("|")) != -1) {
			url = input.substring(0, index);
			onmouseover = input.substring(index + 1);
		}
		// A leading '|' gives an empty URL, so only the attributes are returned.
		if ( url == null || url.length() == 0) {
			return onmouseover;
		}
		
		// Without '|', a trailing space is still appended.
		return super.generateURLFragment(url) + " " + onmouseover;		
	}

}
