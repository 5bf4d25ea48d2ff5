/*
 * Parses cube XML with a SAX parser into a Matrix through a CubeParserHandler, and can wrap the
 * result in TabulateData. The no-arg constructor configures the shared static factory with
 * validation and external entities off, then builds one parser for this instance. The Matrix
 * constructor reuses that matrix's default query and makes parsing return null, so results are
 * read from the matrix. setCubeId, setAllText and setCategoryText take effect only if called
 * before getDataFromString, which hands their values to each new handler.
 */
package telnebex.client.app.explorer.data;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import telnebex.client.app.explorer.MDXQuery;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.InputSource;

/**Use an event driven parser to create the Cube structure.
 * 
 */
public class SAXCubeParser implements CubeParser {
    /**
     * Static and shared, so the features set in each constructor change it for every instance.
     */
    private static SAXParserFactory factory = SAXParserFactory.newInstance();
    
    private static Log logger = LogFactory.getLog(SAXCubeParser.class);

    SAXParser parser;
    
	private Log log = LogFactory.getLog(getClass());
	
	private MDXQuery query;
	private Matrix m;
	private boolean returnData=true;
	private String cubeId;
    private String ALL_LEVEL = "";
    private String CATEGORIES = "";
    
    public SAXCubeParser() {
        try{
            factory.setValidating(false);
            factory.setFeature("http://xml.org/sax/features/validation",false);
            // do not resolve external entities from the parsed document
            factory.setFeature("http://xml.org/sax/features/external-general-entities",false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
            parser = factory.newSAXParser();
        }catch(Exception e){
            // On failure the error is logged and parser stays null.
            logger.error(e,e);
        }
    }

	/**Create a SAXCubeParser that uses the existing matrix
	 * and collects data into it.
	 */
    public SAXCubeParser(Matrix m){
        this();
        query = m.getDefaultQuery();
        this.m = m;
		// With returnData false, getDataFromString returns null and the caller reads the filled
		// matrix.
		returnData=false;
    }

	/**
	 * @see telnebex.client.app.explorer.data.CubeParser#getDataFromString(java.lang.String, boolean)
	 */
	public TabulateData getDataFromString(String s,boolean collapseLayersDims)throws Exception {

		return getDataFromString(new InputSource(new StringReader(s)),collapseLayersDims);
	}

	/**
	 * @see telnebex.client.app.explorer.data.CubeParser#getDataFromString(org.xml.sax.InputSource, boolean)
	 */
	public TabulateData getDataFromString(InputSource input,boolean collapseLayersDims)throws Exception {

		log.debug("Started to sax parse the cube xml");
		long start = System.currentTimeMillis();
		try{
			// Parse the input
		    CubeParserHandler cubeHandler = new CubeParserHandler(m, cubeId);
            cubeHandler.setAllText(ALL_LEVEL);
            cubeHandler.setCategoryText(CATEGORIES);
            parser.parse(input, cubeHandler);
            m = cubeHandler.getMatrix();
            // The handler's query is used only when none exists yet, so a matrix given to the
            // constructor keeps its own default query.
            if (query==null) {
				query = cubeHandler.getQuery();
				m.setDefaultQuery(query);
			}
			return returnData? new TabulateData(m) : null;
		}finally{
			// Runs in finally, so the elapsed time is logged even when parsing throws.
			log.debug("Data object created/processed in "+(System.currentTimeMillis()-start)+" ms");
		}
	}


	
	public MDXQuery getMDXQuery() {
		return query;
	}

    public void setCubeId(String id) {
        cubeId = id;
    }

    public void setAllText(String all_level) {
        ALL_LEVEL = all_level;
    }

    public void setCategoryText(String categories) {
        CATEGORIES = categories;
    }
}
