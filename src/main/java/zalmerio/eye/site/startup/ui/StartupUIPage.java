/*
 * Carries the display data for one startup step page: top, header and footer image names, header
 * button captions, an optional advanced link, and the paths of the page's main and action JSPs.
 * StartupUIPageBuilder creates each instance through the fourteen-argument constructor. Every
 * field then has a plain getter and setter with no checks, so any of them can be changed or set to
 * null later.
 */
package zalmerio.eye.site.startup.ui;

public class StartupUIPage {
	
	/**
	 * File name of the image at the top, such as step1Top.gif as the builder supplies it.
	 */
	protected String topImage;
	protected String headerButton1Image;
	protected String headerButton1Text;
	protected String headerButton2Image;
	protected String headerButton2Text;
	protected String headerButton3Image;
	protected String headerButton3Text;
	/**
	 * The builder sets this true only for page 4, where advancedHref is non-empty; every other
	 * page gets false and an empty href.
	 */
	protected boolean showAdvancedLink;
	protected String advancedHref;
	/**
	 * Relative path of the JSP for the page body, for example steps/step1Main.jsp; actionPage
	 * below follows the same steps/ pattern.
	 */
	protected String mainPageName;
	
	/**
	 * Footer images hold an empty string, not null, where the builder defines no button for that
	 * page.
	 */
	protected String footerButton1Image;
	protected String footerButton2Image;
	protected String footerButton3Image;
	
	protected String actionPage;
	
	/**
	 * Arguments are positional and thirteen of them are Strings, so swapping two compiles without
	 * error; the order must match the call in StartupUIPageBuilder.createStartupUIPage.
	 */
	public StartupUIPage(String topImage, String headerButton1Image, String headerButton1Text, String headerButton2Image, String headerButton2Text,
			String headerButton3Image, String headerButton3Text, boolean showAdvancedLink, String advancedHref, String mainPageName, String footerButton1Image, String footerButton2Image,
			String footerButton3Image, String actionPage) {
		this.topImage = topImage;
		this.headerButton1Image = headerButton1Image;
		this.headerButton1Text = headerButton1Text;
		this.headerButton2Image = headerButton2Image;
		this.headerButton2Text = headerButton2Text;
		this.headerButton3Image = headerButton3Image;
		this.headerButton3Text = headerButton3Text;
		this.showAdvancedLink = showAdvancedLink;
		this.advancedHref = advancedHref;
		this.mainPageName = mainPageName;
		this.footerButton1Image = footerButton1Image;
		this.footerButton2Image = footerButton2Image;
		this.footerButton3Image = footerButton3Image;
		this.actionPage = actionPage;
	}

	public String getAdvancedHref() {
		return advancedHref;
	}

	public void setAdvancedHref(String advancedHref) {
		this.advancedHref = advancedHref;
	}

	public String getFooterButton1Image() {
		return footerButton1Image;
	}

	public void setFooterButton1Image(String footerButton1Image) {
		this.footerButton1Image = footerButton1Image;
	}

	public String getFooterButton2Image() {
		return footerButton2Image;
	}

	public void setFooterButton2Image(String footerButton2Image) {
		this.footerButton2Image = footerButton2Image;
	}

	public String getFooterButton3Image() {
		return footerButton3Image;
	}

	public void setFooterButton3Image(String footerButton3Image) {
		this.footerButton3Image = footerButton3Image;
	}

	public String getHeaderButton1Image() {
		return headerButton1Image;
	}

	public void setHeaderButton1Image(String headerButton1Image) {
		this.headerButton1Image = headerButton1Image;
	}

	public String getHeaderButton1Text() {
		return headerButton1Text;
	}

	public void setHeaderButton1Text(String headerButton1Text) {
		this.headerButton1Text = headerButton1Text;
	}

	public String getHeaderButton2Image() {
		return headerButton2Image;
	}

	public void setHeaderButton2Image(String headerButton2Image) {
		this.headerButton2Image = headerButton2Image;
	}

	public String getHeaderButton2Text() {
		return headerButton2Text;
	}

	public void setHeaderButton2Text(String headerButton2Text) {
		this.headerButton2Text = headerButton2Text;
	}

	public String getHeaderButton3Image() {
		return headerButton3Image;
	}

	public void setHeaderButton3Image(String headerButton3Image) {
		this.headerButton3Image = headerButton3Image;
	}

	public String getHeaderButton3Text() {
		return headerButton3Text;
	}

	public void setHeaderButton3Text(String headerButton3Text) {
		this.headerButton3Text = headerButton3Text;
	}

	public String getMainPageName() {
		return mainPageName;
	}

	public void setMainPageName(String mainPageName) {
		this.mainPageName = mainPageName;
	}

	/**
	 * Read this before advancedHref, which is empty on pages where this is false.
	 */
	public boolean isShowAdvancedLink() {
		return showAdvancedLink;
	}

	public void setShowAdvancedLink(boolean showAdvancedLink) {
		this.showAdvancedLink = showAdvancedLink;
	}

	public String getTopImage() {
		return topImage;
	}

	public void setTopImage(String topImage) {
		this.topImage = topImage;
	}

	public String getActionPage() {
		return actionPage;
	}

	public void setActionPage(String actionPage) {
		this.actionPage = actionPage;
	}
}
