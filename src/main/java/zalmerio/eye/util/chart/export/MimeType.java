package zalmerio.eye.util.chart.export;

/**
 * The formats a chart can be exported to: its mime type and its file extension.
 */
public enum MimeType {

	PNG("image/png", "png"),
	JPEG("image/jpeg", "jpeg"),
	PDF("application/pdf", "pdf"),
	SVG("image/svg+xml", "svg");

	private final String type;
	private final String extension;

	private MimeType(String type, String extension) {
		this.type = type;
		this.extension = extension;
	}

	public String getType() {
		return type;
	}

	public String getExtension() {
		return extension;
	}

	/**
	 * The format whose mime type or extension is the given one (case ignored), or null when none
	 * is.
	 */
	public static MimeType get(String type) {
		if (type == null) {
			return null;
		}
		String value = type.trim();
		for (MimeType mime : values()) {
			if (mime.type.equalsIgnoreCase(value) || mime.extension.equalsIgnoreCase(value)) {
				return mime;
			}
		}
		return null;
	}
}
