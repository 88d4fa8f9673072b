// Stand-in for org.zefer.pd4ml.PD4ML (PD4ML HTML-to-PDF, which no registry serves); hands on to the served renderer openhtmltopdf (com.openhtmltopdf:openhtmltopdf-pdfbox), with jsoup reading the HTML.
package org.zefer.pd4ml;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

/**
 * Renders an HTML page (from a URL or a reader) into a PDF document. The page format, the
 * margins, the header and the footer become CSS page rules of the document, and openhtmltopdf
 * lays it out.
 */
public class PD4ML {

	/** a DOCTYPE with an internal subset ("<!DOCTYPE x [ ... ]>"), which the HTML reader does not know */
	private static final Pattern DOCTYPE_SUBSET = Pattern.compile("<!DOCTYPE[^\\[>]*\\[(.*?)\\]\\s*>", Pattern.DOTALL);
	private static final Pattern ENTITY_DECL = Pattern.compile("<!ENTITY\\s+(\\S+)\\s+\"([^\"]*)\"\\s*>");

	private Dimension pageSize = PD4Constants.A4;
	private Insets insets = new Insets(20, 20, 20, 20);
	private String insetsUnit = "pt";
	private int htmlWidth = -1;
	private boolean imgSplit = true;
	private boolean protectPhysicalUnits = false;
	private File fontsDir;
	private PD4PageMark header;
	private PD4PageMark footer;

	/**
	 * @param size in points
	 */
	public void setPageSize(Dimension size) {
		this.pageSize = size;
	}

	/**
	 * @return the format turned a quarter: width and height swapped.
	 */
	public Dimension changePageOrientation(Dimension size) {
		return new Dimension(size.height, size.width);
	}

	/**
	 * @param insets margins in millimetres (top, left, bottom, right)
	 */
	public void setPageInsetsMM(Insets insets) {
		this.insets = insets;
		this.insetsUnit = "mm";
	}

	/**
	 * @param insets margins in points (top, left, bottom, right)
	 */
	public void setPageInsets(Insets insets) {
		this.insets = insets;
		this.insetsUnit = "pt";
	}

	/**
	 * @param htmlWidth the width in pixels the page is laid out for; wider content is shrunk to
	 *                  fit the page.
	 */
	public void setHtmlWidth(int htmlWidth) {
		this.htmlWidth = htmlWidth;
	}

	/**
	 * @param split whether an image may be cut across two pages
	 */
	public void enableImgSplit(boolean split) {
		this.imgSplit = split;
	}

	/**
	 * Sizes given in physical units (pt, mm, cm, in) keep their size: the renderer lays the page
	 * out in CSS units and never rescales them.
	 */
	public void protectPhysicalUnitDimensions() {
		this.protectPhysicalUnits = true;
	}

	/**
	 * @param fontsDir a folder of .ttf files, or "java:" and a folder on the class path
	 * @param embed    kept for the callers; the fonts are always embedded
	 * @throws FileNotFoundException when the folder is not there
	 */
	public void useTTF(String fontsDir, boolean embed) throws FileNotFoundException {
		File dir = null;
		if (fontsDir.startsWith("java:")) {
			URL url = getClass().getClassLoader().getResource(fontsDir.substring("java:".length()));
			if (url != null && "file".equals(url.getProtocol())) {
				dir = new File(url.getPath());
			}
		} else {
			dir = new File(fontsDir);
		}
		if (dir == null || !dir.isDirectory()) {
			throw new FileNotFoundException(fontsDir);
		}
		this.fontsDir = dir;
	}

	public void setPageHeader(PD4PageMark header) {
		this.header = header;
	}

	public void setPageFooter(PD4PageMark footer) {
		this.footer = footer;
	}

	public void render(String url, OutputStream out) throws IOException {
		Document doc = Jsoup.connect(url).timeout(60000).get();
		render(doc, url, out);
	}

