/*
 * Converts an image into PNG through Batik's PNGTranscoder, filling in the hooks that convertImage
 * calls in order: transcoder creation, width, height, resolution, then the indexed hint, all
 * applied to the new transcoder.
 */
package telnebex.webclient.utils.imageconverter;

import org.apache.batik.transcoder.image.PNGTranscoder;

public class PNGImageConverter extends ImageConverter {

    protected void initTranscoder() {
        transcoder = new PNGTranscoder();
    }

    protected void setWidth() {
        // A value of zero or less, which is the field default, adds no hint and leaves sizing to
        // the transcoder.
        if (width > 0) {
            transcoder.addTranscodingHint(PNGTranscoder.KEY_WIDTH, width); 
        }
    }


    protected void setHeight() {
        if (height > 0) {
            transcoder.addTranscodingHint(PNGTranscoder.KEY_HEIGHT, height); 
        }
    }


    protected void setDotsPerMillimeter() {
        if (dotsPerMillimeter > 0) {
            float dotsPerMillimeter_ = 1f / dotsPerMillimeter;
            transcoder.addTranscodingHint(PNGTranscoder.KEY_PIXEL_UNIT_TO_MILLIMETER, dotsPerMillimeter_);
        }
    }


    protected void setFormatSpecificOptions() {
        int colorIndex = 24;
        transcoder.addTranscodingHint(PNGTranscoder.KEY_INDEXED, colorIndex);
    }
    

    protected String getSuffixForOutputFile() {
        return "png";
    }
}
