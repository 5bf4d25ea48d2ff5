/*
 * Turns a request into a PDF, a PNG image or a zip download, and `generate` picks the path from
 * the request mode. For table or area-profile output, the content is wrapped in an html element.
 * Saxon turns that into XSL-FO with the XHTML stylesheet, and FOP renders the PDF into memory. For
 * the DDI codebook, the study's DDI XML is fetched and its inline HTML is rewritten into markup
 * the codebook stylesheet accepts; it then goes through the same Saxon-to-FOP pipeline. The
 * combined download copies each entry of a remote zip into the response zip and appends the
 * codebook PDF as the last entry.
 */
package telnebex.webclient.velocity.servlet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import telnebex.api.I18n;
import telnebex.api.faster.Study;
import telnebex.api.utils.XMLUtils;
import telnebex.webclient.common.Config;
import telnebex.webclient.common.WebProperties;
import telnebex.webclient.common.WebviewTranslation;
import telnebex.webclient.profiler.AreaProfiler;
import telnebex.webclient.utils.HTMLUtils;
import telnebex.webclient.utils.ServletUtils;
import telnebex.webclient.utils.URLUtils;
import telnebex.webclient.velocity.metadata.Documentation;

import net.sf.saxon.TransformerFactoryImpl;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.velocity.Template;
import org.apache.velocity.context.Context;
import org.xml.sax.InputSource;

/**
 * Subclasses supply only `setResponseHeaders`. Buffers, factories and transformers are created per
 * call in locals, so the only static state is the logger.
 */
public abstract class OutputServlet extends TelnebexServlet {

   private static Log LOGGER = LogFactory.getLog(OutputServlet.class);

   /**
    * Dispatches on mode; a null mode becomes an empty string, so it falls through to the
    * HTML-to-PDF branch. The check for a "file" parameter comes before the plain ddiToPDF test. So
    * mode=ddiToPDF&file=x.zip gives the zip bundle, while mode=ddiToPDF alone streams just the
    * PDF.
    */
   protected void generate(HttpServletRequest request, HttpServletResponse response, Context context, Parameters parameters) {
      String mode = parameters.getMode();
      if(mode == null) {
         mode = "";
      }
      if("ddiToPDF".equals(mode) && parameters.getByKey("file") != null) {
         createCombinedDownload(request, response, parameters);
      } else if("ddiToPDF".equals(mode)) {
         createDDIPDF(request, response,parameters,false);
      } else if (Parameters.IMAGE.equals(mode)) {
         // The image id is read from the raw request, not from the parameters object, and the PNG
         // bytes go straight to the response.
         String uniqueID = request.getParameter("uniqueID");
         response.setContentType("image/png");
         ServletUtils.getInstance().streamBinary(response, uniqueID);
      } else {
         createPdfFromHtml(request, response, mode, context, parameters);
      }
   }

   /**
    * Builds a single html document for `createPDF`. In "area" mode, the profiler's content sits
    * inside a content element and its title becomes the label; the subheader stays off. In other
    * modes, the table model supplies the markup, the study label and the subheader flag.
    */
   private void createPdfFromHtml(HttpServletRequest request, HttpServletResponse response, String mode, Context context, Parameters parameters) {
      StringBuffer html = new StringBuffer();
      boolean enableSubHeader = false;
      String respLabel = null;
      html.append("<html>");
      if("area".equals(mode)) {
         html.append("<content>");
         AreaProfiler profiler = new AreaProfiler(request, response);
         respLabel = profiler.getTitle();
         html.append(profiler.getContent(true));
         html.append("</content>");
      } else {
         String metadata = "";
         if (WebProperties.getInstance(false).showDocumentation2inPDF()) {
            try {
               Template metadataTemplate = getTemplate("/documentation/documentation2.vm");
               StringWriter w = new StringWriter();
               // These context keys are the names the documentation template reads. They must be
               // in place before `merge`, and any failure is only logged, leaving metadata empty
               // so the table is still produced without documentation.
               context.put("parameters", parameters);
               context.put("utils", new HTMLUtils(request));
               context.put("doprint", true);
               context.put("i18n", WebviewTranslation.getTranslation());
               context.put("i18nDdi", WebviewTranslation.getDDITranslation());
               context.put("documentation", new Documentation(request, null));
               context.put("props", WebProperties.getInstance(false));
               metadataTemplate.merge(context, w);
               metadata = w.toString();
            } catch(Exception e) {
               LOGGER.error(e, e);
            }
         }
         TelnebexTableModel tableModel = new TelnebexTableModel(request, response, context, this.getServletContext(), metadata);
         // Decides in `createPDF` whether the body top margin is enlarged for a subtitle.
         enableSubHeader = tableModel.hasSubheader();
         respLabel = tableModel.getStudyLabel();
         html.append(tableModel.toString());
      }
      html.append("</html>");
      createPDF(html, request, response, respLabel, enableSubHeader);
   }


