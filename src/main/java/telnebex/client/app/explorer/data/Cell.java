/*
 * Holds a copy of the category codes that locate one cell, one code per variable. A null code
 * array is stored as the single code "totalCell". getCodes hands back a fresh copy, and
 * getCodesString formats the codes for display.
 */
package telnebex.client.app.explorer.data;

import java.io.Serializable;

public class Cell implements Serializable, Cloneable{

    protected String[] categoryCodes;
    protected boolean collapsed;
    protected boolean isEmpty =false;
    public static final double INVALID_VALUE = 1.0e-36;

    public Cell(String[] categoryCode) {
        setCodes(categoryCode);
    }

    /**
     * Copies element by element, so later changes to the caller's array do not reach this cell;
     * for example, null becomes ["totalCell"].
     */
    public void setCodes(String[] categoryCodes)
    {
     if(categoryCodes!=null)
	{this.categoryCodes = new String[categoryCodes.length];
	    for(int i=0; i<categoryCodes.length; i++)this.categoryCodes[i]=categoryCodes[i];
	}
      else {
	  this.categoryCodes = new String[1];
	  this.categoryCodes[0]="totalCell";
      }
    }

    /**
     * Leaves categoryCodes null, so getCodes returns null and getCodesString needs setCodes to be
     * called first.
     */
    public Cell(){}

    /**
     * Object.clone is shallow, so a clone shares the same categoryCodes array.
     */
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }


    public String[] getCodes() {
        String[] temp = null;
        if (categoryCodes != null) {
            temp = new String[categoryCodes.length];
            for (int i = 0; i < categoryCodes.length; i++) {
                temp[i] = categoryCodes[i];
            }
        }
        return temp;
    }


    public boolean getIsCollapsed()
    {return this.collapsed;}

    public String getCodesString() {
        StringBuffer buf = new StringBuffer();
        buf.append("[ ");
        for (int i = 0; i < this.categoryCodes.length; i++) {
            buf.append(this.categoryCodes[i] + " ");
        }
        buf.append("]");
        return buf.toString();
    }

}
