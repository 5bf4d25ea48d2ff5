/*
 * Immutable holder of a label, an image and a cube identifier for one graph entry; the
 * two-argument constructor leaves the cube identifier null.
 */
package telnebex.webclient.velocity.cube;

public class MultiGraphItem {

	private final String label;
	private final String image;
	private final String cubeID;

	public MultiGraphItem(String label, String image) {
		this(label, image, null);
	}

	public MultiGraphItem(String label, String image, final String key) {
		this.label = label;
		this.image = image;
		this.cubeID = key;
	}

	public String getLabel() {
		return label;
	}

	public String getImage() {
		return image;
	}

	public String getCubeID() {
		return cubeID;
	}

}
