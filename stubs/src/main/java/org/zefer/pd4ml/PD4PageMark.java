// Stand-in for org.zefer.pd4ml.PD4PageMark (PD4ML, which no registry serves), written from its callers in this tree.
package org.zefer.pd4ml;

import java.awt.Color;
import java.awt.Font;

/**
 * A page header or footer for {@link PD4ML}: either an HTML template, or a page number line
 * written from a template in which {@code $[page]} stands for the page number and
 * {@code $[total]} for the number of pages.
 */
public class PD4PageMark {

	String htmlTemplate;
	int areaHeight = -1;
	int pagesToSkip = 0;
	int fontSize = -1;
	Color color;
	Font font;
	int initialPageNumber = 1;
	/** 0 left, 1 center, 2 right */
	int pageNumberAlignment = 2;
	String pageNumberTemplate;

	public void setHtmlTemplate(String htmlTemplate) {
		this.htmlTemplate = htmlTemplate;
	}

	/**
	 * @param areaHeight in points; -1 sizes the area by its content.
	 */
	public void setAreaHeight(int areaHeight) {
		this.areaHeight = areaHeight;
	}

	/**
	 * @param pagesToSkip the mark is left off the first pages, this many.
	 */
	public void setPagesToSkip(int pagesToSkip) {
		this.pagesToSkip = pagesToSkip;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public void setInitialPageNumber(int initialPageNumber) {
		this.initialPageNumber = initialPageNumber;
	}

	/**
	 * @param pageNumberAlignment 0 left, 1 center, 2 right
	 */
	public void setPageNumberAlignment(int pageNumberAlignment) {
		this.pageNumberAlignment = pageNumberAlignment;
	}

	public void setPageNumberTemplate(String pageNumberTemplate) {
		this.pageNumberTemplate = pageNumberTemplate;
	}
}
