package telnebex.client.app.explorer.data.table_algebra;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import java_cup.runtime.lr_parser;

import telnebex.client.app.explorer.data.CellCalculator;
import telnebex.client.app.explorer.data.GroupingTabulateCategory;
import telnebex.client.app.explorer.data.TabulateCategory;
import telnebex.client.app.explorer.data.TabulateVariable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the action code that the generated parser runs whenever it reduces
 * a production of the table algebra grammar.
 */
class CUP$TableAlgebraParser$actions {
    /**
     * Operator codes passed to production(). It compares them against a double op, so they must
     * stay whole numbers.
     */
    private static final int ADD = 0;
    private static final int SUBTRACT = 1;
    private static final int MULTIPLY = 2;
    private static final int DIVIDE = 3;

    /**
     * Must be set before parsing. Every category lookup and every grouping category created during
     * the parse goes through it, and a null here throws NullPointerException.
     */
    private TabulateVariable var;

    private static Log logger = LogFactory.getLog(CUP$TableAlgebraParser$actions.class);
    
    public void setVariable(final TabulateVariable v) {
        this.var = v;
    }
    
    /**
     * Called to create a TabulateCategory from two nameless parameters.
     * Will handle all cases: two doubles, a single double, or two categories.
     * Calls the var's addGroupingCategory method.
     *
     * @param   o1  The double called a, or the TabulateCategory called c1.
     * @param   o2  The double called b, or the TabulateCategory called c2.
     * @param   op  A double used to determine the grouping scheme according
     *              the following table. 
     *      0   Add or a + c
     *      1   Subtract or a - c
     *      2   Multiply or a * c
     *      3   Divide or a / c
     *
     * @return      Either a double if both parameters are doubles or a
     *              TabulateCategory.
     */    
    private Object production(Object o1, Object o2, double op) {
        // Stays null when the operands are none of the four type pairs below, or when op matches
        // no constant. For example, a method call that returned null or some other type leaves it
        // null.
        Object result = null;
        
        // Both are Double
        if (o1 instanceof Double && o2 instanceof Double) {
            double d1 = ((Double)o1).doubleValue();
            double d2 = ((Double)o2).doubleValue();
            
            // Two numbers are folded at once with no category created, e.g. "2*3" gives 6.0.
            // Double division by zero gives Infinity or NaN rather than an exception.
            if (op == ADD) {
                result = new Double(d1+d2);
            }
            else if (op == SUBTRACT) {
                result = new Double(d1-d2);
            }
            else if (op == MULTIPLY) {
                result = new Double(d1*d2);
            }
            else if (op == DIVIDE) {
                result = new Double(d1/d2);
            }
        }
        // a + c
        else if (o1 instanceof Double && o2 instanceof TabulateCategory) {
            double d = ((Double)o1).doubleValue();
            TabulateCategory[] cats = {(TabulateCategory)o2};
            // Subtract and divide are not commutative, so their scheme depends on which side the
            // category is on. a - c uses 3, c - a uses 2 and c1 - c2 uses 4. Add and multiply keep
            // 0 and 1 in every branch.
            int scheme = 0;
            
            // scheme codes of the grouping category to create
            if (op == ADD) {
                scheme = 0;
            }
            else if (op == SUBTRACT) {
                scheme = 3;
            }
            else if (op == MULTIPLY) {
                scheme = 1;
            }
            else if (op == DIVIDE) {
                scheme = 6;
            }
            
            // Every reduction adds a new category to var, so "a+b+c" adds two. The cast below
            // assumes a GroupingTabulateCategory comes back. Intermediate results are hidden.
            result = var.addGroupingCategory("bogus", 
                    cats, scheme, d, false);

            ((GroupingTabulateCategory)result).setIsShowing(false);
        }
        // c + a
        else if (o1 instanceof TabulateCategory && o2 instanceof Double) {
            double d = ((Double)o2).doubleValue();
            TabulateCategory[] cats = {(TabulateCategory)o1};
            int scheme = 0;
            
            if (op == ADD) {
                scheme = 0;
            }
            else if (op == SUBTRACT) {
                scheme = 2;
            }
            else if (op == MULTIPLY) {
                scheme = 1;
            }
            else if (op == DIVIDE) {
                scheme = 5;
            }
            
            result = var.addGroupingCategory("bogus", 
                    cats, scheme, d, false);

            ((GroupingTabulateCategory)result).setIsShowing(false);
        }
        // c1 + c2 
        else if (o1 instanceof TabulateCategory 
                && o2 instanceof TabulateCategory) {
            TabulateCategory[] cats = {(TabulateCategory)o1, 
                (TabulateCategory)o2};
            double d = 0;
            int scheme = 0;
            
            if (op == ADD) {
                scheme = 0;
            }
            else if (op == SUBTRACT) {
                scheme = 4;
            }
            else if (op == MULTIPLY) {
                scheme = 1;
                // Only c1 * c2 passes d = 1; the other two-category schemes pass 0.
                d = 1;
            }
            else if (op == DIVIDE) {
                scheme = 7;
            }
            
            result = var.addGroupingCategory("bogus", 
                cats, scheme, d, false);

            ((GroupingTabulateCategory)result).setIsShowing(false);
        }

        return result;
    }
    
