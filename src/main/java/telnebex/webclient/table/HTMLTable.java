package telnebex.webclient.table;

import telnebex.util.i18n;

/** A class for making simple HTML Frequency Tables */

public class HTMLTable
{  
    String[] variables;
    String bordercolor = "FFFFFF";
    String bgcolor = "FFFFFF";
    String labelcolor = "FFFFFF";
    String cellcolor = "FFFFFF";
    String cellalign = "left";
    String labelalign = "left";
    String width = "0";
    String cell_width = "100";
    String cellpadding = "0";
    String font = "";
    /**
     * Rows built so far; getTable wraps them in the table element.
     */
    StringBuffer t;

    /**
     * counter is the next header id, written as l<counter>, and cells refer back to the latest one
     * as counter-1. sidecounter is the position within the current row; every sideLabel variant
     * resets it to 0.
     */
    int counter = 0;
    int sidecounter = 0;
    /**
     * The span fields only feed getClasses. A non-zero colspan or colspan2 needs a non-zero
     * actualspan, and a non-zero colspan2 also needs a non-zero actualspan2, or the division there
     * throws ArithmeticException.
     */
    int colspan = 0;


    int actualspan = 0;
    int actualspan2 = 0; //actual size width of headers

    int colspan2 = 0;
    int colspan3 = 0;

    /**
     * cellDesc and sumColDesc treat a side header id of 0 as unset.
     */
    int firstid = 0; //first side header
    int secondid = 0; //second side header
    int thirdid = 0; //third side header


    boolean first = true;
    boolean tabulate = false;

    
    public HTMLTable ()
    {
        t = new StringBuffer();
    }
    
    public HTMLTable (boolean tab)
    {
        t = new StringBuffer();
        tabulate = tab;
    }
    
    public void setFirstId(int id) {
        firstid = id;
    }
    
    public void setSecondId(int id) {
        secondid = id;
    }
    
    public void setThirdId(int id) {
        thirdid = id;
    }

    
    public void setColspan(int cs) {
        colspan = cs;
    }

    public void setColspan2(int cs) {
        colspan2 = cs;
    }

    public void setActualspan2(int cs) {
        actualspan2 = cs;
    }
    
    public void sumCol(String s)  {
        t.append("<td class=\"sumcol\">");
        t.append(s);
        t.append("</td>\n");
    }


    public void sum(String s)  {
        t.append("<td class=\"sumrow\">");
        t.append(s);
        t.append("</td>\n");
    }


    /**Makes a new HTML label cell with text s. If top then header label. */   
    public void label(String s, boolean top)
    {
        if(top) {
            t.append("<th class=\"colhead\" scope=\"col\">");
        } else {
            t.append("<th class=\"colhead\">");
        }
        t.append(s);
        t.append("</th>\n");
    }


    /**Makes a new HTML label cell with text s.*/   
    public void label(String s, boolean top, String axis)  {
        // The top flag is ignored here; the cell takes the next id so later cells can reference
        // it.
        t.append("<th class=\"colhead\" id=\"l"+counter+"\" axis=\""+axis+"\">");
        counter ++;
        t.append(s);
        t.append("</th>\n");
    }

    /**Makes a new HTML label cell with text s.*/   
    public void sideLabel(String s, String axis)  {
        t.append("<td class=\"rowhead\" id=\"l"+counter+"\" axis=\""+axis+"\">");
        counter ++;
        sidecounter = 0;
        t.append(s);
        t.append("</td>\n");
    }

    
    /**Makes a new HTML numeric cell with text s. */
    public void cellFreq(String s)
    {
        
        t.append("<td class=\"tabdat\" headers=\"l");
        t.append(counter -1);
        t.append(" ");
        // getClasses must run before sidecounter advances, since it derives the column ids from
        // the current position.
        t.append(getClasses());
        t.append("\">");
        sidecounter ++;
        t.append(s);
        t.append("</td>\n");
    }



    /*If the column is disqualified, just make an empty cell so sidecounter stays correct */
    public void skipCell() {
        
        // Unlike skipNumber, this writes an empty cell without advancing sidecounter.
        t.append("<td class=\"tabdat\">");
        t.append("</td>\n");
    }


    
  
