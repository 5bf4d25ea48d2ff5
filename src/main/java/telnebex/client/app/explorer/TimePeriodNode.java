/*
 * Builds a list of time periods from time elements, one addPeriod call per element in document
 * order. A single event gives a one-point instance, and a start opens an instance. An end either
 * closes the instance just opened or stands alone. Content is carried only by the period list, so
 * getContent is blank and getHasContent checks the list.
 */
package telnebex.client.app.explorer;

import java.util.List;
import java.util.Vector;

import telnebex.webclient.velocity.metadata.TimeNodeInstance;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;

public class TimePeriodNode extends DocNode {
	
	private Log log =  LogFactory.getLog(getClass());
	
	private List periods = new Vector();
	/**
	 * True only right after a start event, so that the next end fills in that same instance.
	 */
	private boolean previousWasStart = false;
	
	
	public TimePeriodNode(String label, String name, Attributes attributes) {
		super(label, "", name, false, "", attributes);
	}
	
	@Override
	public String getContent(){
		return "";
	}
	
	@Override
	public boolean getHasContent(){
		return periods.size() > 0;
	}
	
	public List getPeriods(){
		return periods;
	}

	
	
	
	public void addPeriod(Attributes attributes) {
		String event = attributes.getValue("event");
		// A missing event attribute counts as single; any other unknown value adds nothing.
		if (event==null) {
			event = "single";
		}
		if (event.equals("single")) {
			TimeNodeInstance instance = new TimeNodeInstance();
			instance.setIsSingle(true);
			String date = attributes.getValue("date");
			instance.setStartDate(date);
			String cycle = attributes.getValue("cycle");
			instance.setStartCycle(cycle);
			periods.add(instance);
			previousWasStart = false;
		}
		else if (event.equals("start")) {
			TimeNodeInstance instance = new TimeNodeInstance();
			String date = attributes.getValue("date");
			instance.setStartDate(date);
			String cycle = attributes.getValue("cycle");
			instance.setStartCycle(cycle);
			periods.add(instance);
			previousWasStart = true;
		}
		else if (event.equals("end")) {
			TimeNodeInstance instance = null;
			// For start followed by end, one instance holds both dates. An end after a single or
			// another end gets a new instance holding only the end date and cycle.
			if (previousWasStart) {
				instance = (TimeNodeInstance)periods.get(periods.size() - 1);
			}
			else {
				instance = new TimeNodeInstance();
			}
			String date = attributes.getValue("date");
			instance.setEndDate(date);
			String cycle = attributes.getValue("cycle");
			instance.setEndCycle(cycle);
			if (!previousWasStart) {
				periods.add(instance);
			}
			previousWasStart = false;
		}
	}

}