    /**
     * Calls the given method of TableAlgebraUtils using reflection.  If the
     * method returns a CellCalculator then it will add the grouped category
     * to this.var.
     *
     * @param   id      The method name.
     * @param   l       The arguments of the call, or null if there are none.
     * @param   index   The index at which the method name was matched in
     *                  the given expression.
     * @throws  TableAlgebraParseException with code 4: UNKNOWN_METHOD if no
     *          such method exists.
     */
    private Object methodInvokation(String id, List l, int index) 
            throws TableAlgebraParseException {
        Object result = null;

        // Null means the call had no arguments. The empty list makes getMethod look for a
        // zero-parameter method and invoke it with an empty array.
        if (l == null) {
            l = new Vector();
        }
        
        try {
            Class utilClass = 
                Class.forName("telnebex.client.app.explorer.data.table_algebra.TableAlgebraUtils");
            Class objectClass = Class.forName("java.lang.Object");
            Class[] args = l == null ? new Class[]{} : new Class[l.size()];


            // Every parameter type is Object. A method is found only if it is public, has exactly
            // this many parameters and declares every one of them as Object. Invoking with a null
            // target requires it to be static.
            for (int i = 0; i < args.length; i++) {
                args[i] = objectClass;    
            }

            Method method = utilClass.getMethod(id, args);
            Object o = method.invoke(null, l.toArray());
            
            // The categories among the arguments are the ones the grouped
            // category is built from.
            Vector v = new Vector();
            
            // Numbers among the arguments are dropped. Categories are kept in argument order.
            for (Iterator i = l.iterator(); i.hasNext();) {
                Object tmpObj = i.next();

                if (tmpObj instanceof TabulateCategory) {
                    v.add(tmpObj);
                }
            }

            if (o instanceof CellCalculator) {
                result = var.addGroupingCategory("bogus", 
                    (TabulateCategory[])v.toArray(new TabulateCategory[0]), 
                    (CellCalculator)o, false); 

                ((GroupingTabulateCategory)result).setIsShowing(false);
            }
            else {
                // Other results such as a Double are passed back unchanged, so they can feed
                // further arithmetic in production().
                result = o; 
            }
        }
        catch (NoSuchMethodException e) {
            StringBuffer sb = new StringBuffer(id);
            sb.append("("); 
            
            // The message names the signature that was looked for. Id "f" with two arguments gives
            // "f(Object, Object)", and no arguments gives "f()".
            for (int i = 0; i < l.size() - 1; i++) {
                sb.append("Object, ");
            }

            if (!l.isEmpty()) {
                sb.append("Object");
            }
            sb.append(")");
            
            throw new TableAlgebraParseException(
                TableAlgebraParseException.UNKNOWN_METHOD, index, sb.toString()); 
        }
        catch (Exception e) {
            // Any other failure, including an exception thrown by the invoked method, is
            // logged and then rethrown, so the parse stops.
            logger.error(e, e);
            throw new RuntimeException(e);
        }

        return result;
    }
    
    /**
     * Called to return a category by the name given.
     * If the category does not exist then throws 
     * TableAlgebraParseException with code 1: UNKNOWN_CATEGORY.
     *
     * @param   id     The name of the category.
     * @param   index  The index at which the offending token was matched in
     *                 the given expression.
     */
    public TabulateCategory getCategory(String id, int index) 
            throws TableAlgebraParseException {
        // The cast assumes var.getCategory returns a TabulateCategory or null.
        TabulateCategory toReturn = (TabulateCategory)var.getCategory(id);

        if (toReturn == null) {
            throw new TableAlgebraParseException(
                TableAlgebraParseException.UNKNOWN_CATEGORY, index, id);
        }

        return toReturn;
    }

     CUP$TableAlgebraParser$actions(TableAlgebraParser parser) {
     }
    
