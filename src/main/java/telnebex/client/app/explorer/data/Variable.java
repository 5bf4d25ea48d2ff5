/*
 * Describes one variable with a code, a label, an optional name and a fixed-length array of
 * categories that is filled slot by slot. Only the constructors taking nCats create the array; the
 * others leave it null, and every array method needs it set. Lookups by code scan the whole array
 * and return the last match. clone copies each category, while clone(false) shares the array with
 * the original.
 */
package telnebex.client.app.explorer.data;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class represents a variable and its categories.
 * Used when analysing a data file.
 */
public class Variable implements Serializable, Cloneable {

    protected Category[] categories;
    protected String varLabel;
    protected String code = "";
    protected boolean isCollapsed = false;

    private String name;

    private static Log logger = LogFactory.getLog(Variable.class);

    /**
     * @param code       Variable code
     * @param label      Human readable name
     * @param nCats      Number of possible categories
     */
    public Variable(String code, String label, int nCats) {
        this.code = code;
        this.varLabel = label;
        // All slots start null; setCategory fills them by index and getCatPos finds the next null
        // slot.
        this.categories = new Category[nCats];
    }

    public Variable(String code, String label, int nCats, String name) {
        this(code, label, nCats);
        this.name = name;
    }

    /**
     * Constructor used when the number of categories is not known (yet)
     */
    public Variable(String code, String label) {
        this.code = code;
        this.varLabel = label;
    }

    public Variable(String code, String label, String name) {
        this.code = code;
        this.varLabel = label;
        this.name = name;
    }

    protected Object clone() throws CloneNotSupportedException {
        Variable theClone = (Variable) super.clone();

        // Null slots stay null in the copy, so a partly filled variable can be cloned.
        if (categories != null) {
            theClone.categories = new Category[categories.length];

            for (int i = 0; i < categories.length; i++) {
                theClone.categories[i] = categories[i] == null ? null : (Category) categories[i].clone();
            }
        }

        return theClone;
    }

    protected Object clone(boolean cloneCategories) throws CloneNotSupportedException {
        // With false, the clone shares the same categories array, so changes to its slots show in
        // both.
        return cloneCategories ? clone() : super.clone();
    }


    public String getLabel() {
        return varLabel;
    }

    public void setVarLabel(String varLabel) {
        this.varLabel = varLabel;
    }

    public String getCode() {
        return this.code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    protected void setIsCollapsed(boolean c) {
        this.isCollapsed = c;
    }

    protected boolean getIsCollapsed() {
        return this.isCollapsed;
    }


    /**
     * Throws an IndexOutOfBoundsException if index is not below the number of categories
     */
    public void setCategory(String code, String label, double freq, boolean valid, int index) throws IndexOutOfBoundsException {
        // Only the upper bound is checked here; a negative index fails in the array access itself.
        if (index < categories.length) {
            categories[index] = new Category(code, label, freq, valid);
        } else {
            throw new IndexOutOfBoundsException("Array: categories is full. ArrayLength: " + categories.length
                    + " -index: " + index + ", in Var " + code);
        }
    }

    public int codeToIndex(String catCode) throws IndexOutOfBoundsException {
        int index = -1;
        // Scans the whole array without stopping, so with duplicate codes the last index wins; -1
        // when absent. Every slot must be filled, since a null slot throws NullPointerException.
        for (int i = 0; i < categories.length; i++) {
            if (categories[i].getCode().equals(catCode)) {
                index = i;
            }
        }
        return index;
    }


    private int lastIndexOfCode(String catCode) throws IndexOutOfBoundsException {
        int index = -1;
        for (int i = 0; i < categories.length; i++) {
            if (categories[i].getCode().equals(catCode)) {
                index = i;
            }
        }
        return index;
    }

    public Category getCategory(String code) {
        // An unknown code gives -1, and the resulting ArrayIndexOutOfBoundsException is logged and
        // turned into a null return.
        int index = this.lastIndexOfCode(code);
        try {
            return categories[index];
        } catch (ArrayIndexOutOfBoundsException e) {
            logger.warn(e, e);
            return null;
        }
    }

    public Category getCategory(int index) {
        return categories[index];
    }

    public Category[] getCategories() {
        return categories;
    }

    public int getCatPos() {
        int len = categories.length;
        // Returns the first unfilled slot, or -1 when every slot is filled.
        for (int i = 0; i < len; i++) {
            if (categories[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return array of category codes
     */
    public String[] getCodes() {
        // The result is parallel to the categories array, index for index, and needs every slot
        // filled.
        String[] codes = new String[categories.length];
        for (int i = 0; i < categories.length; i++) {
            codes[i] = categories[i].getCode();
        }
        return codes;
    }

    public int getNumCategories() {
        return categories.length;
    }

    public String toString() {
        return code + "\t" + varLabel;
    }
}
