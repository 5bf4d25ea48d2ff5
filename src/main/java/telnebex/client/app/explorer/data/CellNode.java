/*
 * Pairs one Cell with an optional TreeSet of child entries attached later; hasSubTree reports
 * whether a set has been attached.
 */
package telnebex.client.app.explorer.data;

import java.io.Serializable;
import java.util.TreeSet;

public class CellNode implements Serializable {
    Cell c;
    TreeSet subTree = null;
    public CellNode(Cell c) {
        this.c = c;
    }


    public void attatchTreeSet(TreeSet tree) {
        this.subTree = tree;
    }
    public boolean hasSubTree() {
        return subTree != null;
    }
    public TreeSet getSubTree() {
        return subTree;
    }
    public Cell getCell() {
        return this.c;
    }
}
