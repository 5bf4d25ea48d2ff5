package telnebex.client.app.explorer.data;

import java.io.Serializable;
import java.util.StringTokenizer;

public class ScatterPoint implements Comparable, Serializable{

	double[] points;
	double weight=1;
	int xIndex=-1;
	int yIndex=-1;
	boolean sortByWeight=false;
	
	/**creates a new ScatterPoint objects, based on the array
	 * of values passed in the String.
	 * @param values a String containing numbers, seperated by '\u00a4', ',' or ';'.
	 */
	ScatterPoint(String values){
		// Each of the three characters is a separator, and empty tokens are skipped, so "1,,2"
		// gives two values. A token that is not a number makes parseDouble throw.
		StringTokenizer t = new StringTokenizer(values,"\u00a4,;");
		points=new double[t.countTokens()];
		int i=0;
		while(t.hasMoreElements()){
			points[i]=Double.parseDouble(t.nextToken());
			i++;
		}
	}
	
	/**creates a new ScatterPoint objects, based on the array
	 * of values passed in the String.<br>
	 * @param values a String containing numbers, seperated by '\u00a4', ',' or ';'.
	 * @param lastTokenIsWeight If true the last number is used as the weight
	 * of this point instead of as a variable value.
	 * @see telnebex.client.app.explorer.data.ScatterPlotData
	 */
	ScatterPoint(String values, boolean lastTokenIsWeight){
		StringTokenizer t = new StringTokenizer(values,"\u00a4,;");
		if(lastTokenIsWeight){
			// "3;4;0.5" gives points {3,4} and weight 0.5. An empty string gives a size of -1 and
			// the array allocation throws.
			points=new double[t.countTokens()-1];
		}else{
			points=new double[t.countTokens()];
		}
		for(int i=0;i<points.length;i++){
			points[i]=Double.parseDouble(t.nextToken());
		}
		if(lastTokenIsWeight){
			weight = Double.parseDouble(t.nextToken());
		}
	}
	
	
	/**creates a new ScatterPoint objects, based on the array
	 * of values
	 * @param values an array of values
	 */
	ScatterPoint(double[] values){
		// The array is kept, not copied.
		points=values;
	}
	
	/**creates a new ScatterPoint objects, based on the array
	 * of values
	 * @param values an array of values
	 * @param weight the weight of this point
	 */
	ScatterPoint(double[] values,double weight){
		points=values;
		this.weight=weight;
	}
	
	/**Returns all points belonging to this point.
	 * @return an array of all the points.
	 */
	public double[] getPoints(){
		return points;
	}
	
	/**Returns one point with the given index.
	 * @param index The index of the variable/point wanted.
	 * @return the point at the given index.
	 */
	public double getPoint(int index){
		return points[index];
	}
	
	/**Returns the weight of this point, 1 if 
	 * no weight was set.
	 * @return The weight.
	 * @see ScatterPoint#ScatterPoint(String values, boolean lastTokenIsWeight) 
	 */
	public double getWeight(){
		return weight;
	}
	
	/**Tells this points what plot is going to show it
	 * so that is can be sorted within that plot.<br>
	 * This is usefull for instance when the user later 
	 * decides to make a scatter matrix based on the
	 * x-axis from one plot and the y-axis from another,
	 * but also wants the values/points sorted on the x value.
	 * @param smd the plot whose variables are used for sorting, or null to sort on all values
	 * @return true if the points need to be sorted again
	 */
	public boolean setSortVars(ScatterPlotData.ScatterMatrixData smd){
		// Any call clears weight sorting.
		sortByWeight=false;
		// A null holder resets to ordering on all values and returns true.
		if(smd==null&&xIndex!=-1){xIndex=-1;yIndex=-1;return true;}
		if(smd==null)return true;
		if(smd.getVar1()==xIndex&&smd.getVar2()==yIndex)return false;
		xIndex=smd.getVar1();
		yIndex=smd.getVar2();
		return true;
	}
	
	/**disables the x/yIndex set in setSortVars and insted use the weight in the sorting.
	 * the disability is withdrawn as soon as setSortVars is called.
	 * @param sortByWeight
	 */
	public void setSortByWeight(boolean sortByWeight){
		this.sortByWeight=sortByWeight;
	}
	
	public boolean equals(Object obj){
		boolean isEqual=false;
		if(obj instanceof ScatterPoint){
			double[] values = ((ScatterPoint)obj).getPoints();
			
			// With no sort variables every value is compared, and arrays of different length are
			// never equal; otherwise only the x and y values count.
			if(values.length==points.length && xIndex==-1 && yIndex==-1){
				int i=0;
				do{
					if (values[i]==points[i]){
						isEqual=true;
					}else{
						isEqual=false;
					}
					i++;
				}while(isEqual&&i<values.length);
			}else{
				if(values.length==points.length){
					isEqual = values[xIndex]==points[xIndex]&&values[yIndex]==points[yIndex];
				}
			}
		}
		return isEqual;
	}

	public int compareTo(Object obj) {
		int compared=0;
		boolean isEqual=false;
		if(obj instanceof ScatterPoint){
			double[] values = ((ScatterPoint)obj).getPoints();
			
			// Default order is lexicographic over all values: {1,5} comes before {2,0}.
			if(values.length==points.length && xIndex==-1 && yIndex==-1 && !sortByWeight){
				int i=0;
				do{
					if (values[i]==points[i]){
						isEqual=true;
					}else{
						isEqual=false;
						if(points[i]<values[i])compared--;
						else compared++;
					}
					i++;
				}while(isEqual&&i<values.length);
			}else{
				if(sortByWeight){
					// Equal weights give +1, never 0, so a TreeSet keeps every point sorted by
					// weight.
					if(weight<((ScatterPoint)obj).getWeight())compared--;
					else compared++;
				}else{
					if(values.length==points.length){
						// Orders by x, then by y when x is equal; the result is -1, 0 or +1.
						if (points[xIndex]==values[xIndex]){
							isEqual=true;
						}else{
							isEqual=false;
							if(points[xIndex]<values[xIndex])compared--;
							else compared++;
						}
						if(isEqual){
							if (points[yIndex]==values[yIndex]){
								isEqual=true;
							}else{
								isEqual=false;
								if(points[yIndex]<values[yIndex])compared--;
								else compared++;
							}
						}
					}
				}
			}
		}
		return compared;
	}
}
