/*
 * Builds a fixed list of seven step pages from parallel arrays, where entry i of every array
 * describes page i and entry 0 is a blank placeholder. Field initializers fill the arrays, taking
 * the third header caption from Configuration. The constructor then replaces that caption with
 * "Reports" when the dashboard check fails, and getPages turns each index into a StartupUIPage.
 */
package zalmerio.eye.site.startup.ui;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;

public class StartupUIPageBuilder {

	/**
	 * Java runs field initializers top to bottom, so this must stay above headerButton3Texts,
	 * which copies it; moved below, that array would hold nulls.
	 */
	protected String analyticsHeaderDisplayName = Configuration.getInstance().getString("analyticsHeaderDisplayName");

	/**
	 * Every array here needs at least topImages.length entries, since getPages sizes the result
	 * from this one and reads all the others at the same index. Pages 1 and 2 share the step1
	 * image.
	 */
	protected String[] topImages = new String[] { "", "step1Top.gif", "step1Top.gif", "step2Top.gif", "step3Top.gif", "step4Top.gif", "step5Top.gif" };

	/**
	 * Selected header buttons by page: button 1 on pages 1 and 2, button 2 on pages 3 and 4,
	 * button 3 on page 5, and none on page 6.
	 */
	protected String[] headerButton1Images = new String[] { "", "1selected.gif", "1selected.gif", "1unselected.gif", "1unselected.gif", "1unselected.gif", "1unselected.gif" };
	protected String[] headerButton1Texts = new String[] { "", "Detection", "Detection", "Detection", "Detection", "Detection", "Detection" };

	protected String[] headerButton2Images = new String[] { "", "2unselected.gif", "2unselected.gif", "2selected.gif", "2selected.gif", "2unselected.gif", "2unselected.gif" };
	protected String[] headerButton2Texts = new String[] { "", "Configuration", "Configuration", "Configuration", "Configuration", "Configuration", "Configuration" };

	protected String[] headerButton3Images = new String[] { "", "3unselected.gif", "3unselected.gif", "3unselected.gif", "3unselected.gif", "3selected.gif", "3unselected.gif" };
	protected String[] headerButton3Texts = new String[] { "", analyticsHeaderDisplayName, analyticsHeaderDisplayName, analyticsHeaderDisplayName, analyticsHeaderDisplayName,
			analyticsHeaderDisplayName, analyticsHeaderDisplayName };

	protected boolean[] showAdvancedLinks = new boolean[] { false, false, false, false, true, false, false };

	protected String[] advancedHrefs = new String[] { "", "", "", "", "javascript:shownHideAdvanced()", "", "" };

	protected String[] mainPageNames = new String[] { "", "steps/step1Main.jsp", "steps/step2Main.jsp", "steps/step3Main.jsp", "steps/step4Main.jsp", "steps/step5Main.jsp",
			"steps/step6Main.jsp" };

	protected String[] footerButton1Images = new String[] { "", "", "", "", "", "", "" };
	/**
	 * A next image appears on pages 2 and 4 and a done image on pages 4 and 6; the rest hold empty
	 * strings.
	 */
	protected String[] footerButton2Images = new String[] { "", "", "nextButtonEnabled.gif", "", "nextButtonEnabled.gif", "", "" };
	protected String[] footerButton3Images = new String[] { "", "", "", "", "doneButtonEnabled.gif", "", "doneButtonEnabled.gif" };

	protected String[] actionPages = new String[] { "", "steps/step1Action.jsp", "steps/step2Action.jsp", "steps/step3Action.jsp", "steps/step4Action.jsp", "steps/step5Action.jsp",
			"steps/step6Action.jsp" };

	public StartupUIPageBuilder() {
		boolean isDashboardValid = SiteManagment.getInstance().getZalmerioManagment().isDashboardValidAndComponentExists();
		// This runs after the field initializers, so the replacement array overrides the
		// configured caption on pages 1 to 6 while keeping index 0 empty.
		if (!isDashboardValid) {
			headerButton3Texts = new String[7];
			headerButton3Texts[0] = "";
			for (int i = 1; i < headerButton3Texts.length; i++) {
				headerButton3Texts[i] = "Reports";
			}
		}
	}

	public StartupUIPage[] getPages() {
		StartupUIPage[] pages = new StartupUIPage[topImages.length];
		for (int i = 0; i < pages.length; i++) {
			pages[i] = createStartupUIPageByIndex(i);
		}
		return pages;
	}

	private StartupUIPage createStartupUIPageByIndex(int index) {
		return createStartupUIPage(topImages[index], headerButton1Images[index], headerButton1Texts[index], headerButton2Images[index], headerButton2Texts[index],
				headerButton3Images[index], headerButton3Texts[index], showAdvancedLinks[index], advancedHrefs[index], mainPageNames[index], footerButton1Images[index],
				footerButton2Images[index], footerButton3Images[index], actionPages[index]);
	}

	private StartupUIPage createStartupUIPage(String topImage, String headerButton1Image, String headerButton1Text, String headerButton2Image, String headerButton2Text,
			String headerButton3Image, String headerButton3Text, boolean showAdvancedLink, String advancedHref, String mainPageName, String footerButton1Image, String footerButton2Image,
			String footerButton3Image, String actionPage) {

		return new StartupUIPage(topImage, headerButton1Image, headerButton1Text, headerButton2Image, headerButton2Text, headerButton3Image, headerButton3Text, showAdvancedLink,
				advancedHref, mainPageName, footerButton1Image, footerButton2Image, footerButton3Image, actionPage);
	}
}
