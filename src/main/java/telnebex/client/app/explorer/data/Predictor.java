package telnebex.client.app.explorer.data;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds Regression predictors.
 * <p>
 * Used for each coefficient calculated in regression analysis.
 */
public class Predictor  implements Serializable
{
    /** Predictor code */
    protected String code;

    /** Predictor code as an integer, or -1 if it is not numeric. */
    protected int codeInt =-1;

    /** predictor label */
    protected String label;

    /** predictor name*/
    protected String name;

    /** B value, sometimes called b, in the regression analysis. */
    protected double B;

    /** SEb, or standard error on b in the reg analysis*/
    protected double SEb;

    /** Beta value for B. See Beta in the reg analysis. */
    protected double Beta;

    /** Sign level, presented as Sig T in tables*/
    protected double SigT;

    /**T-value. */
    protected double T;

    /**Tolerance value for predictor. */
    protected double tolerance;

    private String file;

    private static Log logger = LogFactory.getLog( telnebex.client.app.explorer.data.Predictor.class);



    /** Constructor. */
    public Predictor (String code, String label, double B,double SEb, double Beta,double SigT,double T,double tolerance){
        this.code=code;
        try{
            // A non-numeric or null code leaves codeInt at -1 and logs the exception, but
            // construction still succeeds.
            this.codeInt = Integer.parseInt( code);
        }
        catch( NumberFormatException e )
        {
           logger.error( e, e);
        }
        this.label=label;
        this.B=B;
        this.SEb=SEb;
        this.Beta=Beta;
        this.SigT=SigT;
        this.T=T;
        this.tolerance=tolerance;
    }

    /** Constructor. */
    public Predictor (String code, String label, double B,double SEb, double Beta,double SigT,
                                           double T,double tolerance, String name){
        this(code, label, B, SEb, Beta, SigT, T, tolerance);
        // The name stays null when the eight-argument constructor is used.
        this.name=name;
    }

    /** Constructor. */
    public Predictor (String code, String label, double B, double SEb, double Beta,double SigT,
                                           double T,double tolerance, String name, String file){
        this(code, label, B, SEb, Beta, SigT, T, tolerance, name);
        // The file stays null unless this constructor is used.
        this.file=file;

    }

    /* Getters and setters */

    /**
     * Accessor for property B
     */
    public double getB(){
        return B;
    }

    /**
     * Sets the B attribute of the Predictor object<br>
     * B and b is often used in refression analysis.
     */
    public void setB(double B){
        this.B = B;
    }


    /**
     * Accessor for property Beta
     */
    public double getBeta(){
        return Beta;
    }

    /**
     * Sets the Beta attribute of the Predictor object
     */
    public void setBeta(double Beta){
        this.Beta = Beta;
    }

    /** Returns a predictor code as an integer, or -1 if parsing failes. */
    public int getCodeInt(){

        return codeInt;
    }


    /**
     * Return the Code, i. e. id for the predictor
     */
    public String getCode(){
        return code;
    }

    /**
     * Set the Code, i. e. id for the predictor
     */
    public void setCode(String code){
        // codeInt is not reparsed, so getCodeInt keeps the value parsed in the constructor.
        this.code = code;
    }

    /**
     * Sets the Name, for the predictor
     */
    public void setName(String name){
        this.name = name;
    }

    /**
     * Gets the Name, for the predictor
     *
     * @return String - the predictor name
     */
    public String getName(){
        return name;
    }


    /** Returns the predictor label */
    public String getLabel(){
        return label;
    }

    /** Sets the predictor label */
    public void setLabel(String label){
        this.label = label;
    }


    /** Standard error for B, the regression coefficient
     * Accessor for property SEb
     */
    public double getSEb(){
        return SEb;
    }

    /**Standard error for B, the regression coefficient
     */
    public void setSEb(double SEb){
        this.SEb = SEb;
    }

    /** Significance of T, the variable for the regression coefficient
     * Accessor for property SigT
     */
    public double getSigT(){
        return SigT;
    }

    /**Significance of T, the variable for the regression coefficient
     */
    public void setSigT(double SigT){
        this.SigT = SigT;
    }

    /**
     * Accessor for property T
     */
    public double getT(){
        return T;
    }

    public void setT(double T){
        this.T = T;
    }


   /** Accessor for property tolerance
     */
    public double getTolerance(){
        return tolerance;
    }

    public void setTolerance(double tolerance){
        this.tolerance = tolerance;
    }

    /**
     * Accessor for property file
     * @return the file, or null if it is not set or empty
     */
    public String getFile() {
        // An empty string is treated the same as an unset file.
        if (file != null && file.length() == 0) {
            return null;
        }
        return file;
    }
}
