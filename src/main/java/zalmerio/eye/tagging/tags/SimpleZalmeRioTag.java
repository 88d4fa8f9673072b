/*
 * Tag subclass that only reports its tag type as "SIMPLE" and can be named when it is constructed.
 */
package zalmerio.eye.tagging.tags;

import zalmerio.eye.tagging.ZalmeRioTag;

public class SimpleZalmeRioTag extends ZalmeRioTag {
	private static final long serialVersionUID = -7075649516364730712L;

	public SimpleZalmeRioTag() {
	}

	public SimpleZalmeRioTag(String name) {
		setName(name);

	}

	public String getTagType() {
		return "SIMPLE";
	}
}