    /**Makes a new HTML numeric cell with text s. */
    public void cellFreq2(String s)   {
    
        // A row starting here counts its first cell as position 1, so that cell refers to column
        // l1 and the next one to l2.
        if(sidecounter==0) {
            sidecounter++;
        }
        
        t.append("<td class=\"tabdat\" headers=\"l");
        t.append(counter -1);
        t.append(" ");
        t.append(getClasses());
        t.append("\">");
        sidecounter ++;
        t.append(s);
        t.append("</td>\n");
    }

  
    /**Makes a new HTML numeric cell with text s. */
    public void sumFreq(String s) {
        // The column reference is one ahead of the position, so the first sum after a sideLabel
        // refers to l1.
        t.append("<td class=\"sumrow\" headers=\"l"+(counter-1)+" l"+(sidecounter + 1)+"\">");
        sidecounter++;
        t.append(s);
        t.append("</td>\n");
    }
    
    /*If the column is disqualified, just make an empty cell so sidecounter stays correct */
    public void skipSum() {
        
        t.append("<td class=\"sumrow\">");
        t.append("</td>\n");
    }
    

    /**Makes a new HTML numeric cell with text s. */
    public void sum2Tab(String s) {

        t.append("<td class=\"sumcol\" headers=\"l");
        t.append(counter-1);
        t.append(" l");
        // The column id is offset by both spans; colspan 2, colspan2 1 and sidecounter 0 give l3.
        t.append(sidecounter+colspan+colspan2);
        t.append("\">");
        sidecounter ++;
        t.append(s);
        t.append("</td>\n");
    } 

    
    /**Makes a new HTML numeric cell with text s. */
    public void sum2TabK(String s)             {
        t.append("<td class=\"sumrow\" headers=\"l");
        t.append(counter -1 );
        t.append(" ");
        t.append(getClasses());
        t.append("\">");
        sidecounter ++;
        t.append(s);
        t.append("</td>\n");
    } 
   
    public void skipNumber()             {
        t.append("<td></td>\n");
        sidecounter ++;
    } 
    


/**Makes a new HTML label cell that is set to span cs columns and rs rows with text s. */   
    public void label(String s, int cs, int rs, String axis) {

        // Kept as the divisor getClasses uses to map a position to its upper header group.
        actualspan = cs;
        
        t.append( "<th class=\"colhead\"" );
        t.append(" colspan=\"" + cs + "\" rowspan=\"" + rs + "\" ");
        t.append("id=\"l");
        t.append(counter);
        counter++;
        
        t.append("\" axis=\"");
        t.append(axis);
        t.append("\"");
        t.append(">");
        t.append(s);
        t.append("</th>\n");
    }
    
 /**Makes a new HTML label cell that is set to span cs columns with text s. */   
    public void sideLabel(String s, int cs, int rs, String axis){

        t.append("<td class=\"rowhead\"");
        t.append(" colspan=\"" + cs + "\" rowspan=\"" + rs + "\" ");
        t.append("id=\"l"+counter+"\" axis=\"" + axis + "\">");
        counter ++;
        sidecounter = 0;
        t.append(s);
        t.append("</td>\n");
    }

    public void sideLabelFirst(String s, int cs, int rs, String axis){

	// Recorded before the increment, so it equals the id written on this cell.
	firstid = counter;
        
        t.append("<td class=\"rowhead\"");
        t.append(" colspan=\"" + cs + "\" rowspan=\"" + rs + "\" ");
        t.append("id=\"l"+counter+"\" axis=\"" +  axis + "\">");
        counter ++;
        sidecounter = 0;
        t.append(s);
        t.append("</td>\n");
    }

    
    
    public void sideLabelSecond(String s, int cs, int rs, String axis) {

	secondid = counter;
        
        t.append("<td class=\"rowhead\"");
        t.append(" colspan=\"" + cs + "\" rowspan=\"" + rs + "\" ");
        t.append("id=\"l"+counter+"\" axis=\"" + axis + "\">");
        counter ++;
        sidecounter = 0;
        t.append(s);
        t.append("</td>\n");
    }

    public void sideLabelThird(String s, String axis)  {

	thirdid = counter;
        
        t.append("<td class=\"rowhead\"");
        t.append(" id=\"l" + counter + "\" axis=\"" + axis + "\">");
        counter ++;
        sidecounter = 0;
        t.append(s);
        t.append("</td>\n");
    }
    