  /** 
   * Method with the actual generated action code.
   */
  public final java_cup.runtime.Symbol CUP$TableAlgebraParser$do_action(
    int CUP$action_num,
    lr_parser CUP$parser,
    java.util.Stack CUP$stack,
    int CUP$top)
    throws java.lang.Exception
    {
      /* Symbol object for return from actions */
      java_cup.runtime.Symbol CUP$result;

      /* select the action based on the action number */
      switch (CUP$action_num)
        {
          /*. . . . . . . . . . . . . . . . . . . .*/
          case 0: // addition
            {
              Object RESULT =null;
		// CUP$top-0 is the rightmost symbol of the production. For a binary operator, CUP$top-2 is
		// the left operand, and the operator at CUP$top-1 is not read.
		Object e1 = (Object)((java_cup.runtime.Symbol) CUP$stack.elementAt(CUP$top-2)).value;
		Object e2 = (Object)((java_cup.runtime.Symbol) CUP$stack.elementAt(CUP$top-0)).value;

    RESULT = production(e1, e2, ADD);
 
              // Symbol id 1 is the one all expression actions return. Its span runs from the left
              // edge of the first symbol to the right edge of the last.
              CUP$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$stack.elementAt(CUP$top-2)).left, ((java_cup.runtime.Symbol)CUP$stack.elementAt(CUP$top-0)).right, RESULT);
            }
          return CUP$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 1: // start symbol, ends the parse
            {
              Object RESULT =null;
		// The accepted value sits one below the top of the stack.
		Object start_val = (Object)((java_cup.runtime.Symbol) CUP$stack.elementAt(CUP$top-1)).value;
		 RESULT = start_val; 
              CUP$result = new java_cup.runtime.Symbol(0, ((java_cup.runtime.Symbol)CUP$stack.elementAt(CUP$top-1)).left, ((java_cup.runtime.Symbol)CUP$stack.elementAt(CUP$top-0)).right, RESULT);
              // Stops the parser once the start production is reduced.
              CUP$parser.done_parsing();
            }
          return CUP$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 2: // subtraction
            {
              Object RESULT =null;
		Object e1 = (Object)((java_cup.runtime.Symbol) CUP$stack.elementAt(CUP$top-2)).value;
		Object e2 = (Object)((java_cup.runtime.Symbol) CUP$stack.elementAt(CUP$top-0)).value;

    RESULT = production(e1, e2, SUBTRACT);
 
              CUP$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$stack.elementAt(CUP$top-2)).left, ((java_cup.runtime.Symbol)CUP$stack.elementAt(CUP$top-0)).right, RESULT);
            }
          return CUP$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 3: // multiplication
            {
              Object RESULT =null;
		Object e1 = (Object)((java_cup.runtime.Symbol) CUP$stack.elementAt(CUP$top-2)).value;
		Object e2 = (Object)((java_cup.runtime.Symbol) CUP$stack.elementAt(CUP$top-0)).value;

    RESULT = production(e1, e2, MULTIPLY);
 
              CUP$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$stack.elementAt(CUP$top-2)).left, ((java_cup.runtime.Symbol)CUP$stack.elementAt(CUP$top-0)).right, RESULT);
            }
          return CUP$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 4: // division
            {
              Object RESULT =null;
		Object e1 = (Object)((java_cup.runtime.Symbol) CUP$stack.elementAt(CUP$top-2)).value;
		Object e2 = (Object)((java_cup.runtime.Symbol) CUP$stack.elementAt(CUP$top-0)).value;

    RESULT = production(e1, e2, DIVIDE);
 
              CUP$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$stack.elementAt(CUP$top-2)).left, ((java_cup.runtime.Symbol)CUP$stack.elementAt(CUP$top-0)).right, RESULT);
            }
          return CUP$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 5: // unary minus
            {
              Object RESULT =null;
		Object e = (Object)((java_cup.runtime.Symbol) CUP$stack.elementAt(CUP$top-0)).value;

    // Negation is 0 - x, so -5 gives -5.0. For a category it takes the number-minus-category
    // scheme with a = 0.
    RESULT = production(new Double(0), e, SUBTRACT);
 
              CUP$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$stack.elementAt(CUP$top-1)).left, ((java_cup.runtime.Symbol)CUP$stack.elementAt(CUP$top-0)).right, RESULT);
            }
          return CUP$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 6: // number
            {
              Object RESULT =null;
		Double n = (Double)((java_cup.runtime.Symbol) CUP$stack.elementAt(CUP$top-0)).value;
 RESULT = n; 
              CUP$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$stack.elementAt(CUP$top-0)).left, ((java_cup.runtime.Symbol)CUP$stack.elementAt(CUP$top-0)).right, RESULT);
            }
          return CUP$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 7: // category name
            {
              Object RESULT =null;
		int cleft = ((java_cup.runtime.Symbol)CUP$stack.elementAt(CUP$top-0)).left;
		String c = (String)((java_cup.runtime.Symbol) CUP$stack.elementAt(CUP$top-0)).value;
 // cleft is the start position of the name, so an UNKNOWN_CATEGORY error points at it.
 RESULT = getCategory(c, cleft); 
              CUP$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$stack.elementAt(CUP$top-0)).left, ((java_cup.runtime.Symbol)CUP$stack.elementAt(CUP$top-0)).right, RESULT);
            }
          return CUP$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 8: // parenthesised expression
            {
              Object RESULT =null;
		Object e = (Object)((java_cup.runtime.Symbol) CUP$stack.elementAt(CUP$top-1)).value;
 RESULT = e; 
              CUP$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$stack.elementAt(CUP$top-2)).left, ((java_cup.runtime.Symbol)CUP$stack.elementAt(CUP$top-0)).right, RESULT);
            }
          return CUP$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 9: // method call
            {
              Object RESULT =null;
		int idleft = ((java_cup.runtime.Symbol)CUP$stack.elementAt(CUP$top-3)).left;
		String id = (String)((java_cup.runtime.Symbol) CUP$stack.elementAt(CUP$top-3)).value;
		Object l = (Object)((java_cup.runtime.Symbol) CUP$stack.elementAt(CUP$top-1)).value;

    // idleft is the start of the method name, used as the error index for UNKNOWN_METHOD.
    RESULT = methodInvokation(id, (List)l, idleft);
 
              CUP$result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)CUP$stack.elementAt(CUP$top-3)).left, ((java_cup.runtime.Symbol)CUP$stack.elementAt(CUP$top-0)).right, RESULT);
            }
          return CUP$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 10: // unexpected token
            {
              Object RESULT =null;
		int eleft = ((java_cup.runtime.Symbol)CUP$stack.elementAt(CUP$top-0)).left;
		String e = (String)((java_cup.runtime.Symbol) CUP$stack.elementAt(CUP$top-0)).value;
              // Throwing here aborts the parse, so no Symbol is returned for this case.
              throw new TableAlgebraParseException(
                TableAlgebraParseException.UNEXPECTED_TOKEN, eleft, e);
            }

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 11: // syntax error
            {
              Object RESULT =null;
		int eleft = ((java_cup.runtime.Symbol)CUP$stack.elementAt(CUP$top-0)).left;
              throw new TableAlgebraParseException(
                TableAlgebraParseException.SYNTAX_ERROR, eleft);
            }

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 12: // append to argument list
            {
              Object RESULT =null;
		Object a = (Object)((java_cup.runtime.Symbol) CUP$stack.elementAt(CUP$top-1)).value;
		Object e = (Object)((java_cup.runtime.Symbol) CUP$stack.elementAt(CUP$top-0)).value;

    // An empty list is null, so the first append creates the Vector. Later appends add to that
    // same Vector, keeping the arguments in source order.
    RESULT = a == null ? new Vector() : (Vector)a;
    ((Vector)RESULT).add(e);
 
              CUP$result = new java_cup.runtime.Symbol(2, ((java_cup.runtime.Symbol)CUP$stack.elementAt(CUP$top-1)).left, ((java_cup.runtime.Symbol)CUP$stack.elementAt(CUP$top-0)).right, RESULT);
            }
          return CUP$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 13: // empty argument list
            {
              Object RESULT =null;
		 RESULT = null; 
              // Zero-width span at the right edge of the top symbol.
              CUP$result = new java_cup.runtime.Symbol(2, ((java_cup.runtime.Symbol)CUP$stack.elementAt(CUP$top-0)).right, ((java_cup.runtime.Symbol)CUP$stack.elementAt(CUP$top-0)).right, RESULT);
            }
          return CUP$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 14:
            {
              Object RESULT =null;
		Object a = (Object)((java_cup.runtime.Symbol) CUP$stack.elementAt(CUP$top-1)).value;
 RESULT = a; 
              CUP$result = new java_cup.runtime.Symbol(3, ((java_cup.runtime.Symbol)CUP$stack.elementAt(CUP$top-1)).left, ((java_cup.runtime.Symbol)CUP$stack.elementAt(CUP$top-0)).right, RESULT);
            }
          return CUP$result;

          /*. . . . . . . . . . . . . . . . . . . .*/
          case 15:
            {
              Object RESULT =null;
		 // Null stands for no arguments.
		 RESULT = null; 
              CUP$result = new java_cup.runtime.Symbol(3, ((java_cup.runtime.Symbol)CUP$stack.elementAt(CUP$top-0)).right, ((java_cup.runtime.Symbol)CUP$stack.elementAt(CUP$top-0)).right, RESULT);
            }
          return CUP$result;

          /* . . . . . .*/
          default:
            // Reached only for an action number outside 0 to 15.
            throw new Exception(
               "Invalid action number found in internal parse table");

        }
    }
}
