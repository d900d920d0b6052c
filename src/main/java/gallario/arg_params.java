/*
 * Gson target for the JSON command-line argument: field names must match its keys exactly, and any
 * key left out stays null.
 */
package gallario;

public class arg_params {
    public String QUERYTYPE;
    public String IMSI;
    public String MSISDN;
    public String LTECAUSEPROC;
    public String GSMCAUSEPROC;

    public String MMELIST;

    public String NETTYPE;

    public String MME_TRAFFICA;
    public String SGSN_TRAFFICA;

    public String STARTDATE;
    public String STARTTIME;
    public String STOPDATE;
    public String STOPTIME;

}
