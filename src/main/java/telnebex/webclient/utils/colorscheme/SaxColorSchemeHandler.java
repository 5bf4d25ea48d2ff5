/*
 * Builds ColorScheme objects from an XML document as a SAX handler. startElement sets a flag for
 * each section it enters and pushes one stack entry per element: a StringBuffer for elements whose
 * text is kept, or an empty string for the rest. characters appends text to the top buffer while
 * the last started element is a text element. endElement pops that entry and, according to the
 * open flags, parses it and stores it in the scheme that the enclosing scheme element registered
 * through ColorSchemeUtil. Font parts and graph widths are held in fields and applied when their
 * section closes.
 */
package telnebex.webclient.utils.colorscheme;

import java.awt.Color;
import java.awt.Font;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class SaxColorSchemeHandler extends DefaultHandler {

  /**
   * Holds one entry per element that startElement accepted. A StringBuffer collects text, and an
   * empty string is a placeholder, so endElement can pop for every close.
   */
  private Stack<Object> stack;
  /**
   * Section flags, set when a section opens and cleared when it closes. They are plain booleans,
   * not depth counters.
   */
  private boolean insideScheme, insideFont, isStackReadyForText, insideContCol, insideDiscCol,
          insideGraph, insideMapPolyline, insidePoint, insideNonThematicPolygon;
  private ColorScheme cs;
  // Font related info. We collect the parts of the font and then set them
  // for the ColorScheme
  private String fontFam = "Dialog";
  private String fontSize = "12";
  private String fontStyle = "PLAIN";
  /**
   * Language of the next name element, taken from its lang attribute and reset to "en" after each
   * name is stored.
   */
  private String namelocale = "en";
  /**
   * Graph widths are kept here and passed to the scheme only when graphs closes. They are also
   * kept across schemes.
   */
  private float curveWidth = 1f;
  private float gridWidth = 0.5f;
  /**
   * Values returned by cs.addPolyLineScheme(), addPointScheme() and addNonThematicPolygonScheme()
   * when a block opens. Each setter for that block receives the value as the index of the
   * sub-scheme being filled.
   */
  private int numPolyLineSchemes = 0;
  private int numPointSchemes = 0;
  private int numNonThematicPolygonSchemes = 0;
  private Log log = LogFactory.getLog(getClass());

  public SaxColorSchemeHandler() {
    super();
    stack = new Stack<Object>();
    isStackReadyForText = false;
    insideScheme = false;
    insideFont = false;
    insideContCol = false;
    insideDiscCol = false;
    insideGraph = false;
    insideMapPolyline = false;
    insidePoint = false;
    insideNonThematicPolygon = false;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attribs) {
    // Cleared on every start, so text between child elements, or inside an element given no
    // buffer, is not collected.
    isStackReadyForText = false;
    // Checked first, so a color inside continouscols or discretecols is collected as a list entry
    // before the map-section branches are tried.
    if ((insideContCol || insideDiscCol) && qName.equals("color")) {
      isStackReadyForText = true;
      stack.push(new StringBuffer());
      return;
    }
    if (insideFont) {
      if (qName.equals("family")) {
        isStackReadyForText = true;
        stack.push(new StringBuffer());
        return;
      } else if (qName.equals("size")) {
        isStackReadyForText = true;
        stack.push(new StringBuffer());
        return;
      } else if (qName.equals("style")) {
        isStackReadyForText = true;
        stack.push(new StringBuffer());
        return;
      }
    }
    if (insideGraph) {
      if (qName.equals("curve-width")) {
        isStackReadyForText = true;
        stack.push(new StringBuffer());
        return;
      } else if (qName.equals("grid-width")) {
        isStackReadyForText = true;
        stack.push(new StringBuffer());
        return;
      }
    }
    if (insideMapPolyline) {
      if (qName.equals("color")) {
        isStackReadyForText = true;
        stack.push(new StringBuffer());
        return;
      } else if (qName.equals("border-color")) {
        isStackReadyForText = true;
        stack.push(new StringBuffer());
        return;
      } else if (qName.equals("width")) {
        isStackReadyForText = true;
        stack.push(new StringBuffer());
        return;
      } else if (qName.equals("border-width")) {
        isStackReadyForText = true;
        stack.push(new StringBuffer());
        return;
      }
    }
    if (insidePoint) {
      if (qName.equals("color")) {
        isStackReadyForText = true;
        stack.push(new StringBuffer());
        return;
      } else if (qName.equals("size")) {
        isStackReadyForText = true;
        stack.push(new StringBuffer());
        return;
      } else if (qName.equals("symbol")) {
        isStackReadyForText = true;
        stack.push(new StringBuffer());
        return;
      }
    }
    if (insideNonThematicPolygon) {
       if (qName.equals("color")) {
        isStackReadyForText = true;
        stack.push(new StringBuffer());
        return;
      } else if (qName.equals("border-color")) {
        isStackReadyForText = true;
        stack.push(new StringBuffer());
        return;
      } else if (qName.equals("width") || qName.equals("border-width")) {
        isStackReadyForText = true;
        stack.push(new StringBuffer());
        return;
      }
       else if (qName.equals("alpha")) {
        isStackReadyForText = true;
        stack.push(new StringBuffer());
        return;
      }
    }
    // Section and leaf elements are recognised only inside a scheme. Each branch returns after
    // pushing, so every start has exactly one stack entry.
    if (insideScheme) {

      if (qName.equals("font")) {
        insideFont = true;
        stack.push("");
        return;
      } else if (qName.equals("continouscols")) {
        insideContCol = true;
        stack.push("");

        return;
      } else if (qName.equals("discretecols")) {
        insideDiscCol = true;
        stack.push("");
        return;
      } else if (qName.equals("name")) {
        isStackReadyForText = true;
        // The lang attribute selects the locale under which endElement stores this name. It
        // defaults to "en" when absent.
        namelocale = resolveAttrib("lang", attribs, "en");
        stack.push(new StringBuffer());
        return;
      } else if (qName.equals("backgroundcol")) {
        isStackReadyForText = true;
        stack.push(new StringBuffer());
        return;
      } else if (qName.equals("gridcol")) {
        isStackReadyForText = true;
        stack.push(new StringBuffer());
        return;
      } else if (qName.equals("pointmapsymbol")) {
        isStackReadyForText = true;
        stack.push(new StringBuffer());
        return;
      } else if (qName.equals("graphs")) {
        insideGraph = true;
        stack.push("");
        return;
      } else if (qName.equals("map-polylines")) {
        insideMapPolyline = true;
        // The sub-scheme is created when the block opens, so the child elements that follow can be
        // stored at the returned index.
        numPolyLineSchemes = cs.addPolyLineScheme();
        stack.push("");
        return;
      } else if (qName.equals("map-points")) {
        insidePoint = true;
        numPointSchemes = cs.addPointScheme();
        stack.push("");
        return;
      } else if (qName.equals("map-nonthematicpolygons")) {
         insideNonThematicPolygon = true;
         numNonThematicPolygonSchemes = cs.addNonThematicPolygonScheme();
         stack.push("");
         return;
      }
    }

    // This is the only place cs is assigned. Each scheme element registers a new scheme under its
    // id attribute, or under "unknown" if the id is absent.
    if (qName.equals("scheme")) {
      stack.push("");
      insideScheme = true;

      String scid = resolveAttrib("id", attribs, "unknown");
      cs = ColorSchemeUtil.getInstance().addScheme(scid);

    } else {
      // Elements that match nothing still get a placeholder, which keeps pushes and pops paired.
      stack.push("");
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    isStackReadyForText = false;
    // The popped entry belongs to the element now closing. It is the collected text for text
    // elements.
    Object tmp = stack.pop();
    if (insideScheme) {
      // Clearing cs and the flag ends the scheme, so later elements are not applied to it.
      if (qName.equals("scheme")) {
        insideScheme = false;
        cs = null;
        return;
      }
      if (insideContCol || insideDiscCol) {
        if (qName.equals("continouscols")) {
          insideContCol = false;
          return;
        } else if (qName.equals("discretecols")) {
          insideDiscCol = false;
          return;
        } else if (qName.equals("color")) {
          if (insideContCol) {
            cs.addColor(parseColor(tmp));
          } else {
            cs.addDiscColor(parseColor(tmp));
          }
          return;
        }
      }
      if (insideMapPolyline) {
        if (qName.equals("color")) {
          cs.setPolyLineColor(numPolyLineSchemes, parseColor(tmp));
          return;
        } else if (qName.equals("border-color")) {
          cs.setPolyLineBorderColor(numPolyLineSchemes, parseColor(tmp));
          return;
        } else if (qName.equals("width")) {
          cs.setPolyLineWidth(numPolyLineSchemes, parseFloat(tmp));
          return;
        } else if (qName.equals("border-width")) {
          cs.setPolyLineBorderWidth(numPolyLineSchemes, parseFloat(tmp));
          return;
        } else if (qName.equals("map-polylines")) {
          insideMapPolyline = false;
          return;
        }
      }
      if (insidePoint) {
        if (qName.equals("color")) {
          cs.setPointColor(numPointSchemes, parseColor(tmp));
          return;
        } else if (qName.equals("size")) {
          // Point size is parsed as an integer. Non-numeric text gives 1 after a warning.
          cs.setPointSize(numPointSchemes, parseInt(tmp));
          return;
        } else if (qName.equals("symbol")) {
          cs.setPointSymbol(numPointSchemes, tmp.toString());
          return;
        } else if (qName.equals("map-points")) {
          insidePoint = false;
          return;
        }
      }
      if (insideNonThematicPolygon) {
         if (qName.equals("color")) {
          cs.setNonThematicPolygonFillColor(numNonThematicPolygonSchemes, parseColor(tmp));
          return;
        } else if (qName.equals("border-color")) {
          cs.setNonThematicPolygonBorderColor(numNonThematicPolygonSchemes, parseColor(tmp));
          return;
        } else if (qName.equals("border-width") || qName.equals("width")) {
          // Width and border-width both set the border thickness as an int. If both appear, the
          // later one wins.
          cs.setNonThematicPolygonBorderThickness(numNonThematicPolygonSchemes, parseInt(tmp));
          return;
        } else if (qName.equals("alpha")) {
          // Alpha is parsed as a double. Bad text gives 0 after a warning.
          cs.setNonThematicPolygonAlpha(numNonThematicPolygonSchemes, parseDouble(tmp));
          return;
        } else if (qName.equals("map-nonthematicpolygons")) {
          insideNonThematicPolygon = false;
          return;
        }
      }
      if (insideFont) {
        if (qName.equals("font")) {
          insideFont = false;
          // Font.decode reads "family-style-size". The defaults, for example, give
          // "Dialog-PLAIN-12", a plain 12-point Dialog font.
          cs.setFont(Font.decode(fontFam + "-" + fontStyle + "-" + fontSize));
          return;
        } else if (qName.equals("family")) {
          fontFam = tmp.toString();
          return;
        } else if (qName.equals("size")) {
          fontSize = tmp.toString();
          return;
        } else if (qName.equals("style")) {
          fontStyle = tmp.toString();
          return;
        }
      }
      if (insideGraph) {
        if (qName.equals("curve-width")) {
          // parseFloat already logs bad text and returns 0f, so an unparsable width becomes 0.
          try {
            this.curveWidth = parseFloat(tmp);
          } catch (NumberFormatException nex) {
            this.curveWidth = 1f;
          }
          return;
        } else if (qName.equals("grid-width")) {
          try {
            this.gridWidth = parseFloat(tmp);
          } catch (NumberFormatException nex) {
            this.gridWidth = 0.5f;
          }
          return;
        } else if (qName.equals("graphs")) {
          insideGraph = false;
          // The widths are applied only when graphs closes. A graphs section without width
          // children therefore passes the values held in the fields.
          cs.setCurveWidth(this.curveWidth);
          cs.setGridWidth(this.gridWidth);
          return;
        }
      }
      if (qName.equals("backgroundcol")) {
        cs.setBackgroundColor(parseColor(tmp));
        return;
      } else if (qName.equals("gridcol")) {
        cs.setGridColor(parseColor(tmp));
        return;
      } else if (qName.equals("name")) {
        cs.addName(namelocale, tmp.toString());
        namelocale = "en";
        return;
      } else if (qName.equals("pointmapsymbol")) {
        // A scheme-level pointmapsymbol always writes the symbol of point sub-scheme index 0.
        cs.setPointSymbol(0, tmp.toString());
        return;
      }
    }
    stack.push(tmp);
  }

  @Override
  public void characters(char[] data, int start, int length) {
    // SAX may split an element's text across several calls, so each chunk is appended to the
    // buffer pushed for the current element.
    if (isStackReadyForText) {
      ((StringBuffer) stack.peek()).append(data, start, length);
    }
  }

  /**
   * Color.decode reads the text as an integer. For example, "#FF8000" gives red 255, green 128,
   * blue 0, and a decimal such as "16711680" gives pure red. Text it cannot parse, including
   * surrounding whitespace or the string "null" used in place of a missing entry, logs a warning
   * and yields black.
   */
  private Color parseColor(Object colorString) {
    Color result = Color.BLACK;
    if (null == colorString) {
      colorString = new String("null");
    }
    try {
      result = Color.decode(colorString.toString());
    } catch (NumberFormatException nfe) {
      log.warn("Could not parse " + colorString + " as a color");
    }
    return result;
  }

  /**
   * Returns 1 when the text is missing or not an integer, after logging a warning.
   */
  private int parseInt(Object intString) {
    int result = 1;
    if (null == intString) {
      intString = new String("null");
    }
    try {
      result = Integer.parseInt(intString.toString());
    } catch (NumberFormatException nfe) {
      log.warn("Could not parse " + intString + " as an integer");
    }
    return result;
  }

  /**
   * Returns 0 when the text is missing or not a number, after logging a warning.
   */
  private double parseDouble(Object doubleString) {
    double result = 0;
    if (null == doubleString) {
      doubleString = new String("null");
    }
    try {
      result = Double.parseDouble(doubleString.toString());
    } catch (NumberFormatException nfe) {
      log.warn("Could not parse " + doubleString + " as a double");
    }
    return result;
  }

  /**
   * Returns 0f on missing or unparsable text, after logging a warning. The callers in the graphs
   * branch therefore receive 0f rather than an exception.
   */
  private float parseFloat(Object floatString) {
    float result = 0f;
    if (null == floatString) {
      floatString = new String("null");
    }
    try {
      result = Float.parseFloat(floatString.toString());
    } catch (NumberFormatException nfe) {
      log.warn("Could not parse " + floatString + " as a float");
    }
    return result;
  }

  /**
   * Resolves the value of the localName attribute. If the attribute is defined
   * in attribs the value is returned. If not then defaultValue is returned.
   *
   * @param localName the attribute to get the value of
   * @param attribs contains the values for the localName
   * @param defaultValue the default value to pick when the attribute is not
   * defined
   * @return the value for localName or defaultValue if not defined
   */
  private String resolveAttrib(String localName, Attributes attribs, String defaultValue) {
    // Attributes.getValue(String) looks the attribute up by qualified name and returns null when
    // it is absent, which selects defaultValue.
    String tmp = attribs.getValue(localName);
    return (tmp != null ? tmp : defaultValue);
  }
}
