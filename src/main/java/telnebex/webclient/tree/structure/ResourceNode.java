/*
 * Wraps a Resource as a tree node that never expands and derives its display data from the
 * resource. getLink returns the resource's own URI for "href/link" resources and otherwise builds
 * a documentation URL from the servlet prefix, the encoded ID, the language and the context.
 * getEgmsResourceImages picks an icon path from the resource type, and getFileUrl asks
 * EGMSResource2 resources for a file URL. Resource-specific features are reached through
 * instanceof checks against EGMSResource and EGMSResource2.
 */
package telnebex.webclient.tree.structure;

import java.util.Enumeration;
import java.util.Vector;

import telnebex.api.Protocol;
import telnebex.api.common.EGMSResource;
import telnebex.api.common.EGMSResource2;
import telnebex.api.common.Resource;
import telnebex.webclient.common.Config;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.utils.CompatibilityUtils;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;

public class ResourceNode extends TreeNode {

	private Resource resource;

	public ResourceNode(Resource resource, boolean isSearch) {
        super(resource, isSearch);
        this.resource = resource; 
	}
	public ResourceNode(String url, boolean isSearch) throws Exception {
		// Looks the resource up by URL through the Protocol database. Retrieval errors propagate
		// to the caller, and the cast fails if the stored object is not a Resource.
		this((Resource) Protocol.getDB().retrieve(url), isSearch);
	}

	public String getLabel() {
		try {
			return resource.getLabel();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getType() {
		return "Resource";
	}
	public String getID() {
		return resource.getID().toString();
	}

	public String getUri() {
		if ((Object) resource instanceof EGMSResource) {
			String uri = ((EGMSResource) (Object) resource).getUri();
			// Empty and null URIs both fall through to return null, so callers only ever receive a
			// non-empty URI.
			if (!"".equals(uri) && uri != null)
				return uri;
		}
		return null;
		
	}

	protected void addSpecializedParameters(StringBuffer link) {
	}

	public String getLink() {

		/*
		 * this checks to see if the egmsResource in question is of type
		 * 'href/link'; if this is true, the resource is just a link to a
		 * resource, which is located at the url getUri, so we just redirect there.
		 */
		EGMSResource egmsResource = (Object) resource instanceof EGMSResource ? (EGMSResource) (Object) resource : null;
        // Non-EGMS resources have no type, so they always take the generated documentation link
        // below.
        String resourceType = egmsResource != null ? egmsResource.getResourceType() : null;
        if (resourceType != null) {
                resourceType = resourceType.trim();
        }
        // The type is matched ignoring case and surrounding whitespace, so " HREF/Link " also
        // returns the raw URI as it is.
        if (resourceType != null && resourceType.equalsIgnoreCase("href/link")) {
			  return egmsResource.getUri();
		}

		StringBuffer link = new StringBuffer();
		link.append(ServletUtils.getServletUrlPrefix(getRequest(), null));
		
		link.append("?");
		
		// The ampersands are written as &amp; because the link is placed into HTML.
		link.append("v=2&amp;mode=documentation&amp;submode=egmsresource&amp;resource=");
		// The ID is HTML-encoded because the link is embedded in markup. getLanguage and
		// addContext then append further query parameters.
		link.append(HTMLUtils.encode(getID()));
		link.append(getLanguage());
		addContext(link);
		return link.toString();
	}

	public Enumeration children() {
		// A fresh empty enumeration is returned on every call, so the node shows no children even
		// if some were added.
		return new Vector().elements();
	}

	public String getEgmsResourceImages() {
		// Non-EGMS resources get the configured default icon instead of the fixed resource.gif.
		if (resource == null || !((Object) resource instanceof EGMSResource)) {
			return Config.getInstance().getDefaultResource();
		}
		
		// the icon depends on the resource type only when the controlled vocabulary is enabled
		if (WebProperties.getInstance(false).getUseControlledVocabOnEgms()) {
            EGMSResource egmsResource = (EGMSResource) (Object) resource;
		    String resourceType = egmsResource.getResourceType();
            // A null or empty type gets the generic icon. Otherwise the trimmed type is matched
            // ignoring case, so "spreadsheet " maps to images/egms/spreadsheet.gif, and any
            // unlisted type falls back to other.gif.
            if (resourceType == null || resourceType.length() == 0) 
                return "images/resource.gif";
		    else resourceType = resourceType.trim();
		    if (resourceType.equalsIgnoreCase("Report/document")) {
		        return "images/egms/report.gif";
		    } else if (resourceType.equalsIgnoreCase("Spreadsheet")) {
		        return "images/egms/spreadsheet.gif";
		    } else if (resourceType.equalsIgnoreCase("GIS file set")) {
		        return "images/egms/gis.gif";
		    } else if (resourceType.equalsIgnoreCase("Image")) {
		        return "images/egms/image.gif";
		    } else if (resourceType.equalsIgnoreCase("Mixed type")) {
		        return "images/egms/mixed.gif";
		    } else if (resourceType.equalsIgnoreCase("List of resources")) {
		        return "images/egms/resources.gif";
		    } else if (resourceType.equalsIgnoreCase("Zipped pack of resources")) {
		        return "images/egms/zip.gif";
		    } else if (resourceType.equalsIgnoreCase("Spiderweb")) {
		        return "images/egms/spider.gif";
		    } else if (resourceType.equalsIgnoreCase("Help")) {
		        return "images/egms/help.gif";
		    } else if (resourceType.equalsIgnoreCase("href/link")) {
                return "images/magnifying_glass.png";
            } else {
		        return "images/egms/other.gif";
		    }
		} else {
            return "images/resource.gif";
        }
		
	}
	
    public String getFileUrl() {
        // Returns null without touching the resource unless CompatibilityUtils reports
        // EGMSResource2 support. A failing GetFileURL call is printed and also yields null.
        if (!CompatibilityUtils.hasEGMSResource2()) {
            return null;
        }
        
        if ((Object) resource instanceof EGMSResource2) {
            try {
                return ((EGMSResource2) (Object) resource).GetFileURL(null);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }
}
