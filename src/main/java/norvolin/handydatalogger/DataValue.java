/*
 * Holds one logged value with its date, comment and parameter ID.
 */
package norvolin.handydatalogger;

public class DataValue {
    long nDataID;
    int nMonth;
    int nDay;
    int nYear;
    double dValue;
    String sComment;
    int nSpare;
    long nParamID;
}
