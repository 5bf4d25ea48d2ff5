/*
 * Creates the CubeParser used to read cube data; getCubeParser always hands out the SAX
 * implementation, built empty for a null Matrix or bound to the given one.
 */
package telnebex.client.app.explorer.data;

/* CubeParserFactory
 * class for creating instances of CubeParser
 */
public abstract class CubeParserFactory {
	
	public static CubeParser getCubeParser(Matrix matrix) {
		return getSAXParser(matrix);
	}
	
	private static CubeParser getDOMParser(Matrix matrix) {
		if(matrix==null) {
			return new DOMCubeParser();
		} else {
			return new DOMCubeParser(matrix);
		}
	}
	
	private static CubeParser getSAXParser(Matrix matrix) {
		if(matrix==null) {
			return new SAXCubeParser();
		} else {
			return new SAXCubeParser(matrix);
		}
	}

}
