package telnebex.webclient.profiler;

/**
 * One step of the area profiler's bread crumb trail. The label may hold HTML entities and the
 * url is already HTML-escaped, so both are printed as they are. An inactive crumb (the current
 * page) is shown without a link.
 */
public class BreadCrumb {

	private final String label;
	private final String url;
	private boolean active = true;

	public BreadCrumb(String label, String url) {
		this.label = label;
		this.url = url;
	}

	public String getLabel() {
		return label;
	}

	public String getUrl() {
		return url;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
