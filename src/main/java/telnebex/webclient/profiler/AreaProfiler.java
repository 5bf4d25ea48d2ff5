/*
 * Builds the model for an area profile page from request parameters. The constructor reads the
 * geoid, type, area name and area type, and submode, and precomputes the print and PDF links. When
 * a catalog is present and the submode is "replay", it splits the catalog's stored HTML into
 * AreaProfilerItem segments. getContent joins a title heading with each segment's rendered output
 * and caches the result. The other getters feed the page template: labels looked up through the
 * PostCode singleton, area search hits, the catalogs configured for the selected region type,
 * breadcrumbs, submode flags and "selected" attributes for the area-type options.
 */
package telnebex.webclient.profiler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telnebex.api.Protocol;
import telnebex.api.faster.Catalog;
import telnebex.rdf.RDFObject;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.escc.postcode.PostCode;
import telnebex.webclient.escc.postcode.PostCodeItem;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.velocity.servlet.Parameters;

public class AreaProfiler
  {
    
    /**
     * Stored profile HTML taken from the catalog comment and rewritten in generate; it stays null
     * outside replay mode or when getComment throws.
     */
    private String html;
    private String geoid;
    /**
     * geoidLower and geoidUpper are only set when a geoid parameter exists, and they feed the
     * $geoid_lower$ and $geoid_upper$ placeholders.
     */
    private String geoidLower;
    private String geoidUpper;
    
    /**
     * Cache for getContent, filled on its first call.
     */
    private String result = null;
    /**
     * Text and tag segments in document order; only generate adds to it, so it stays empty unless
     * the replay branch ran.
     */
    private List items = new LinkedList();
    private String type;
    private Catalog catalog;
    private String areaname;
    private String areatype;
    private String printurl;
    private boolean isPrint;
    private String pdfurl;
    private boolean isPdf;
    private String pdfexecuteurl;
    
    private String submode;
    private boolean pdfEnabled = true;
    
    public AreaProfiler(HttpServletRequest request, HttpServletResponse response)
      {
        // Obtains the PostCode singleton up front; the returned instance is not kept here, and
        // later lookups fetch it again.
        PostCode.getInstance();
        
        this.geoid = request.getParameter("geoid");
        if (this.geoid != null)
          {
            this.geoidLower = geoid.toLowerCase();
            this.geoidUpper = geoid.toUpperCase();
          }
        this.type = request.getParameter("type");
        this.areaname = request.getParameter("areaname");
        this.areatype = request.getParameter("areatype");
        this.submode = request.getParameter("submode");
        // Links repeat the current query, written with "&amp;" because they are emitted into HTML.
        this.printurl = setPrintUrl();
        this.pdfurl = setPDFUrl();
        this.pdfexecuteurl = setPDExecuteFUrl();
        
        // Only the exact value "true" switches on PDF mode.
        this.isPdf = "true".equals(request.getParameter("pdf"));
        this.isPrint = Parameters.get().isPrint();
        this.catalog = getCatalog();        
        // Segments are built only for a replay with a catalog; in every other case getContent
        // produces just the title heading.
        if (this.catalog != null && "replay".equals(this.submode))
          {
            try
              {
                this.html = this.catalog.getComment();
              }
            catch (Exception e)
              {
                e.printStackTrace();
              }
            
            // If getComment threw or returned null, no segments are created.
            if (this.html != null)
              {
                generate(request, response);
              }
            
            toString();
          }
      }

    private String setPDExecuteFUrl()
      {
        StringBuilder buff = new StringBuilder();
        // The execute link goes to the "pdf" path with the current query minus its "pdf"
        // parameter.
        buff.append("pdf?");
        buff.append(URLUtils.excludeQueryParameter(new String[]{"pdf"}, true, false));
        return buff.toString();
      }

    private String setPDFUrl()
      {
        StringBuilder buff = new StringBuilder();
        buff.append("velocity?");
        buff.append(URLUtils.excludeQueryParameter(new String[0], true, true));
        // Adds pdf=true after the repeated query, so the page reloads in PDF mode.
        buff.append("&amp;").append(HTMLUtils.encode("pdf")).append("=").append(HTMLUtils.encode("true"));
        return buff.toString();
      }

    private String setPrintUrl()
      {
        StringBuilder buff = new StringBuilder();
        buff.append("velocity?");
        buff.append(URLUtils.excludeQueryParameter(new String[0], true, true));
        buff.append("&amp;").append(HTMLUtils.encode("doprint")).append("=").append(HTMLUtils.encode("true"));
        return buff.toString();
      }
    
    private Catalog getCatalog()
    {
      return Parameters.get().getCatalog();
    }

    private void generate(HttpServletRequest request, HttpServletResponse response)
    {
      // Marker for an embedded view tag; the trailing space means only tags with attributes after
      // the name are found.
      String key = "<nesstarurl ";
      // Substitute the geoid placeholders in the stored HTML
      this.html = this.html.replaceAll("\\$geoid\\$", markupValue(this.geoid));
      this.html = this.html.replaceAll("\\$geoid_lower\\$", markupValue(this.geoidLower));
      this.html = this.html.replaceAll("\\$geoid_upper\\$", markupValue(this.geoidUpper));
      // Splits html into alternating text and tag segments. For "ab<nesstarurl src=\"x\">cd", the
      // text "ab" comes first (0 to 2), then the tag from 2 through its '>', then "cd" after it.
      int index = this.html.indexOf(key);
      
      if (index != -1)
        {
          int lastIndex = 0;
          while (index != -1)
            {
              // The text before a tag is added only when it is non-empty; a tag at position 0 gets
              // no leading segment.
              if (index > lastIndex)
                {
                  AreaProfilerItem apItem = new AreaProfilerItem(request, response, this.geoid, this.html.substring(lastIndex > 0 ? lastIndex + 1 : 0, index));
                  this.items.add(apItem);
                }
              
              // lastIndex now points at the tag's closing '>', which is why the next text segment
              // starts at lastIndex + 1.
              lastIndex = this.html.indexOf(">", index + 1);
              AreaProfilerItem apItem = new AreaProfilerItem(request, response, this.geoid, this.html.substring(index, lastIndex + 1));
              this.items.add(apItem);
              
              index = this.html.indexOf(key, lastIndex + 1);
              if (index == -1)
                {
                  // The text after the last tag becomes the final segment, but only if any
                  // characters follow the '>'.
                  int rest = lastIndex + 1;
                  if (rest < this.html.length())
                    {
                      apItem = new AreaProfilerItem(request, response, this.geoid, this.html.substring(rest));
                      this.items.add(apItem);
                    }
                }
            }
        }
      else
        {
          // With no tag at all, the whole HTML is one plain segment that is output unchanged.
          AreaProfilerItem apItem = new AreaProfilerItem(request, response, this.geoid, this.html);
          this.items.add(apItem);
        }
    }

    private static String markupValue(String value)
      {
        // Encodes for HTML, then quotes the result so that replaceAll does not read '$' or '\' as
        // group references.
        return Matcher.quoteReplacement(HTMLUtils.encode(value));
      }

    /**
     * Builds the heading and all segment outputs once. Later calls return the cached string
     * whatever isPdfGenerator they pass.
     */
    public String getContent(boolean isPdfGenerator)
      {        
        if (this.result == null)
          {
            StringBuilder builder = new StringBuilder();
            builder.append("<h1 class=\"title\">").append(getProfileLabel()).append("</h1>");
            for (Iterator i = this.items.iterator(); i.hasNext();)
              {
                AreaProfilerItem areaProfilerItem = (AreaProfilerItem) i.next();
                builder.append(areaProfilerItem.getContent(isPdfGenerator));
              }
            this.result = builder.toString();
          }
        return this.result;
      }
    
    /**
     * With a geoid and a type other than "postcode", this returns the postcode item's hit label,
     * or null if the geoid is unknown. Without a geoid it returns the translated "regionlabel".
     */
    public String getSelectedLabel()
      {
        if (this.geoid != null && !"postcode".equals(this.type))
          {
            PostCodeItem postcode = PostCode.getInstance().getItem(this.geoid);
            if (postcode != null)
              {
                return postcode.getHitLabel();                
              }
            else
              {
                return null;
              }
          }
        else
          {
            return Parameters.get().getTranslation().getString("regionlabel");
          }
      }
    
    /**
     * Returns the plain label of the geoid's postcode item, or null when there is no geoid or no
     * matching item.
     */
    public String getShortLabel()
      {
        if (this.geoid != null)
          {
            PostCodeItem postcode = PostCode.getInstance().getItem(this.geoid);
            if (postcode != null)
              {
                return postcode.getLabel();                
              }
          }            
        return null;
      }
    
    /**
     * A getLabel failure is printed and gives null, the same as having no catalog.
     */
    public String getProfileName()
      {
        if (this.catalog == null)
          {
            return null;
          }
        else
          {
            try
              {
                return this.catalog.getLabel();
              }
            catch (Exception e)
              {
                e.printStackTrace();
              }
          }
        return null;
      }
    
    /**
     * Mirrors getSelectedLabel with the roles swapped: the type "region" or a missing geoid gives
     * the translated "postcodelabel", and otherwise the item label is returned, or null.
     */
    public String getSelectedPostCodeLabel()
      {
        if (this.geoid != null && !"region".equals(this.type))
          {
            PostCodeItem postcode = PostCode.getInstance().getItem(this.geoid);
            if (postcode != null)
              {
                return postcode.getLabel();                
              }
            else
              {
                return null;
              }
          }
        else
          {
            return Parameters.get().getTranslation().getString("postcodelabel");
          }
      }
    
    /**
     * Finds areas matching the searched name in two passes. First, exact postcode matches are
     * taken: an item whose region type equals the lower-cased full area type is added (for example
     * "WA" gives "ward"), and under "LA" a non-matching item contributes its parents. If nothing
     * matched, a ranked name search runs instead.
     */
    public List<PostCodeItem> getSelectedHits()
      {
        if (!hasSelectedArea())
          {
            return null;
          }
        // Throws if getAreaTypeFull returns null; hasSelectedArea above guarantees a non-empty
        // areatype, so that value is not null.
        String key = this.getAreaTypeFull().toLowerCase();
        // Codes already emitted in the name search, used so that an area reached directly and
        // again as a parent appears once.
        Map<String, String> displayeditems = new Hashtable<String, String>(); 
        List<PostCodeItem> result = new LinkedList<PostCodeItem>();
        
        Collection<PostCodeItem> all = PostCode.getInstance().getAllItems();
        for (PostCodeItem item : all)
          {
            if (item.perfectPostcodeMatch(this.areaname))
              {
                if (key.equals(item.getRegionType()))
                  {
                    result.add(item);
                  }
                else if ("LA".equals(this.areatype))
                  {
                    // The exact-match pass does not deduplicate, so two matched children of one
                    // district add that district twice.
                    result.addAll(item.getParents());
                  }
              }
          }
        
        if (result.size() > 0)
          {
            return result;
          }
        else
          {
            List<PostCodeItem> startsWith = new LinkedList<PostCodeItem>();
            List<PostCodeItem> contains = new LinkedList<PostCodeItem>();
            
            for (PostCodeItem postCodeItem : all)
              {
                if (displayeditems.containsKey(postCodeItem.getCode()))
                  {
                    continue;
                  }
                // Ward-name matches go to startsWith and area-substring matches go to contains; an
                // item matching both counts only as a ward-name match.
                if (postCodeItem.matchWardName(this.areaname.toLowerCase()))
                  {
                    if (key.equals(postCodeItem.getRegionType()))
                      {
                        startsWith.add(postCodeItem);
                        displayeditems.put(postCodeItem.getCode(), "");
                      }
                    else if ("LA".equals(this.areatype))
                      {
                        List<PostCodeItem> parents = postCodeItem.getParents();
                        for (PostCodeItem codeItem : parents)
                          {
                            if (displayeditems.containsKey(codeItem.getCode()))
                              {
                                continue;
                              }
                            startsWith.add(codeItem);
                            displayeditems.put(codeItem.getCode(), "");
                          }
                        
                        // The child's code is recorded as well, so it is skipped if it turns up
                        // again later in the loop.
                        displayeditems.put(postCodeItem.getCode(), "");
                      }
                  }
                else if (postCodeItem.matchSubstringAreaName(this.areaname.toLowerCase()))
                  {
                    if (key.equals(postCodeItem.getRegionType()))
                      {
                        contains.add(postCodeItem);
                        displayeditems.put(postCodeItem.getCode(), "");
                      }
                    else if ("LA".equals(this.areatype))
                      {
                        List<PostCodeItem> parents = postCodeItem.getParents();
                        for (PostCodeItem codeItem : parents)
                          {
                            if (displayeditems.containsKey(codeItem.getCode()))
                              {
                                continue;
                              }
                            contains.add(codeItem);
                            displayeditems.put(codeItem.getCode(), "");
                          }
                        
                        displayeditems.put(postCodeItem.getCode(), "");
                      }
                  }
                else
                  {
                    continue;
                  }
              }
            
            result.addAll(startsWith);
            // Substring matches are only a fallback: they are returned only when no ward-name
            // match was found.
            if (startsWith.size() == 0)
              {
                result.addAll(contains);
              }
          }
        return result;
      }
    
    /**
     * Maps the area-type codes to names, for example "WA" to "Ward". "LA" and "WA" ignore case,
     * "PA" must match exactly, and any other code is returned unchanged. A null areatype throws.
     */
    public String getAreaTypeFull()
      {
        String type = this.getAreaType();
        if (this.areatype.equalsIgnoreCase("LA"))
          {
            type = "District";
          }
        else if (this.areatype.equalsIgnoreCase("WA"))
          {
            type = "Ward";
          }
        else if (this.areatype.equals("PA"))
          {
            type = "Parish";
          }
        return type;
      }
    
    public String getAreaType()
      {
        return this.areatype;
      }
    
    public String getAreaName()
      {
        return this.areaname;
      }
    
    /**
     * hasSelectedUniqueArea needs a non-empty geoid; hasSelectedArea needs both a non-empty area
     * name and a non-empty area type.
     */
    public boolean hasSelectedUniqueArea()
      {
        return this.geoid != null && !"".equals(this.geoid);
      }
    
    public boolean hasSelectedArea()
      {
        return this.areaname != null && !"".equals(this.areaname) && this.areatype != null && !"".equals(this.areatype);
      }
    
    /**
     * String concatenation turns a null part into "null", so the result is never null.
     */
    public String getProfileLabel()
      {
        return getProfileName() + " for " + getSelectedLabel();
      }
    
    public String getGeoId()
      {
        return this.geoid;
      }
    
    /**
     * Lists the profile catalogs for the geoid's region. It returns null without a geoid and an
     * empty list when the geoid is unknown or no property is set. The property key is the region
     * type plus "Profiles", so a region type "ward" reads "wardProfiles". Children that are not
     * Catalogs are skipped, and on an exception the catalogs gathered so far are returned.
     */
    public List<Catalog> getCatalogs()
      {
        if (!this.hasSelectedUniqueArea())
          {
            return null;
          }
        
        List<Catalog> catalogs = new LinkedList<Catalog>();
        
        PostCodeItem item = PostCode.getInstance().getItem(this.getGeoId());
        if (item == null)
          {
            return catalogs;
          }
        String regiontype = item.getRegionType();
        String key = regiontype + "Profiles";
        
        String catalogId = WebProperties.getInstance(false).getByKey(key);        
        if (catalogId != null)
          {
            try
              {
                Catalog catalog = (Catalog) Protocol.getDB().retrieve(catalogId);
                List children = catalog.getChildren();
                for (Iterator i = children.iterator(); i.hasNext();)
                  {
                    RDFObject object = (RDFObject) i.next();
                    if (!(object instanceof Catalog))
                      {
                        continue;
                      }
                    catalogs.add((Catalog) object);
                  }
              }
            catch (Exception e)
              {
                e.printStackTrace();
              }
          }
        return catalogs;
      }

    
    /**
     * Always starts with the search form crumb, then adds the search results crumb when an area
     * name is set, the profile list crumb when there is a geoid, and the current profile crumb
     * when there is a catalog. The last crumb is marked inactive.
     */
    public List<BreadCrumb> getBreadCrumb()
      {
        ResourceBundle translation = Parameters.get().getTranslation();
        
        List<BreadCrumb> crumbs = new ArrayList<BreadCrumb>(3);                        
        
        BreadCrumb crumb;
        // The area name and type are carried into every crumb link, so each step restores the
        // search.
        StringBuilder searchurl = new StringBuilder();
        if (this.areaname != null)
          {
            searchurl.append("&amp;areaname=").append(HTMLUtils.encode(this.areaname));
          }
        if (this.areatype != null)
          {
            searchurl.append("&amp;areatype=").append(HTMLUtils.encode(this.areatype));
          }
        
        crumb = new BreadCrumb(translation.getString("profileHome"), "velocity?mode=area&amp;submode=select" + searchurl.toString());
        crumbs.add(crumb);        
        
        if (this.areaname != null && this.areaname.length() > 0)
          {
            crumb = new BreadCrumb("&#187; " + translation.getString("profileSearchResult"), "velocity?mode=area&amp;submode=result" + searchurl.toString());
            crumbs.add(crumb);
          }
        
        if (this.getGeoId() != null)
          {
            // A copy is used so that the catalog parameter added here does not reach the fourth
            // crumb's link, which appends its own catalog.
            StringBuilder back = new StringBuilder(searchurl);
            if (this.catalog != null)
              {
                back.append("&amp;catalog=").append(HTMLUtils.encode(this.catalog.getID().toString()));
              }
            String url = "velocity?mode=area&submode=profile&amp;geoid=" + HTMLUtils.encode(this.getGeoId()) + back.toString();
            crumb = new BreadCrumb("&#187; " + translation.getString("profileProfiles"), url);
            crumbs.add(crumb);
          }
        
        if (this.catalog != null)
          {
            try
              {
                crumb = new BreadCrumb("&#187; " + getProfileLabel(), "velocity?mode=area&submode=profile&amp;geoid=" + (this.getGeoId() != null ? HTMLUtils.encode(this.getGeoId()) : null) + "&amp;catalog=" + this.catalog.getID() + searchurl.toString());
                crumbs.add(crumb);
              }
            catch (Exception e)
              {
                e.printStackTrace();
              }
          }
        
        // Both branches deactivate the last crumb; with one crumb, index 0 is the last.
        if (crumbs.size() == 1)
          {
            crumbs.get(0).setActive(false);
          }
        else
          {
            int size = crumbs.size();
            crumbs.get(size - 1).setActive(false);
          }
        return crumbs;
      }
    
    public String getPrintUrl()
      {
        return this.printurl;
      }
    
    /**
     * getProfileLabel always yields a non-empty string, so the fallback title only applies when
     * building the label throws.
     */
    public String getTitle()
      {
        String title = null;
        try
          {
            title = getProfileLabel();
          }
        catch (Exception e) 
          {
          }
        if (title == null || title.length() == 0)
          {
            title = "Area profiler";
          }
        return title;
      }
    
    public boolean isPrint()
      {
        return this.isPrint;
      }
    
    public String getPDFLink()
      {
        return this.pdfurl;
      }
    
    public boolean isPDF()
      {
        return this.isPdf;
      }
    
    public String getPDFExecuteLink()
      {
        return this.pdfexecuteurl;
      }
    
    public boolean isPDFEnabled()
      {
        return true;
      }
    
    public void setPdfEnabled(boolean pdfEnabled)
      {
        this.pdfEnabled = pdfEnabled;
      }
    
    /**
     * A missing submode counts as "select", so a request without one shows the search form.
     */
    private String getSubmode()
      {
        return this.submode != null ? this.submode : "select";
      }
    
    public boolean isSearchForm()
      {
        return "select".equals(getSubmode());
      }
    
    public boolean isSearchResult()
      {
        return "result".equals(getSubmode());
      }
    
    public boolean isProfileSelector()
      {
        return "profile".equals(getSubmode());
      }
    
    public boolean isReplay()
      {
        return "replay".equals(getSubmode());
      }
    
    /**
     * isLA, isWA and isPA return the attribute text to place inside the matching option element,
     * or an empty string.
     */
    public String isLA()
      {
        return "LA".equals(this.areatype) ? "selected=\"selected\"" : "";
      }    
    
    public String isWA()
      {
        return "WA".equals(this.areatype) ? "selected=\"selected\"" : "";
      }
    
    public String isPA()
      {
        return "PA".equals(this.areatype) ? "selected=\"selected\"" : "";
      }
  }
