/*
 * Accumulates weighted sums of x, y, x², y² and xy over Update calls and derives standard
 * deviations, Pearson correlation, regression line and t value. Summer computes the sums of
 * squares once and caches them, so all Update calls should come before the first result. Results
 * are NO_VALUE when n < 2 or either variable is nearly constant.
 */
package telnebex.client.app.explorer.data;

import java.io.Serializable;

public class Corr implements Serializable
{
  static final double NO_VALUE  = 1.0e-36;
  static final double NearlyZero = 1.0e-30;

  double x, y, xx, yy, xy, n=0.0, ss_x, ss_y;
  double corr_t1, corr_t2;
  boolean corr_t1_OK, corr_t2_OK, summert, konstantVariabel;


  public Corr()
  {
    corr_t2_OK=corr_t1_OK=summert=konstantVariabel=false;
    corr_t1=corr_t2=1.0;
    x=y=xx=yy=xy=0.0;
  }


  public void Update(double xval, double yval, double Wval)
  {
    x  += Wval*xval;
    y  += Wval*yval;
    xx += Wval*xval*xval;
    yy += Wval*yval*yval;
    xy += Wval*xval*yval;
    n  += Wval;
  }


  public boolean OK()
  {
    if (!summert) Summer();
    if( n < 2.0 || konstantVariabel ) return false;
    return true;
  }


  public void Summer()
  {
    if ( n < 2.0 ) return;
    // n·Σx² − (Σx)²; e.g. x=1,2,3 with weight 1 gives 3·14 − 36 = 6.
    ss_x = n*xx-x*x;
    ss_y = n*yy-y*y;
    if ( ss_x < NearlyZero || ss_y < NearlyZero )   konstantVariabel=true;
    summert = true;
  }


  public double N()
  {
    return n;
  }


  public double StdDevX()
  {
    if ( !OK() ) return NO_VALUE;
    return Math.sqrt( (xx-x*x/n)/(n - 1.0) );
  }


  public double StdDevY()
  {
    if ( !OK() ) return NO_VALUE;
    return Math.sqrt( (yy-y*y/n)/(n - 1.0) );
  }


  public double corr()
  {
    if ( !OK() ) return NO_VALUE;
    return ( n * xy - x * y )/Math.sqrt(  ss_x * ss_y);
  }


  public double Intercept()
  {
    if ( !OK() ) return NO_VALUE;
    return y/n - Slope() * (x/n);
  }


  public double Slope()
  {
    if ( !OK() ) return NO_VALUE;
    // With x=1,2,3 and y=2,4,6: ss_y=24, r=1, slope=1·√(24/6)=2 and intercept=4−2·2=0.
    return corr() * (Math.sqrt(ss_y) / Math.sqrt(ss_x));
  }


	public double CorrTvalue()
  {
    if ( !OK() ) return NO_VALUE;
    // Avoids dividing by zero when the correlation is 1 or more in magnitude.
    if( 1 - corr() * corr() <= 0.0 ) return NO_VALUE;
    // t = r·√((n−2)/(1−r²)), the usual test statistic with n−2 degrees of freedom.
    return corr() * Math.sqrt((n-2) / (1- corr() * corr()));
  }


}
