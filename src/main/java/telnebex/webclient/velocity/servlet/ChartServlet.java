package telnebex.webclient.velocity.servlet;

import java.awt.Dimension;
import java.awt.geom.Dimension2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telnebex.webclient.cube.operations.ChartServiceCubeOperation;
import telnebex.webclient.utils.imageconverter.ImageConverter;
import telnebex.webclient.utils.imageconverter.ImageConverterFactory;

import org.apache.log4j.Logger;

/** 
 * Implementation of the Chart servlet for the Velocity-based Telnebex Web Client.
 * 
 * The chart is produced as an svg file on the local filesystem, optionally converted to the
 * requested image format, and then streamed out under the name of the resulting file.
 * 
 */

public class ChartServlet extends TelnebexServlet {

    protected ChartServiceCubeOperation operation = null;
    protected HttpServletRequest request;
    protected HttpServletResponse response;
    protected File imageFile;
    private static final Logger logger = Logger.getLogger(ChartServlet.class);


    /**
     * Handles a GET request
     *
     * @param request
     * @param response
     */
    public synchronized void doGet(HttpServletRequest request, HttpServletResponse response) {
        setUp(request, response, false);
        this.request = request;
        this.response = response;

        // Forces the parameters to hand out SVG. 
        Parameters parameters = telnebex.webclient.velocity.servlet.RequestWrapper.get();
        parameters.forceSVG();

        try {
            operation = new ChartServiceCubeOperation(parameters);
            operation.triggerError();
        } catch (Exception e) {
            handleError(e);
            return;
        }

        convertImageFileToRequestedFormat();
        handleImageStreaming();
    }


    /**
     * If there should be a conversion from an SVG source file to something else, given by
     * the imageformat= parameter, then convert it to that format.
     * If no imageformat= parameter is found, or if it is equal to "SVG" do nothing.
     * The result of this is a file reference in the imageFile member.
     */
    protected void convertImageFileToRequestedFormat() {
        File file = operation.getImageAsFile();
        if (fileNeedsToBeConverted()) {
            ImageConverter converter = ImageConverterFactory.getInstance(getRequestedImageFormat());
            converter.setSourceFile(file);
            converter.setDimensions(getRequestedDimension());
            converter.setResolution(getRequestedResolution());

            imageFile = converter.convertImage();
        } else {
            imageFile = file;
        }
    }


    /**
     * Returns whether the file needs to be converted to some other image format, based on
     * the imageformat= parameter.
     *
     *  @return true if the file to be returned should be converted to another format.
     */
    protected boolean fileNeedsToBeConverted() {
        boolean shouldConvert = false;
        String requestedImageFormat = getRequestedImageFormat();
        if (requestedImageFormat != null) {
            shouldConvert = !"svg".equalsIgnoreCase(requestedImageFormat);
        }
        return shouldConvert;
    }


    /**
    * 
    * @return requested image format, or null if no such parameter was requested.
    */
    protected String getRequestedImageFormat() {
        return request.getParameter("imageformat");
    }


    /**
    * Reads the "width,height" dimensions= parameter, or returns null if it is missing.
    **/
    protected Dimension2D getRequestedDimension() {
        String requestedDimensions = request.getParameter("dimensions");
        if (null != requestedDimensions) {
            String[] dimensions = requestedDimensions.split(",");
            double width = Double.parseDouble(dimensions[0]);
            double height = Double.parseDouble(dimensions[1]);
            Dimension2D dimension = new Dimension();
            dimension.setSize(width, height);
            return dimension;
        }
        return null;
    }


    protected float getRequestedResolution() {
        return getParameterAsFloat("resolution");
    }


    protected float getParameterAsFloat(String parameter) {
        float value = Float.NaN;
        String requestValue = request.getParameter(parameter);
        if (requestValue != null) {
            value = Float.parseFloat(requestValue);
        }
        return value;
    }


    /**
     * puts the image on the HTTP response output stream
     */
    protected void handleImageStreaming() {
        // Set mime type and such
        setMimeType();
        setContentSize();
        setFilename();

        try {
            streamImage(); // And stream back the content
        } catch (FileNotFoundException fex) {
            handleError(fex);
        } catch (IOException ioex) {
            handleError(ioex);
        }
    }


    /**
     * Sets the mime type for the HTTP response
     */
    protected void setMimeType() {
        String filename = imageFile.getAbsolutePath();
        String mimetype = getMimeType(filename);
        response.setContentType(mimetype);
    }


    /**
     * Returns the mime type of the given file as per the container (a.k.a server) it is supposed to know.
     *
     * @param filename the filename of the file (or virtual representation, ie. any String that points to
     *                 a file-like representation to be analyzed for it`s mime type, if possible
     *
     * @return the mime type or <code>null</code> if the container could not determine the file's mime type
     *
     */
    protected String getMimeType(String filename) {
        return getServletContext().getMimeType(filename);
    }


    /**
     * Sets the size in bytes of the content to send back to the HTTP client.
     */
    protected void setContentSize() {
        response.setContentLength((int) imageFile.length());
    }


    /**
     * Sets the filename.
     * Browser could prompt users to save it with the given filename
     */
    protected void setFilename() {
        response.setHeader("Content-disposition", "inline; filename=" + imageFile.getName());
    }


    /**
     * Streams the image currently living on the server's file system to the http client
     * via the HttpServletResponse output stream.
     *
     * @throws IOException
     * @throws FileNotFoundException
     */
    protected void streamImage() throws FileNotFoundException, IOException {
        FileInputStream input = new FileInputStream(imageFile);
        try {
            OutputStream output = response.getOutputStream();

            byte[] buffer = new byte[1024];
            int counter = 0;

            while ((counter = input.read(buffer)) >= 0) {
                output.write(buffer, 0, counter);
            }

            output.close();
        } finally {
            input.close();
        }
    }

    /**
     * This method is responsible for handling any error that may arise when handling the request.
     */
    private void handleError(Exception e) {
        logger.error(e);
        //Handle the error as appropriate if any exception known / unknown was thrown
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

        try {
            Writer writer = response.getWriter();
            writer.write("Unexpected error: " + e.getMessage());
            writer.flush();
            writer.close();
        } catch (IOException ioex) {
            logger.error(ioex);
        }
    }


    /**
     * Handles a POST request
     *
     * @param request
     * @param response
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        doGet(request, response);
    }
}