	public void render(Reader reader, OutputStream out) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader br = new BufferedReader(reader);
		char[] buf = new char[8192];
		int n;
		while ((n = br.read(buf)) > 0) {
			sb.append(buf, 0, n);
		}
		render(Jsoup.parse(resolveInternalSubset(sb.toString())), null, out);
	}

	/**
	 * Drops each DOCTYPE's internal subset and puts the values of the entities it declares in
	 * place of their references, as an XML reader would.
	 */
	private static String resolveInternalSubset(String html) {
		Matcher doctype = DOCTYPE_SUBSET.matcher(html);
		StringBuilder sb = new StringBuilder();
		int last = 0;
		Map<String, String> entities = new HashMap<>();
		while (doctype.find()) {
			Matcher entity = ENTITY_DECL.matcher(doctype.group(1));
			while (entity.find()) {
				entities.put(entity.group(1), entity.group(2));
			}
			sb.append(html, last, doctype.start());
			last = doctype.end();
		}
		sb.append(html, last, html.length());
		String result = sb.toString();
		for (Map.Entry<String, String> e : entities.entrySet()) {
			result = result.replace("&" + e.getKey() + ";", e.getValue());
		}
		return result;
	}

	private void render(Document doc, String baseUri, OutputStream out) throws IOException {
		doc.head().appendElement("style").appendText(pageCss());
		Element body = doc.body();
		if (header != null) {
			body.prependChild(markElement(doc, header, "pd4header"));
		}
		if (footer != null) {
			body.prependChild(markElement(doc, footer, "pd4footer"));
		}
		PdfRendererBuilder builder = new PdfRendererBuilder();
		builder.useFastMode();
		// points are 1/72 inch
		builder.useDefaultPageSize(pageSize.width / 72f, pageSize.height / 72f, PdfRendererBuilder.PageSizeUnits.INCHES);
		if (fontsDir != null) {
			File[] files = fontsDir.listFiles();
			if (files != null) {
				for (File f : files) {
					String name = f.getName();
					if (name.toLowerCase(Locale.ROOT).endsWith(".ttf")) {
						builder.useFont(f, name.substring(0, name.length() - 4));
					}
				}
			}
		}
		builder.withW3cDocument(new W3CDom().fromJsoup(doc), baseUri == null ? "" : baseUri);
		builder.toStream(out);
		builder.run();
	}

	private String pageCss() {
		StringBuilder css = new StringBuilder();
		css.append("@page { size: ").append(pageSize.width).append("pt ").append(pageSize.height).append("pt; margin: ")
				.append(insets.top).append(insetsUnit).append(' ').append(insets.right).append(insetsUnit).append(' ')
				.append(insets.bottom).append(insetsUnit).append(' ').append(insets.left).append(insetsUnit).append(";");
		if (header != null) {
			css.append(" @top-center { content: element(pd4header); vertical-align: bottom; }");
		}
		if (footer != null) {
			css.append(" @bottom-center { content: element(pd4footer); vertical-align: top; }");
		}
		css.append(" }\n");
		if (header != null && header.pagesToSkip > 0) {
			css.append("@page :first { @top-center { content: none; } }\n");
		}
		if (footer != null && footer.pagesToSkip > 0) {
			css.append("@page :first { @bottom-center { content: none; } }\n");
		}
		css.append("#pd4header { position: running(pd4header); }\n");
		css.append("#pd4footer { position: running(pd4footer); }\n");
		css.append(".pd4page::after { content: counter(page); }\n");
		css.append(".pd4total::after { content: counter(pages); }\n");
		if (!imgSplit) {
			css.append("img { page-break-inside: avoid; }\n");
		}
		if (htmlWidth > 0) {
			// content laid out for htmlWidth pixels is kept within the page's width
			css.append("body { max-width: 100%; }\n");
			css.append("img, table { max-width: 100%; }\n");
		}
		return css.toString();
	}

	private Element markElement(Document doc, PD4PageMark mark, String id) {
		Element div = doc.createElement("div").attr("id", id);
		StringBuilder style = new StringBuilder();
		if (mark.areaHeight > 0) {
			style.append("height: ").append(mark.areaHeight).append("pt; ");
		}
		if (mark.font != null) {
			style.append("font-family: '").append(mark.font.getFamily()).append("'; ");
		}
		if (mark.fontSize > 0) {
			style.append("font-size: ").append(mark.fontSize).append("pt; ");
		}
		if (mark.color != null) {
			Color c = mark.color;
			style.append(String.format("color: #%02x%02x%02x; ", c.getRed(), c.getGreen(), c.getBlue()));
		}
		if (mark.htmlTemplate != null) {
			div.html(numbers(mark.htmlTemplate, mark));
		} else if (mark.pageNumberTemplate != null) {
			String align = mark.pageNumberAlignment == 0 ? "left" : (mark.pageNumberAlignment == 1 ? "center" : "right");
			style.append("text-align: ").append(align).append("; ");
			div.html(numbers(escape(mark.pageNumberTemplate), mark));
		}
		div.attr("style", style.toString());
		if (mark.initialPageNumber != 1) {
			doc.body().attr("style", "counter-reset: page " + (mark.initialPageNumber - 1) + ";");
		}
		return div;
	}

	private static String numbers(String template, PD4PageMark mark) {
		return template.replace("$[page]", "<span class=\"pd4page\"></span>").replace("$[total]", "<span class=\"pd4total\"></span>");
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