   /**
    * With returnBytes true, it returns the PDF bytes and never touches the response, or returns
    * null on failure. With returnBytes false, it writes the PDF, or an error text, to the response
    * and returns an empty array.
    */
   private byte[] createDDIPDF(HttpServletRequest request, HttpServletResponse response, Parameters parameters, boolean returnBytes) {
      try {
         long time = System.currentTimeMillis();
         LOGGER.debug("generating Codebook pdf..");

         //handle the subset parameters
         StringBuilder subsetVars = new StringBuilder();

         //if subsetVars are defined
         if (parameters.getByKey("s") != null && parameters.getByKey("s").length() > 1) {
            subsetVars.append(",");
            String subset = parameters.getByKey("s");
            String[] tokens = subset.split(",");
            for (String s : tokens) {
               if (s.contains("-")) {
                  String[] range = s.split("-");
                  int start = Integer.parseInt(range[0].substring(1, range[0].length()));
                  int end = Integer.parseInt(range[1].substring(1, range[1].length()));
                  for (int i = start; i <= end; i++) {
                     subsetVars.append("V").append(String.valueOf(i)).append(",");
                  }
               } else {
                  subsetVars.append(s).append(",");
               }
            }
         }

         //if subsetGroups are defined
         String subsetGroups = parameters.getByKey("gs") == null ? "" : parameters.getByKey("gs");

         //get the amount of vars/groups that we are going to include in the pdf
         String numberOfGroups = subsetGroups != null ? Integer.toString(subsetGroups.split(",").length-1) : "";
         String numberOfVars = Integer.toString(subsetVars.toString().split(",").length-1);

         // The stylesheet gets the HTML switch as 1 or 0 rather than a boolean.
         int allowHTML = WebProperties.getInstance(false).allowHtml() ? 1 : 0;
         int maxVars = WebProperties.getInstance(false).getPDFCodebookMaxvars();
         int showVariableGroups = WebProperties.getInstance(false).pdfCodebookShowVariableGroups();

         Study study = parameters.getStudy();

         ByteArrayOutputStream out = new ByteArrayOutputStream();
         String xml = study.GetDDI().execute().getContent();

         //replace a links
         Pattern repA = Pattern.compile("<a href=\"([^\"]+)\"[^>]*?>([^<]*?)</a>", Pattern.CASE_INSENSITIVE);
         Pattern repH = Pattern.compile("<(/?)h[1-5]>", Pattern.CASE_INSENSITIVE);
         Pattern repL = Pattern.compile("<li>", Pattern.CASE_INSENSITIVE);
         Pattern repO = Pattern.compile("</ul>|</ol>",Pattern.CASE_INSENSITIVE);
         Pattern repB = Pattern.compile("<br>|</br>|<p>|<ol>|<ul>",Pattern.CASE_INSENSITIVE);
         Pattern repR = Pattern.compile("</li>|</p>|<b>|</b>|<i>|</i>|<em>|</em>|<strong>|</strong>",Pattern.CASE_INSENSITIVE);

         // The rewrites run in this order. An anchor becomes its text plus the target in brackets,
         // so `<a href="x">Site</a>` becomes " Site (x)". h1–h5 tags become h2. Each li becomes a
         // break and a bullet. Closing lists become two breaks. br, p and opening list tags become
         // `<br/>`, and the remaining inline formatting tags are dropped. The `<br/>` inserted
         // earlier does not match `<br>` or `</br>`, so it is not rewritten again.
         xml = repA.matcher(xml).replaceAll(" $2 ($1)");
         xml = repH.matcher(xml).replaceAll("<$1h2>");
         xml = repL.matcher(xml).replaceAll("<br/> \u2022 ");
         xml = repO.matcher(xml).replaceAll("<br/><br/>");
         xml = repB.matcher(xml).replaceAll("<br/>");
         xml = repR.matcher(xml).replaceAll("");

         // add the DDI namespace to the codeBook element when it is missing
         if(!xml.contains("xmlns=\"http://www.icpsr.umich.edu/DDI")){
            String[] xmlSplit = xml.split("<codeBook");
            xml = xmlSplit[0]+"<codeBook xmlns=\"http://www.icpsr.umich.edu/DDI\" "+xmlSplit[1];
         }

         // Encodes the string in the charset named by its own XML declaration, so the parser
         // decodes it consistently.
         Source xmlSource = new SAXSource(this.getInputSource(xml));

         // Each call gets a fresh FOP factory. Its resolver and the fop-userconfig font setup both
         // load files from the web application root.
         FopFactory fopFactory = FopFactory.newInstance();
         fopFactory.setURIResolver(new XSLPathResolver(getServletContext()));

         fopFactory.setUserConfig(getServletContext().getResource("/fop-fonts/fop-userconfig.xml").toURI().toString());

         Fop fop = fopFactory.newFop("application/pdf", out);
         TransformerFactoryImpl factory = new TransformerFactoryImpl();
         factory.setURIResolver(new XSLPathResolver(getServletContext()));

         // The resolver ignores the base argument and returns null when xsl/dditofo.xsl is not
         // found under the web root.
         Source styleSource = factory.getURIResolver().resolve("xsl/dditofo.xsl", this.getServletContext().getRealPath("/"));

         Templates sheet = factory.newTemplates(styleSource);
         Transformer fopTransformer = sheet.newTransformer();

         //set parameters for use in final xsl
         fopTransformer.setParameter("showVariableGroupsParam", showVariableGroups);
         fopTransformer.setParameter("maxVars", maxVars);
         fopTransformer.setParameter("allowHTML", allowHTML);
         fopTransformer.setParameter("numberOfGroups", numberOfGroups);
         fopTransformer.setParameter("numberOfVars", numberOfVars);
         fopTransformer.setParameter("subsetGroups", subsetGroups);
         fopTransformer.setParameter("subsetVars", subsetVars.toString());

         String language = I18n.getSessionPreferedLanguage();

         // The session's preferred language goes to the stylesheet. The branches below add a
         // fallback font list only for Russian, Japanese, Chinese, Taiwanese and Slovenian codes.
         fopTransformer.setParameter("language-code", language);

         // the default font family depends on the language
         if("ru".equalsIgnoreCase(language)){
            fopTransformer.setParameter("font-family","Times, DroidSans");
         } else if ("ja".equalsIgnoreCase(language)) {
            fopTransformer.setParameter("font-family", "Times, HanaMinA");
         } else if ("zh".equalsIgnoreCase(language) || "zh-cn".equalsIgnoreCase(language)) {
            fopTransformer.setParameter("font-family", "Times, HanaMinA");
         } else if ("tw".equalsIgnoreCase(language) || "zh-tw".equalsIgnoreCase(language)) {
            fopTransformer.setParameter("font-family", "Times, HanaMinA");
         } else if ("sl".equalsIgnoreCase(language)) {
            fopTransformer.setParameter("font-family", "Times, DejaVuSans");
         }


         // Saxon's output is fed as SAX events into FOP's handler, so the PDF is filled into out
         // while transform runs. Languages without a branch above send no font-family parameter.
         Result res = new SAXResult(fop.getDefaultHandler());

         fopTransformer.transform(xmlSource, res);
         time = System.currentTimeMillis() - time;
         // Elapsed milliseconds are divided as integers, so 2500 ms is logged as 2 seconds.
         LOGGER.debug("Codebook took " + (time / 1000) + " seconds to generate");

         if (returnBytes) {
            return out.toByteArray();
         } else {

            // Length and headers are set before any byte is written, because once the output is
            // committed headers can no longer change.
            response.setContentLength(out.size());
            setResponseHeaders(request, response, study.getLabel());
            response.getOutputStream().write(out.toByteArray());
            response.getOutputStream().flush();
            return new byte[0];
         }
      } catch (Exception e) {
         // In byte mode, failure is reported only through the null result.
         // `createCombinedDownload` checks for it and resets the response.
         if (returnBytes) {
            LOGGER.error(e, e);
            return null;
         }
         response.setContentType("text/html");
         try {
            response.getWriter().println("An error occured while processing the PDF");
         } catch (IOException e1) {
            LOGGER.error(e1, e1);
         }
         // A transformer error message is sent to the client after the generic line; other
         // exceptions are only logged.
         if (e instanceof TransformerException) {
            try {
               response.getWriter().println(e.getMessage());
            } catch (IOException e1) {
               LOGGER.error(e1, e1);
            }
         } else {
            LOGGER.error(e, e);
         }
      }
      // Reached only after a caught failure in streaming mode.
      return new byte[0];
   }


