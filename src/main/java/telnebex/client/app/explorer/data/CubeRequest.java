/*
 * Turns a cube request XML element into an ordered list of CubeRequestElement objects and expands
 * their selected codes into every combination of cells. The constructor reads the rows, columns
 * and pages dimensions in that order, then the single slicer measure. getSubsetCodes binds each
 * Matrix variable to its element by code and walks the elements recursively, so each returned
 * array holds one code per element in that same order.
 */
package telnebex.client.app.explorer.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CubeRequest
{
  List<CubeRequestElement> dimensions;
  /**
   * Looks up elements by dimension name; the measure is stored under the key "virtual" rather than
   * its own name, which getSelectedMeasureCode relies on.
   */
  Map<String, CubeRequestElement> dimMap = new Hashtable<String, CubeRequestElement>();
  private List<String[]> codeRepository;

  public CubeRequest(Element cubeRequest)
  {
    // Counts dimension elements anywhere in the request, so the closing assert only holds if all
    // of them sit under rows, columns or pages.
    int initialCapacity = cubeRequest.getElementsByTagName("dimension").getLength()
                          +1; // plus 1 for measures
    dimensions = new ArrayList<CubeRequestElement>(initialCapacity);

    final NodeList rows = cubeRequest.getElementsByTagName("rows");
    addDimension(rows);
    final NodeList columns = cubeRequest.getElementsByTagName("columns");
    addDimension(columns);
    final NodeList pages = cubeRequest.getElementsByTagName("pages");
    addDimension(pages);
    final NodeList slicer = cubeRequest.getElementsByTagName("slicer");
    addDimensonMeasure(slicer);
    assert initialCapacity == dimensions.size();

  }

  private void addDimensonMeasure(NodeList slicer)
  {
    assert slicer.getLength() == 1;
    Element slicers = (Element)slicer.item(0);
    final NodeList dimensions = slicers.getElementsByTagName("measure");
    assert dimensions.getLength()>0;
    // Only the first measure element is read, even when the slicer holds several.
    for (int i = 0; i < 1; i++) // there should be only one measure!
    {
      CubeRequestElement dim = new CubeRequestElement((Element)dimensions.item(i));
      this.dimensions.add(dim);
      dimMap.put("virtual",dim);
    }
  }

  private void addDimension(NodeList nodes)
  {
    if(nodes.getLength()==0)
      return;
    assert nodes.getLength() == 1;
    Element rows = (Element)nodes.item(0);
    final NodeList dimensions = rows.getElementsByTagName("dimension");
    assert dimensions.getLength()>0;
    for (int i = 0; i < dimensions.getLength(); i++)
    {
      CubeRequestElement dim = new CubeRequestElement((Element)dimensions.item(i));
      this.dimensions.add(dim);
      dimMap.put(dim.getName(),dim);
    }
  }

  public Collection<String[]> getSubsetCodes(Matrix m)
  {
    
    this.codeRepository = new ArrayList<String[]>();
    int length = m.getOrderOfVars().length;
    for (int i = 0; i < length; i++)
    {
      TabulateVariable variable = m.getVariable(i);
      assert dimMap.containsKey(variable.getCode());
      dimMap.get(variable.getCode()).setVariable(variable);
    }

    // Example: rows categories {a, b} and measure codes {m_sum} give [a, m_sum] and [b, m_sum]; an
    // element with an empty category array yields no arrays at all.
    traverseElements(new String[dimensions.size()], 0);
    return codeRepository;


  }

  private void traverseElements(String[] codes, int level)
  {
    if (level == codes.length)
    {
      // The copy is required because the codes array is shared across the recursion and
      // overwritten for the next combination.
      String[] dest = new String[codes.length];
      System.arraycopy(codes,0,dest,0,codes.length);
      codeRepository.add(dest);
      return;
    }
    CubeRequestElement element = dimensions.get(level);
    String[] categories = element.getCategories();
    for (String category : categories)
    {
      codes[level] = category;
      traverseElements(codes, level +1);
    }

  }

  public String getSelectedMeasureCode()
  {
    CubeRequestElement element = dimMap.get("virtual");
    return element.getCodes()[0];
  }


}