    /**Makes a new HTML numeric cell with text s. */
    public void cellDesc(String s) {
        
        // headers lists the non-zero recorded side ids and then the position. firstid 3, secondid
        // 0, thirdid 7 and sidecounter 2 give "l3 l7 l2".
        t.append("<td class=\"tabdat\" headers=\"l");
        if(firstid!=0) {
            t.append(firstid);
            t.append(" l");
        }
        if(secondid!=0) {
            t.append(secondid);
            t.append(" l");
        }

	if(thirdid!=0) {
            t.append(thirdid);
            t.append(" l");
        }

        
        t.append(sidecounter);
        
        sidecounter++;

        t.append("\">");

        t.append(s);
        t.append("</td>\n");
    }


    /**Makes a new HTML numeric cell with text s. */
    public void sumColDesc(String s) {
        
        t.append("<td class=\"sumcol\" headers=\"l");

        if(firstid!=0) {
            t.append(firstid);
            t.append(" l");
        }
        if(secondid!=0) {
            t.append(secondid);
            t.append(" l");
        }

	if(thirdid!=0) {
            t.append(thirdid);
            t.append(" l");
        }
        
        t.append(sidecounter);
        sidecounter++;
        t.append("\">");
        t.append(s);
        t.append("</td>\n");
    }




    /**
     * Returns the column header ids for the current position; with no spans it is just
     * l<sidecounter>. With colspan alone the leaf id is offset by colspan, and the group id
     * sidecounter/actualspan is added only while below colspan. colspan 2, actualspan 3 and
     * sidecounter 4 give "l6 l1".
     */
    private String getClasses() {

        StringBuffer buffer = new StringBuffer();
        
        if(colspan==0 && colspan2==0) {
            return(new String("l"+new Integer(sidecounter).toString()));
        }

        if(colspan2==0 && colspan!=0) {
            
            buffer.append("l");
            buffer.append(new Integer(sidecounter+colspan+colspan2).toString());

            int tall = sidecounter/actualspan;

            if(tall<colspan) {
                buffer.append(" l");
                buffer.append(tall);
            }
            
            

            
        } else {

            // With colspan2 the leaf id is offset by both spans, then one id per header level is
            // added while in range. colspan 2, colspan2 1, actualspan 2, actualspan2 4 and
            // sidecounter 3 give "l6 l2 l0".
            buffer.append("l");
            buffer.append(new Integer(sidecounter+colspan+colspan2).toString());
            
            int tall = sidecounter/actualspan+colspan2;
            
            if(tall<(colspan+colspan2)) {
                buffer.append(" l");
                buffer.append(tall);
            }
            
            tall = sidecounter/actualspan2;

            if(tall < colspan2) {
                buffer.append(" l");
                buffer.append(tall);
            }

        }




        return(buffer.toString());
    }







    
    /**Makes a new HTML label cell that is set to span in scatter plot */   
    public void labelScat(String s, boolean top)
    {
        if(top) {
            t.append("<th class=\"colhead\" scope=\"row\">");
        } else {
            t.append("<th class=\"colhead\">");
        }
        t.append(s);
        t.append("</th>\n");
    }


    /**Makes a new HTML label cell that is set to span in scatter plot */   
    public void labelScat2(String s, boolean top)
    {
        if(top) {
            t.append("<th class=\"colhead\" scope=\"row\">");
        } else {
            // Non-top labels are td cells with row scope; the closing tag below must match the
            // opening one.
            t.append("<td class=\"colhead\" scope=\"row\">");
        }
        t.append(s);
        if(top) {
            t.append("</th>\n");
        } else {
            t.append("</td>\n");
        }
    }

     /**Makes a new HTML label cell that is set to span in descriptives */   
    public void labelDesc(String s, boolean top)
    {
        if(top) {
            t.append("<td class=\"rowhead\" scope=\"row\">");
        } else {
            t.append("<td class=\"rowhead\">");
        }
        t.append(s);
        t.append("</td>\n");
    }



    /**Makes a new HTML row label cell with text s. */   
    public void sideLabel(String s)
    {
        
        t.append("<td class=\"rowhead\" scope=\"row\">");
        t.append(s);
        t.append("</td>\n");
    }
 
