/*
 * An intersection, whose getSets returns the stored member set names instead of a one-name set.
 */
package zalmerio.eye.site.ui.charts.view.data.venn;

import java.util.Set;

public class VennIntersection extends VennGroup
{


    @Override
    public Set<String> getSets() {
        return this.sets ;
    }
}
