/*
 * A Variable that also records whether it is a time variable, set from a yes/no string or a
 * boolean.
 */
package telnebex.client.app.explorer.data;

import java.io.Serializable;

public class ScatterPlotVariable extends Variable implements Serializable, Cloneable{

	private static final long serialVersionUID = -5867674984958189172L;
	
	protected boolean isTime=false;
	
	public ScatterPlotVariable(String code, String label, int nCats,String time) {
		super(code,label,nCats);
		// The match ignores case, and any other value, including null, leaves it false.
		if("yes".equalsIgnoreCase(time))isTime=true;
	}
	
	public void setTime(boolean t){
		isTime=t;
	}
	
	public boolean isTime(){
		return isTime;
	}

}
