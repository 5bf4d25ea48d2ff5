package telnebex.webclient.utils.imageconverter;

/**
 * Simple factory for creating image converters beased on a given output file type.
 */
public class ImageConverterFactory  {

    /**
     * getInstance compares against these values; any other number yields null.
     */
    public static int PNG = 1;
    public static int JPEG = 2;
    public static int TIFF = 3;


    /**
     * Get an image converter for the given file type.
     *
     * @param imageFormat used as element in this factory
     * @return image converter for the given file type
     */
    public static ImageConverter getInstance(int imageFormat) {
        if (PNG == imageFormat) {
            return new PNGImageConverter();
        } else if (JPEG == imageFormat) {
            return new JPEGImageConverter();
        } else if (TIFF == imageFormat) {
            return new TIFFImageConverter();
        } else {
            // Unknown formats return null, so callers must check the result before use.
            return null;
        }
    }


    /**
     * Get an image converter for the given file type.
     *
     * @param imageFormat to convert to
     * @return image converter for the given file type
     */        
    public static ImageConverter getInstance(String imageFormat) {
        int parsedFormat = parseFormatString(imageFormat);
        return getInstance(parsedFormat);
    }


    /**
     * Parse file type string to constant of this factory representing the type.
     *
     * @param imageFormat file type to parse
     * @return integer constant representing the type
     */
    private static int parseFormatString(String imageFormat) {
        // Matching ignores case, but only the full names are accepted: "jpg" or "tif" give -1. A
        // null string also gives -1, because equalsIgnoreCase returns false for null.
        if ("png".equalsIgnoreCase(imageFormat)) {
            return PNG;
        } else if ("jpeg".equalsIgnoreCase(imageFormat)) {
            return JPEG;
        } else if ("tiff".equalsIgnoreCase(imageFormat)) {
            return TIFF;
        } else {
            // -1 matches no constant, so getInstance(String) returns null for it.
            return -1;
        }
    }
}
