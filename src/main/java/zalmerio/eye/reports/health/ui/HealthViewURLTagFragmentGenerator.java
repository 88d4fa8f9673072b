/*
 * Builds the HTML fragment for a chart image-map area from strings shaped like those
 * HealthViewURLGenerator returns: a URL, then '|', then event handler attributes.
 */
package zalmerio.eye.reports.health.ui;

import org.jfree.chart.imagemap.StandardURLTagFragmentGenerator;

public class HealthViewURLTagFragmentGenerator extends StandardURLTagFragmentGenerator {

    public HealthViewURLTagFragmentGenerator () {

    }

    public String generateURLFragment(String input) {

        String onmouseover = "";
        String url = input;

        int index = -1;
        // Splits at the first '|'; input with none is treated as all URL, leaving an empty handler
        // string and a trailing space in the result.
        if ((index = input.indexOf("|")) != -1) {
            url = input.substring(0,index);
            onmouseover = input.substring(index+1);
        }

        if (url == null || url.length() == 0) {
            return onmouseover;
        }

        url = super.generateURLFragment(url);
        return url + " " + onmouseover;
    }
}
