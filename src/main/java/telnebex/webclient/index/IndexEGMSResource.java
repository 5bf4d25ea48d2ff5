/*
 * Adapts an EGMS resource to the Resource base by passing null to the parent constructor and
 * returning the wrapped resource from getEgmsObject.
 */
package telnebex.webclient.index;

import telnebex.api.common.EGMSResource;
import telnebex.webclient.velocity.metadata.Resource;

public class IndexEGMSResource extends Resource {
    private EGMSResource egmsObject;

    public IndexEGMSResource(EGMSResource resource){
        super(null);
        this.egmsObject = resource;
    }

    @Override
    public EGMSResource getEgmsObject() {
        return egmsObject;
    }

}
