/*
 * Supplies the cube manager for the area profiler; every parser it hands out first gets translated
 * texts for the all level and for the category caption.
 */
package telnebex.webclient.velocity.cube.area;

import java.util.ResourceBundle;

import telnebex.api.faster.Cube;
import telnebex.client.app.explorer.data.CubeManager;
import telnebex.client.app.explorer.data.CubeParser;
import telnebex.client.app.explorer.data.CubeParserFactory;
import telnebex.client.app.explorer.data.Matrix;
import telnebex.webclient.velocity.servlet.Parameters;

public class AreaCubeManager extends CubeManager{

	/**
	 * Read once, when the instance is created, and used for each parser afterwards.
	 */
	private ResourceBundle translation = Parameters.get().getTranslation();

	public AreaCubeManager(Cube cube){
		super(cube, false);
	}

	protected CubeParser getCubeParser(Matrix table) {
		CubeParser parser = CubeParserFactory.getCubeParser(table);
		addTranslation(parser);
		return parser;
	}

	/**
	 * The "ALL_LEVEL" and "CATEGORIES" keys must exist in the bundle, or getString throws while
	 * the parser is being requested.
	 */
	private void addTranslation(CubeParser parser) {
		String ALL_LEVEL = translation.getString("ALL_LEVEL");
		String CATEGORIES = translation.getString("CATEGORIES");
		parser.setAllText(ALL_LEVEL);
		parser.setCategoryText(CATEGORIES);
	}
}