   /**
    * The study's internal id names both the zip and the PDF entry. The study is read through the
    * thread-local Parameters rather than the argument. A missing or empty file parameter falls
    * back to streaming the PDF alone.
    */
   private void createCombinedDownload(HttpServletRequest request, HttpServletResponse response, Parameters parameters) {
      String name = Parameters.get().getStudy().getInternalID();
      String file = request.getParameter("file");
      String urlRoot = request.getParameter("server");
      Config conf = Config.getInstance();
      BufferedOutputStream bos = null;
      BufferedInputStream bis = null;
      try {
         if(file == null || "".equals(file)) {
            LOGGER.warn("Error with data download, empty filename given?");
            createDDIPDF(request, response, parameters, false);
            return;
         } else {
            // Makes the path absolute under /telnebex: "telnebex/x.zip" becomes "/telnebex/x.zip".
            if(!file.startsWith("/")) { file = "/"+file; }
            if(!file.startsWith("/telnebex")) { file = "/telnebex/"+file; }
            if("".equals(urlRoot) || null == urlRoot) {
               String serverUrl = (String) conf.getServerListUrl().get(0);
               if (null == serverUrl) serverUrl = "";
               URL url = new URL(serverUrl);
               StringBuffer buffer = new StringBuffer();
               buffer.append(url.getProtocol());
               buffer.append("://");
               buffer.append(url.getHost());
               if(url.getPort() != -1) {
                  buffer.append(":");
                  buffer.append(url.getPort());
               }
               urlRoot = buffer.toString();
            } else if(!isConfiguredServer(conf, urlRoot)) {
               LOGGER.warn("Error with data download, server is not in the configured server list");
               createDDIPDF(request, response, parameters, false);
               return;
            }
         }
         ZipInputStream zis;
         ZipOutputStream zos;

         // Zip headers are set first because `createDDIPDF` in byte mode writes nothing. On its
         // failure, `reset` clears them before the error text is written.
         response.setHeader("Content-Type","application/zip; charset=UTF-8");
         response.setHeader("Content-Disposition","attachment; filename=\""+name+".zip\"");
         byte[] pdfBytes = createDDIPDF(request, response, parameters, true);
         if (pdfBytes == null) {
            response.reset();
            response.setContentType("text/html");
            response.getWriter().println("An error occured while processing the PDF");
            return;
         }

         URL dataUrl = new URL(urlRoot+file);
         URLConnection uc = dataUrl.openConnection();
         zis = new ZipInputStream(uc.getInputStream());
         zos  = new ZipOutputStream(response.getOutputStream());
         bos = new BufferedOutputStream(zos);
         bis = new BufferedInputStream(zis);
         byte[] bytes = new byte[2048];
         ZipEntry entry;
         int bytesread;
         // Each remote entry is copied under its name only, into a new entry. The buffered reader
         // returns -1 at the end of the current entry. `bos.flush()` must run before the next
         // `putNextEntry`, or buffered bytes would land in the wrong entry.
         while ((entry = zis.getNextEntry()) != null) {
            zos.putNextEntry(new ZipEntry(entry.getName()));
            while ((bytesread = bis.read(bytes)) != -1) {
               bos.write(bytes, 0, bytesread);
            }
            bos.flush();
         }
         bis.close();

         // The PDF is added last, and closing the buffered stream also closes the zip stream,
         // which writes the archive's end.
         zos.putNextEntry(new ZipEntry(name+".pdf"));

         bos.write(pdfBytes);
         bos.close();
      } catch ( IOException e ) {
         LOGGER.error(e, e);
      } finally {
         // Closing again here covers the paths that left the try early; a failing close is only
         // logged.
         try {
            if (bis != null) bis.close();
            if (bos != null) bos.close();
         } catch (IOException e) {
            LOGGER.error(e, e);
         }
      }
   }


