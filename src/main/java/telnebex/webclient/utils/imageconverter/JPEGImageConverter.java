/*
 * Converts an image into JPEG through Batik's JPEGTranscoder. convertImage in the base class calls
 * initTranscoder first, then the size, resolution and quality hooks, and each hook adds a hint to
 * the transcoder just created.
 */
package telnebex.webclient.utils.imageconverter;

import org.apache.batik.transcoder.image.JPEGTranscoder;

public class JPEGImageConverter extends ImageConverter {

    protected void initTranscoder() {
        transcoder = new JPEGTranscoder();
    }

    protected void setWidth() {
        if (width > 0) {
            transcoder.addTranscodingHint(JPEGTranscoder.KEY_WIDTH, width); 
        }
    }


    protected void setHeight() {
        if (height > 0) {
            transcoder.addTranscodingHint(JPEGTranscoder.KEY_HEIGHT, height); 
        }
    }


    protected void setDotsPerMillimeter() {
        if (dotsPerMillimeter > 0) {
            // The hint takes millimetres per pixel, so 4 dots per millimetre gives 0.25.
            float dotsPerMillimeter_ = 1f / dotsPerMillimeter;
            transcoder.addTranscodingHint(JPEGTranscoder.KEY_PIXEL_UNIT_TO_MILLIMETER, dotsPerMillimeter_);
        }
    }


    protected void setFormatSpecificOptions() {
        float jpegQaulity = 0.8f;
        transcoder.addTranscodingHint(JPEGTranscoder.KEY_QUALITY, jpegQaulity);
    }


    protected String getSuffixForOutputFile() {
        return "jpg";
    }
}
