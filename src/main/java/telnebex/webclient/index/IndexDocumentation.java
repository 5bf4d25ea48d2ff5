/*
 * Supplies the Documentation base with a study URL taken from the wrapped RDF object's ID, or null
 * when that object has no ID.
 */
package telnebex.webclient.index;

import java.net.URL;

import telnebex.rdf.RDFObject;
import telnebex.webclient.velocity.metadata.Documentation;

public class IndexDocumentation extends Documentation {

    private RDFObject rdfobject;

    public IndexDocumentation(RDFObject obj) {
        super();
        this.rdfobject = obj;
    }

    @Override
    protected String getStudyUrl() {
        URL url = rdfobject.getID();
        if (url != null) {
            return url.toString();
        }
        return null;
    }

}
