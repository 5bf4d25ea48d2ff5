package telnebex.webclient.utils.imageconverter;

import java.awt.geom.Dimension2D;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;

import org.apache.batik.transcoder.Transcoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.log4j.Logger;

/**
 * Generic super class for image converters using the Batik Transcoder format.
 * <br><br>
 * To instantiate a new converter one should use the Factory allowing for a more light weight
 * access to image converters.
 */
public abstract class ImageConverter {

    /** file to convert from */
    protected File imageToConvert;

    /** file to convert to */
    protected File outputFile;

    /** Batik Transcoder to do the actual conversion */
    protected Transcoder transcoder;

    /** type of file to convert to (see constants in {@link ImageConverterFactory})*/
    protected int imageFormat;

    /** width of the image to convert to */
    protected float width;

    /** height of the image to convert to */
    protected float height;

    /** resolution of the image to convert to (in dots per millimeter) */
    protected float dotsPerMillimeter;
    
    private static final Logger logger = Logger.getLogger(ImageConverter.class);

    /**
     * Set the source file to convert to another image format.
     *
     * @param file file to convert from
     */        
    public void setSourceFile(File file) {
        imageToConvert = file;
    }


    /**
     * Set the format of the new image. Use the parameters in
     * {@link ImageConverterFactory} to set the format.
     *
     * @param format for the new image
     */        
    public void setImageFormat(int format) {
        this.imageFormat = format;
    }


    /**
     * Set the width and height of the new image. The unit of these is user units.
     *
     * @param width in User Units
     * @param height in User Units
     */
    public void setDimensions(float width, float height) {
        // The converters ignore zero or negative values, and the transcoder then works from the
        // document's own size.
        this.width = width;
        this.height = height;
    }


    /**
     * Set the dimensions for the image to create.
     *
     * @param dim dimensions of the new image
     */
    public void setDimensions(Dimension2D dim) {
        // A null dimension leaves the current width and height unchanged.
        if (dim != null) {
            width = (float)dim.getWidth();
            height = (float)dim.getHeight();
        }
     }


    /**
     * Set the resolution of the image to create.
     * The unit of the resolution is mm.
     *
     * @param resolution in dots per millimeter
     */
    public void setResolution(float resolution) {
        this.dotsPerMillimeter = resolution;
    }


    /**
     * Run the image conversion and return the resulting image file.
     * All relevant options should be set on this object before the call to this method.
     * Any setters called afterwards will be ignored.
     *
     * @return resulting image file, or null when the conversion fails
     */
    public File convertImage() {
        // The transcoder is created before any hints are added, and a fresh one is made on every
        // call. Hints from an earlier run therefore never carry over into this one.
        initTranscoder();

        // The width, height and resolution hooks read the fields at this point. Setter calls made
        // after conversion starts do not affect this run.
        setWidth();
        setHeight();
        setDotsPerMillimeter();

        // set parameters specific to the image format
        setFormatSpecificOptions();

        // define input and output files of the conversion
        TranscoderInput input = createTranscoderInput();
        // This call also fixes outputFile, which is the path returned below.
        FileOutputStream out = getFileOutputStream();
        if (out == null) {
            return null;
        }
        TranscoderOutput output = new TranscoderOutput(out);

        // Save the image.
        try {
            // On a TranscoderException the stream is still finalized, and null is returned as when
            // the output file cannot be opened.
            transcoder.transcode(input, output);
        } catch (TranscoderException e) {
             logger.error(e);
             return null;
        } finally {
            finalizeOutput(out);
        }

        return outputFile;
    }


    /**
     * Create and load the file to convert.
     *
     * @return input to use with the Transcode to convert the image
     */
    protected TranscoderInput createTranscoderInput() {
        String svgURI = "";
        try {
            // The file is handed to the transcoder as a URL string, so the source is loaded by URI
            // rather than as a stream.
            svgURI = imageToConvert.toURI().toURL().toString();
        } catch (MalformedURLException e) {
             logger.error(e);
        }

        return new TranscoderInput(svgURI);
    }


    /**
     * Get an output stream to write the result to.
     *
     * @return new stream
     */
    protected FileOutputStream getFileOutputStream() {
        createOutputFile();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(outputFile);
        } catch (FileNotFoundException fonex) {
            logger.error(fonex);
        }
        return out;
    }


    /**
     * Create the file beeing the result of the conversion.
     */
    protected void createOutputFile() {
        String filename = createFilename();
        // outputFile is replaced on every conversion and always sits next to the source file.
        outputFile = new File(filename);
    }


    /**
     * Create filename from filename of original file and file extension.
     *
     * @return absolute path of the generated file
     */
    protected String createFilename() {
        String originalFilename = imageToConvert.getAbsolutePath();
        // Only the text after the last dot of the file name is replaced. For example,
        // "/tmp/chart.svg" with suffix "png" gives "/tmp/chart.png". A file name without a dot
        // keeps its full path and gets the suffix appended.
        int dotIndex = originalFilename.lastIndexOf('.');
        if (dotIndex <= originalFilename.lastIndexOf(File.separatorChar)) {
            dotIndex = originalFilename.length();
        }
        String filenamePart = originalFilename.substring(0, dotIndex);
        String suffix = getSuffixForOutputFile();
        return new StringBuilder(filenamePart).append('.').append(suffix).toString();
    }
    

    /**
     * Get the suffix for the resulting image.
     *
     * @return e.g. 'svg', 'png' or 'jpg'
     */
    protected abstract String getSuffixForOutputFile();


    /**
     * Initialize the Transcoder to use in the conversion process.
     */
    protected abstract void initTranscoder();


    /**
     * Set the width of the image to create.
     */
    protected abstract void setWidth();


    /**
     * Set the height of the image to create.
     */
    protected abstract void setHeight();


    /**
     * Set the resolution of the image to create.
     */
    protected abstract void setDotsPerMillimeter();


    /**
     * Set image format specifics options.
     */
    protected abstract void setFormatSpecificOptions();


    /**
     * Write any remaining stuff to the outputstream and close it.
     * 
     * @param out stream to close
     */
    protected void finalizeOutput(OutputStream out) {
        try {
            // Flush before close so buffered bytes reach the file.
            out.flush();
            out.close();
        } catch (IOException ioex) {
            logger.error(ioex);
        } 
    }
}