   /**
    * Builds the FOP configuration from fop.conf and resolves fonts relative to /fop-fonts/. It
    * renders html through xhtml-to-xslfo.xsl, with baseurl set to the server address of the
    * request.
    */
   private void createPDF(StringBuffer html, HttpServletRequest request, HttpServletResponse response, String respLabel, boolean enableSubTitle) {
      try {
         FopFactory fopFactory = FopFactory.newInstance();

         DefaultConfigurationBuilder cfgBuilder = new DefaultConfigurationBuilder();
         Configuration cfg;
         try (InputStream confStream = getServletContext().getResource("/fop-fonts/fop.conf").openStream()) {
            cfg = cfgBuilder.build(new InputSource(confStream));
         }
         fopFactory.setUserConfig(cfg);
         fopFactory.setFontBaseURL(getServletContext().getResource("/fop-fonts/").toString());

         ByteArrayOutputStream out = new ByteArrayOutputStream();
         Fop fop = fopFactory.newFop("application/pdf", out);
         TransformerFactoryImpl factory = new TransformerFactoryImpl();
         Templates sheet;
         try (InputStream styleStream = getServletContext().getResource("/xsl/xhtml-to-xslfo.xsl").openStream()) {
            sheet = factory.newTemplates(new StreamSource(styleStream));
         }
         Transformer instance = sheet.newTransformer();
         instance.setParameter("baseurl", URLUtils.getServerAddressFromRequest(request));
         if (enableSubTitle) {
            // The top margin is 1.8cm and grows to 2.8cm when the label exceeds 60 characters, to
            // fit a second line. The label must not be null here, or the exception leads to the
            // 500 response below.
            Double bodyMarginTop = 1.8;
            if (respLabel.length() > 60) {
               bodyMarginTop = bodyMarginTop + 1; // add a bit for one more line
            }
            instance.setParameter("body.margin.top", bodyMarginTop.toString()+"cm");
         }

         Result res = new SAXResult(fop.getDefaultHandler());
         // Makes the HTML parse as XML. &#39; becomes an apostrophe and &nbsp; becomes the numeric
         // &#160;, since XML does not define nbsp. Any & not starting an entity reference is
         // escaped, so "A & B" becomes "A &amp; B" while "&amp;" stays unchanged.
         Source src = new SAXSource(getInputSource(html.toString().replace("&#39;", "'").replace("&nbsp;", "&#160;").replaceAll("&(?!#?[a-zA-Z0-9]+;)", "&amp;")));

         LOGGER.debug(html.toString());
         instance.transform(src, res);

         setResponseHeaders(request, response, respLabel);
         response.setContentLength(out.size());
         byte[] bytes = out.toByteArray();
         response.getOutputStream().write(bytes);
         response.getOutputStream().flush();
      } catch(Exception e) {
         LOGGER.error(e, e);
         // An error status can be sent only while nothing has been committed; otherwise the
         // failure is only logged.
         if (!response.isCommitted()) {
            try {
               response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            } catch (IOException e1) {
               LOGGER.error(e1, e1);
            }
         }
      }
   }

