/*
 * Holds one time node as a start and an end, each a date string with a cycle string, plus a single
 * flag, exposed through bean-style getter and setter pairs. Nothing here checks or relates the
 * values.
 */
package telnebex.webclient.velocity.metadata;

public class TimeNodeInstance {
  /**
   * Starts false; every string stays null until its setter is called.
   */
  private boolean single = false;
  private String startdate;
  private String startcycle;
  private String enddate;
  private String endcycle;
  
  public void setIsSingle(boolean single) {
    this.single = single;
  }
  
  public boolean getIsSingle() {
    return single;
  }
  
  public void setStartDate(String date) {
    this.startdate = date;
  }
  
  public String getStartDate() {
    return startdate;
  }

  public void setStartCycle(String cycle) {
    this.startcycle = cycle;
  }
  
  public String getStartCycle() {
    return startcycle;
  }
  
  public void setEndDate(String date) {
    this.enddate = date;
  }
  
  public String getEndDate() {
    return enddate;
  }

  public void setEndCycle(String cycle) {
    this.endcycle = cycle;
  }
  
  public String getEndCycle() {
    return endcycle;
  }
}
