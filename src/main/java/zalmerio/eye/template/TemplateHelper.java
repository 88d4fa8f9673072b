/*
 * Static helpers that filter template arrays by category and by the initial letters of the name,
 * and test whether any name starts with a prefix.
 */
package zalmerio.eye.template;

import java.util.ArrayList;
import java.util.Collections;

import zalmerio.eye.meta.MetaData;

public class TemplateHelper {

	public static Template[] getAllTemplatesByFilter(Template[] all, String catId, String letter) throws Exception {
		ArrayList list = new ArrayList();
		for (int i = 0; i < all.length; i++) {
			Template t = all[i];
			MetaData meta = t.getMetaData();
			// When a category other than "root" is given, any template with metadata is skipped; a
			// null catId or "root" keeps all of them.
			if ((meta != null && catId != null && !catId.equals("root"))) {
				continue;
			}
			// Null or "all" matches every name; otherwise the prefix match ignores case, so "a"
			// matches "Alerts".
			if (letter == null || letter.equals("all")
					|| t.getName().toLowerCase().startsWith(letter.toLowerCase())) {
				list.add(all[i]);
			}
		}

		// Orders the result by name, ignoring case, using the manager's comparator.
		Collections.sort(list, TemplateManager.templateComparator);

		Template[] ar = new Template[list.size()];
		ar = (Template[]) list.toArray(ar);
		return ar;
	}

	public static boolean contains(Template[] all , String letter) throws Exception {
		// Null or "all" counts as found even when the array is empty.
		if (letter == null || letter.equals("all")) {
			return true;
		}

		for (int i = 0; i < all.length; i++) {
			Template t = all[i];
			if (t.getName().toLowerCase().startsWith(letter.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

}