   /**
    *
    * Try to determine the encoding from xml and then create an
    * InputSource for this string.
    * Returns an input source for the xml in the given encoding.
    *
    */
   private InputSource getInputSource(String xml) throws UnsupportedEncodingException {
      // Without a declared encoding, or with a blank one, UTF-8 is used. An unknown encoding name
      // throws `UnsupportedEncodingException` to the caller.
      String encoding = XMLUtils.scanXMLDecl(XMLUtils.getXMLDecl(xml), "encoding");
      if (encoding == null || "".equals(encoding.trim())) encoding = "UTF-8";
      return new InputSource(new ByteArrayInputStream(xml.getBytes(encoding)));
   }

   private boolean isConfiguredServer(Config conf, String urlRoot) throws MalformedURLException {
      URL requested = new URL(urlRoot);
      int requestedPort = requested.getPort() == -1 ? requested.getDefaultPort() : requested.getPort();
      for (Object serverUrl : conf.getServerListUrl()) {
         if (serverUrl == null) continue;
         URL configured;
         try {
            configured = new URL((String) serverUrl);
         } catch (MalformedURLException e) {
            continue;
         }
         int configuredPort = configured.getPort() == -1 ? configured.getDefaultPort() : configured.getPort();
         if (configured.getProtocol().equalsIgnoreCase(requested.getProtocol())
               && configured.getHost().equalsIgnoreCase(requested.getHost())
               && configuredPort == requestedPort) {
            return true;
         }
      }
      return false;
   }

   /**
    * Called after the PDF is fully rendered and before its bytes are written. The label is the
    * study label or the table or profile title.
    */
   abstract void setResponseHeaders(HttpServletRequest request, HttpServletResponse response, String label);

   /**
    * Resolves every href as a file path under the web application's real root and ignores the
    * base. A null result for a missing file lets the JAXP processor fall back to its own
    * resolution.
    */
   private class XSLPathResolver implements URIResolver {
      private String base_path;

      public XSLPathResolver(ServletContext context) {
         this.base_path = context.getRealPath("/");
      }

      @Override
      public Source resolve(String href, String base) {
         StringBuffer path = new StringBuffer(base_path);
         path.append(File.separator).append(href);
         File file = new File(path.toString());

         if(file.exists()) {
            return new StreamSource(file);
         }
         return null;
      }
   }
}
