package telnebex.client.app.explorer.data;

import java.io.Serializable;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 *  Category represents one category of a variable.
 *  Category is realized as a TreeNode in order to support
 *  heirarchical structuring of variable, with categories
 *  as nodes and the variable as the root.
 */

public class Category extends DefaultMutableTreeNode
implements Serializable, Cloneable
{
  /**
   * The label shown for the category. setLabel and setCatLabel both replace it.
   */
  protected String catLabel;
  protected String catCode;
  protected double frequency;
  protected boolean valid;

  protected boolean rewritten;
  /** Creates a new Category */
  public Category(String code, String label, double freq, boolean valid)
  {
    // Values are stored as given. A null code or label is not checked here.
    this.catCode = code;
    this.catLabel = label;
    this.frequency = freq;
    this.valid = valid;
  }

  /** getLabel() returns the label of this category */
  public String getLabel() { return this.catLabel; }

    /**
     * Same effect as setLabel.
     */
    public void setCatLabel(String s)
    {this.catLabel=s;
    }

  /** setLabel() sets the label of this category */
  public void setLabel(String newLabel)
  { this.catLabel = newLabel; }

  /** getCode() returns the code of this category */
  public String getCode() { return this.catCode; }

  /** getFrequency() returns the frequency of this category */
  public double getFrequency() { return this.frequency; }

  /** isValid returns true if category is valid */
public boolean isValid() {return this.valid;}

  /**
   * Shallow copy as made by DefaultMutableTreeNode.clone: the copy has no parent or children, and
   * it shares the code and label strings.
   */
  public Object clone()
  {
    return super.clone();
  }

  /** setCode() sets the code of this category */
  public void setCode(String newCode) { this.catCode = newCode; }
  /**
   * The flag is only stored and returned here. This class never sets it itself.
   */
  public void setRewritten(boolean b){this.rewritten=b;}
  public boolean isRewritten(){return this.rewritten;}

}
