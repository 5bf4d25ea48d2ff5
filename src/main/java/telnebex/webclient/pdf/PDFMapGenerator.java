/*
 * Builds PDF map markup for a WMS map view: a fixed-size map image followed by a legend table. The
 * legend lists one row per legend group, then one row per layer-info entry that is visible and not
 * thematic, with swatch images requested from the view's legend servlet. getHexColorEncoded
 * prepares the group colour for use as a query value.
 */
package telnebex.webclient.pdf;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Dictionary;

import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.velocity.map.wms.WMSMapView;
import telnebex.webclient.velocity.map.wms.groups.LegendGroup;

public class PDFMapGenerator {

	private WMSMapView view;
	

	public PDFMapGenerator(WMSMapView mapview) {
		this.view = mapview;
	}

	public String getContent() {
		StringBuilder html = new StringBuilder();
		
		// A null view yields an empty string, since every tag, the closing ones included, is
		// written inside this check.
		if (view != null){
			String base = ServletUtils.getBaseUrl();
			
			html.append("<map");
			html.append(" first-column=\"");
			html.append("500px\">");

			html.append("<mapimg src=\"");
			html.append(base);
			// The view's image URL is treated as relative and prefixed with the base URL.
			html.append(view.getImageUrl());
			html.append("\" ");
			html.append("width=\"");
			html.append("450px\" ");
			html.append("height=\"");
			html.append("340px\" ");
			html.append("border-color=\"#dddddd\" border-style=\"solid\" border-width=\"1pt\" ");
			html.append("/>");

			html.append("<maplegend border-color=\"#dddddd\" border-style=\"solid\" border-width=\"1pt\">");

			html.append("<maplegendtable cols=\"17pt 400pt\">");
			html.append("<maplegendheading>");
			html.append(view.getLegendHeader());
			html.append("</maplegendheading>");

			// An empty group gets a bordered blank swatch cell; otherwise the swatch is a polygon
			// legend of the thematic layer in the group's colour.
			for (LegendGroup g : view.getGroups()) {
			
				html.append("<legendrow>");
				if (g.isEmpty()) {
					html.append("<legendcell border-color=\"#dddddd\" border-style=\"solid\" border-width=\"1pt\">");
					html.append("</legendcell>");
				} else {
					html.append("<legendcell>");
					html.append("<maplegendimg src=\"");
					html.append(view.getLegendServletURI());
					html.append("?geoServer=");
					html.append(view.getMapServerHostUrl());
					// Parameters are joined with &amp; because the URL sits inside an attribute of
					// the markup.
					html.append("&amp;layer=");
					html.append(view.getThematicLayerName());
					html.append("&amp;type=polygon");
					html.append("&amp;color=");
					html.append(getHexColorEncoded(g));
					html.append("&amp;width=50");
					html.append("\" />");
					html.append("</legendcell>");

				}
				html.append("<legendcell>");
				html.append(g.toString());
				html.append("</legendcell>");
				html.append("</legendrow>");
			}

			// Comparing the literal "true" against the value means a missing key counts as false.
			for( Dictionary<String,String> layerInfo : view.getLayerInfoForAllLayers() ){
				
				//dont show thematicLayer, only visible layers
				if( !"true".equals( layerInfo.get( "thematicLayer" )) && "true".equals( layerInfo.get( "visible" )) ){
				
					html.append("<legendrow>");
					
					html.append("<legendcell>");
					html.append("<maplegendimg src=\"");
					html.append(view.getLegendServletURI());
					html.append("?geoServer=");
					html.append(view.getMapServerHostUrl());
					html.append("&amp;layer=");
					html.append( layerInfo.get("id") );
					
					html.append("&amp;type=");
					html.append( layerInfo.get("type") );
					html.append("&amp;typeCount=");
					html.append( layerInfo.get("typeCount"));
					
					// Point layers get no width parameter; all other types are drawn 50 wide.
					if( ! "point".equals( layerInfo.get("type")) )
						html.append("&amp;width=50");
					html.append("\" />");
					html.append("</legendcell>");
					html.append("<legendcell>");
					html.append( layerInfo.get("label") );
					html.append("</legendcell>");
					html.append("</legendrow>");
				}
			}
			

		 html.append("</maplegendtable>");
		 html.append("</maplegend>");
		 html.append("</map>");
		 }
		
		 return html.toString();
	}

	/**
	 * Returns URLEncoded hex colour code
	 * @param g legend group containing hex colour code
	 * @return encoded hex colour code
	 */
	private String getHexColorEncoded( LegendGroup g )
	{
		String encodedHexColor = "";
		try {
			// URL encoding turns the leading # into %23, so "#ff0000" becomes "%23ff0000" and is
			// not read as a fragment.
			encodedHexColor = URLEncoder.encode(g.getHexColor(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// fall back to white if the colour can't be encoded
			encodedHexColor = URLEncoder.encode("#ffffff");
		}
		
		return encodedHexColor;
	}

}