    /**Makes a new HTML label cell that is set to span cs columns with text s. If top then header label. */   
    public void label(String s, int cs, int rs, boolean top)
    {
        // cell_width must be integer text when this overload is used, or parseInt throws
        // NumberFormatException.
        int w = Integer.parseInt(cell_width);
        w *= cs;
        
        t.append( "<th class=\"colhead\"");
        t.append(" colspan=\"" + cs + "\" rowspan=\"" + rs + "\"");
        if(top) {
            t.append(" scope=\"colgroup\" ");
        }
        t.append (">");
        t.append(s);
        t.append("</th>\n");
    }


    
    /**Makes a new HTML numeric cell with text s. */
    public void cell(String s)
    {
        
        t.append("<td class=\"tabdat\">");
        t.append(s);
        t.append("</td>\n");
    }

    
 
    /**Makes a new HTML header cell with text s. */
    public void cellTop(String s)       
    {
        t.append("<th>");
        t.append(s);
        t.append("</th>\n");
    }

    
    /**Makes a new HTML numeric cell with text s. */
    public void cell(String s, int cs, int rs)
    {
        t.append("<td class=\"tabdat");
        t.append("\" colspan=\"");
        t.append(cs);
        t.append("\" rowspan=\"");
        t.append(rs);
        t.append("\">");
        t.append(s);
        t.append("</td>\n");
    }

    public void skip()
    {
        t.append("<td></td>\n");
    }

    public void skipTop()
    {
        t.append("<th></th>\n");
    }

    

    /**Produces a new row in the table.      */
    public void newRow()
    {
        t.append("<tr>\n");
    }
 
    /**Produces end row in the table.      */
    public void endRow()
    {
        t.append("</tr>\n");
    }
    
      /**
       * Variable names, when set, go above the table; in tabulate mode the first is marked with
       * table_95 and the rest with table_94. Rows are appended as built, without escaping, so
       * callers must close every row and pass markup-ready text.
       */
      public String getTable()
    {
    
        StringBuffer s = new StringBuffer();
        
        if (variables!=null) {
        
                s.append("<div class=\"tablevariableheader\">");
                
                if(tabulate) {
                        
                        for (int i=0;i<variables.length;i++) {
                            if(i==0) {
                                s.append("<div>"+variables[i]+"  ("+i18n.getString("table_95")+")</div>\n");
                            }
                            else {
                                s.append("<div>"+variables[i]+"  ("+i18n.getString("table_94")+")</div>\n");
                            }
                        }
                    
                    
                } else {

                    for (int i=0;i<variables.length;i++) {
                        s.append("<div>"+variables[i]+"</div>\n");
                    }

                }

                s.append("</div>");

        }
        
        s.append(makeTableHeader());
        s.append(t.toString());
        s.append("\n</table>\n");
        return s.toString();
    }

    public void makeColSpan(int i) {

       
        // Appends to the row buffer, so the group lands wherever in the table body this is called.
        t.append("<COLGROUP>\n");
        t.append("<COLGROUP SPAN="+i+">\n");
        t.append("</COLGROUP>\n");
        
    }
    
    private String makeTableHeader()
    {
        StringBuffer s = new StringBuffer();
        s.append("\n<table class=\"matrix\" border=\"0\" summary=\"\"");
        s.append(">\n");
        
        return s.toString();      
    }
    
    public String rotate()
    {
        return "Rotated Table";
    }



    public void setCellpadding(String cp)
    {
        cellpadding = cp;
    }



    public void setWidth(String s)
    {       
        width = s;
    }


    public void setBorderColor(String bc)
    {
        bordercolor = bc;
    }
    
    public void setBGColor(String bgc)
    {
        bgcolor = bgc;
    }
   
     public void setLabelColor(String s)
    {
        labelcolor = s;
    }
     
    public void setCellAlign(String s)
    {
        cellalign = s;
    }

      public void setLabelAlign(String s)
    {
        labelalign = s;
    }
   
    public void setFont(String s) 
    {
        font = s;
    }
    
    public void setCellWidth(String s) 
    {
        cell_width = s;
    }
        
    public void setVariableNames(String[] v) 
    {
        variables = v;
    }  

}
