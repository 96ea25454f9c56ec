package norvolin.handydatalogger;

/**
 * One logged quantity. nFrequency is non-zero for one entry per month; nSpare holds the flags
 * 1 (comments allowed), 2 (units before value) and 4 (timestamp comments).
 */
public class Parameter {
    long nParamID;
    String sName;
    String sUnits;
    String sDescription;
    int nPrecision;
    int nFrequency;
    int nSpare;
}
