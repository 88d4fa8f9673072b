package zalmerio.netflow.server;

import java.net.InetAddress;

/**
 * Key of a template flow set: the template id together with the address of the exporter that sent
 * it, since exporters choose their template ids independently.
 */
public class TemplateKey {

	private short templateId;
	private InetAddress srcAddrs;

	public TemplateKey(short templateId, InetAddress srcAddrs) {
		this.templateId = templateId;
		this.srcAddrs = srcAddrs;
	}

	public short getTemplateId() {
		return templateId;
	}

	public InetAddress getSrcAddrs() {
		return srcAddrs;
	}

	@Override
	public int hashCode() {
		return 31 * templateId + (srcAddrs == null ? 0 : srcAddrs.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof TemplateKey))
			return false;
		TemplateKey other = (TemplateKey) obj;
		if (templateId != other.templateId)
			return false;
		return srcAddrs == null ? other.srcAddrs == null : srcAddrs.equals(other.srcAddrs);
	}

	@Override
	public String toString() {
		return templateId + "@" + srcAddrs;
	}
}
