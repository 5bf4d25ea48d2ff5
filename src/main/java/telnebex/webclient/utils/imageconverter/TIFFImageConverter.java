/*
 * Converts an image into TIFF through Batik's TIFFTranscoder, supplying the size and resolution
 * hints that convertImage adds after creating the transcoder; no further options are set.
 */
package telnebex.webclient.utils.imageconverter;

import org.apache.batik.transcoder.image.TIFFTranscoder;

public class TIFFImageConverter extends ImageConverter {

    protected void initTranscoder() {
        transcoder = new TIFFTranscoder();
    }

    protected void setWidth() {
        if (width > 0) {
            transcoder.addTranscodingHint(TIFFTranscoder.KEY_WIDTH, width); 
        }
    }


    protected void setHeight() {
        if (height > 0) {
            transcoder.addTranscodingHint(TIFFTranscoder.KEY_HEIGHT, height); 
        }
    }


    protected void setDotsPerMillimeter() {
        if (dotsPerMillimeter > 0) {
            // The reciprocal turns dots per millimetre into millimetres per pixel, so 10 gives
            // 0.1.
            float dotsPerMillimeter_ = 1f / dotsPerMillimeter;
            transcoder.addTranscodingHint(TIFFTranscoder.KEY_PIXEL_UNIT_TO_MILLIMETER, dotsPerMillimeter_);
        }
    }


    protected void setFormatSpecificOptions() {
        // no format specific options here
    }


    protected String getSuffixForOutputFile() {
        // createFilename puts this after a dot, giving a ".tiff" file.
        return "tiff";
    }
}
