/*
 * Holds one dimension or measure from a cube request and the codes it selects. Measures get codes
 * built from their aggregation methods; dimensions take a comma-separated subset and an optional
 * level whose categories are read from the bound TabulateVariable.
 */
package telnebex.client.app.explorer.data;

import java.util.StringTokenizer;

import org.w3c.dom.Element;

public class CubeRequestElement
{
  String name;

  private TabulateVariable variable;
  private boolean isMeasure=false;
  private String[] codes;

  /**
   * -1 means no selectByLevel attribute was given; getCategories then returns the subset codes
   * alone.
   */
  private int level = -1;

  public CubeRequestElement(Element node)
  {
    setName(node.getAttribute("name"));
    if(node.getTagName().equals("measure")){
      String aggrMeth = node.getAttribute("aggrMeth");
      addMeasureCodes(aggrMeth);
      isMeasure = true;
    }else
    {
      String selectByLevel = node.getAttribute("selectByLevel");
      if(selectByLevel!=null && selectByLevel.length()>0)
        level = Integer.parseInt(selectByLevel);
      String subset = node.getAttribute("subset");
      if(subset!=null && subset.length()>0)
        addDimensionCodes(subset);
    }
  }

  private void addDimensionCodes(String codeString)
  {
    // Tokens are not trimmed, so spaces after commas stay in the codes.
    StringTokenizer tokens = new StringTokenizer(codeString,",");
    codes  = new String[tokens.countTokens()];
    int counter=0;
    while(tokens.hasMoreTokens()){
      codes[counter] = tokens.nextToken();
      counter++;
    }
  }

  private void addMeasureCodes(String codeString)
  {
    StringTokenizer tokens = new StringTokenizer(codeString," ");
    codes  = new String[tokens.countTokens()];
    int counter=0;
    while(tokens.hasMoreTokens()){
      // For name sales and aggrMeth "sum mean", the codes become sales_sum and sales_mean.
      codes[counter] = getName() + "_" + tokens.nextToken().trim();
      counter++;
    }
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public void setVariable(TabulateVariable variable)
  {
    this.variable = variable;
  }

  /**
   * With a level set, setVariable must have been called first; the level's category codes come
   * first, then any subset codes, so level categories {x, y} and subset {z} give {x, y, z}.
   */
  public String[] getCategories()
  {
    if(level>-1){
      TabulateCategory[] levelCats = variable.getCategories(level);
      String[]  newCodes = new String[levelCats.length+ (codes!=null?codes.length:0)];
      // first add all the categories from this level
      int counter = 0;
      for(TabulateCategory levelCat : levelCats)
      {
        newCodes[counter] = levelCat.getCode();
        counter++;
      }
      // then add the specified original codes
      if(codes!=null){
        for(String code : codes)
        {
          newCodes[counter] = code;
          counter++;
        }
      }
      return newCodes;
    }else
      return codes;
  }

  public String[] getCodes()
  {
    return this.codes;
  }
}
