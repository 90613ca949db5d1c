package de.ixlavan.sophia.model;

/**
 * Identifies one model row: its id and its type, the simple name of its model class.
 */
public class ProxyInfo {
	public final Integer id;
	private final String type;

	public ProxyInfo(Integer id, String type) {
		this.id = id;
		this.type = type;
	}

	public String getProxyClassName() {
		return ProxyInfo.class.getPackage().getName() + "." + type;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ProxyInfo && id.equals(((ProxyInfo) o).id) && type.equals(((ProxyInfo) o).type);
	}

	@Override
	public int hashCode() {
		return 31 * id.hashCode() + type.hashCode();
	}
}
