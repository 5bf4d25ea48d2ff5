// Part of the stand-in for the data server's client library: a cube (telnebex.api.faster.Cube).
package telnebex.standin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import telnebex.api.Bookmark;
import telnebex.api.faster.Dimension;
import telnebex.api.faster.Study;

/**
 * A cube*.xml of a study folder: its dimensions (dim) and measures (msr) are variables of the
 * study, its cells are in the CSV file the attribute cells names.
 */
public class CubeImpl extends BaseObject implements telnebex.api.faster.Cube {

	private final StudyImpl study;

	private final List<Dimension> dimensions = new ArrayList<Dimension>();

	private final CubeEngine engine;

	CubeImpl(StudyImpl study, File file) throws IOException {
		this(study, file, Xml.parse(file));
	}

	private CubeImpl(StudyImpl study, File file, Element cube) throws IOException {
		super(study.server(), "fCube", Xml.attr(cube, "key"), Xml.text(cube, "labl"), Xml.text(cube, "comment"),
				Dates.creationDate(Xml.attr(cube, "created"), file));
		this.study = study;
		for (Element dim : Xml.children(cube, "dim")) {
			VariableImpl variable = study.getVariable(Xml.attr(dim, "var"));
			if (variable == null) {
				throw new IOException(file + ": no variable " + Xml.attr(dim, "var") + " in the study");
			}
			dimensions.add(new DimensionImpl(variable));
		}
		engine = new CubeEngine(study, file, cube);
	}

	public Study getStudy() {
		return study;
	}

	public Bookmark Query(String request, boolean getData, boolean isDefault) throws Exception {
		return new TextAnswer(getID() + "/Query", engine.query(request, getData, isDefault));
	}

	/**
	 * Dimension objects, in the order of the cube file.
	 */
	public List getDimensions() {
		return new ArrayList<Dimension>(dimensions);
	}

	public boolean isEmailEnabled() {
		return server().isEmailEnabled();
	}
}
