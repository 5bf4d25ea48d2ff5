package telnebex.client.app.explorer.data;

/**
 * Defined by any object able to be subtotaled
 *
 */
public interface CellCalculator
{
    /**
     * Calculate the result from the operations used
     * to build the given cell combination
     * @return a cell object that represents the result
     */
    public TabulateCell calculate(Matrix m, TabulateCell[] codes, String[] cellCodes);
}
