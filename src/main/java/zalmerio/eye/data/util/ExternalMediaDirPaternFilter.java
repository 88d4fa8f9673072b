package zalmerio.eye.data.util;

/**
 * Directory pattern filter of external media sources. The media's files are java.io.File
 * instances, so the checks of DirPaternFilter apply to them as they are.
 */
public class ExternalMediaDirPaternFilter extends DirPaternFilter {

	public ExternalMediaDirPaternFilter(NameExpression exp) {
		super(exp);
	}

	public ExternalMediaDirPaternFilter() {

	}
}
