/*
 * Runs one CDR query job from the command line. The constructor parses a JSON argument into
 * arg_params. run_Query then loads two JSON configs, picks a QueryStringMakerInterface
 * implementation by query type and creates it by reflection. getQueryResult chooses databases
 * through make_query_dbs, starts one zaltatec_oper per database, waits for each in turn and merges
 * their per-key results with fill_result. writejsonfile saves each merged key to its own
 * timestamped file, the maker adds column headers to the map of paths, and that map is printed to
 * stdout as JSON; failures are printed as a small errinfo JSON object and logged.
 */
package ZaltaTec.TrafficaDBAPI;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import gallario.GetItemsDesc;
import gallario.QueryStringAPI_config;
import gallario.QueryStringMakerInterface;
import gallario.arg_params;
import gallario.zaltatec_config;
import gallario.zaltatec_oper;

/**
 * Generates the SQL for querying CDRs from the MME databases, runs one query thread per database,
 * writes the summed results to files and returns a Json string which includes the result filenames.
 */
public class App {

    private Logger logger = Logger.getLogger(App.class);

    /**
     * Timestamp format for the start and stop times written to the log.
     */
    private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Millisecond timestamp appended to result file names; writejsonfile formats it again for each
     * entry.
     */
    private SimpleDateFormat df_file = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");

    /**
     * Config paths are relative to the working directory, so the program must be started from the
     * directory that holds config/.
     */
    final String zaltatec_jsonfilename = "config/zaltatec.json";
    final String querystringapi_jsonfilename = "config/QueryTypeAPI.json";

    final String resultfile_dir = "./";
    final String resultfile_title = "result/traffica_result_";
    /**
     * Prefix of the paths returned to the caller, e.g. key MME_TRAFFICA gives
     * ./result/traffica_result_MME_TRAFFICA<timestamp>.json.
     */
    final String resultfile_title_url = resultfile_dir + resultfile_title;


    // add return code and info
    private String make_returninfo(String infotype, String info) {
        // Wraps info as a one-key JSON object, e.g. ("errinfo", "x") gives { "errinfo": "x" };
        // info is inserted verbatim, and with a null infotype it is returned unchanged.
        if (infotype != null)
            return "{ \"" + infotype + "\": \"" + info + "\" }";

        return info;
    }

    /**
     * Maker chosen by run_Query from the query type; it is set before getQueryResult passes it to
     * the query threads.
     */
    private QueryStringMakerInterface qSM = null;
    private Gson gson = new Gson();
    /**
     * Default instance whose fields are all null; the constructor replaces it with the parsed
     * argument.
     */
    private arg_params argParams = new arg_params();
    /**
     * Row count summed over all finished query threads; it is only logged.
     */
    private int result_count = 0;

    /**
     * read string from json file.
     */
    public String readjsonfile(String fileName) {
        // Joins the file's lines with the line breaks dropped; on an IOException it logs and
        // returns an empty string, which Gson parses to null, so run_Query's null checks report
        // it.
        BufferedReader reader = null;

        try {
            File file = new File(fileName);
            reader = new BufferedReader(new FileReader(file));

            String tempString = "";
            String allString = "";
            // read line by line and put together to one string
            while ((tempString = reader.readLine()) != null) {
                allString += tempString;// contact everyline
            }
            reader.close();

            return allString;
        } catch (IOException e) {
            logger.error("readjsonfile: " + e.getMessage());

            return "";
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {// we don't care about this exception.
                    return "";
                }
            }
        }
    }

    /**
     * write json format result to json file.
     */
    public Map<String, StringBuilder> writejsonfile(Map<String, GetItemsDesc> queryresult) {
        // Writes each key's GetItemsDesc as Gson JSON to its own file under result/ and returns a
        // map from the same key to that path; result/ must already exist, because FileWriter does
        // not create it, and the IOException makes the method return null.
        BufferedWriter writer = null;

        String filename = null;
        StringBuilder filenames = null;

        Map<String, StringBuilder> result = new HashMap<String, StringBuilder>();

        try {

            for (Map.Entry<String, GetItemsDesc> entry : queryresult.entrySet()) {
                // result key plus timestamp
                filename = entry.getKey() + df_file.format(new Date()) + ".json";

                File file = new File(resultfile_dir + resultfile_title + filename);
                writer = new BufferedWriter(new FileWriter(file));

                writer.write(gson.toJson(entry.getValue()));
                writer.close();

                if (filename != null)
                    result.put(entry.getKey(), new StringBuilder(resultfile_title_url + filename));
                else
                    result.put(null, null);

            }

            logger.info("writejsonfile:" + gson.toJson(result));

            return result;
        } catch (IOException e) {
            e.printStackTrace();

            return null;

        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e1) {// we don't care about this exception.
                    return null;
                }
            }
        }
    }

    /**
     * Returns the maker class name of the first entry whose APIString equals QueryType ignoring
     * case, or an empty string when none matches; the name must be fully qualified for
     * Class.forName.
     */
    private String SearchAPI(QueryStringAPI_config.QueryTypes[] qTA, String QueryType) {

        for (int i = 0; i < qTA.length; i++) {
            if (qTA[i].APIString.equalsIgnoreCase(QueryType))
                return qTA[i].QueryStringMakerClassName;
        }

        return "";
    }

    /**
     * Checks run in order: ZaltaTec config parsed, QUERYTYPE non-empty, API config parsed, maker
     * found. Each failure prints an errinfo object and returns an empty string, as does any
     * exception caught below; on success the returned string is the same JSON printed to stdout.
     */
    private String run_Query() {
        logger.info("Query starttime: " + df.format(new Date()));

        try {
            String json_string = readjsonfile(zaltatec_jsonfilename);

            logger.info("Query Parameter: " + json_string);

            zaltatec_config tra_config = gson.fromJson(json_string, zaltatec_config.class);

            json_string = readjsonfile(querystringapi_jsonfilename);
            QueryStringAPI_config queryStringAPI_config = gson.fromJson(json_string, QueryStringAPI_config.class);

            if (tra_config == null) {
                System.out.println(make_returninfo("errinfo", "ZaltaTec Json filter failed!"));
                logger.error("ZaltaTec Config Json filter failed.");

                return "";
            }
            
            // A null QUERYTYPE throws here and is reported by the catch block.
            if(argParams.QUERYTYPE.equalsIgnoreCase("")) {
                System.out.println(make_returninfo("errinfo", "QueryType can not be empty!"));
                logger.error("QueryType be empty.");

                return "";
                
            }

            if (queryStringAPI_config == null) {
                System.out.println(make_returninfo("errinfo", "QueryStringAPI Config Json filter failed!"));
                logger.error("QueryStringAPI Config Json filter failed.");

                return "";

            }

            QueryStringAPI_config.QueryTypes[] qTA = queryStringAPI_config.get_QueryTypeAPI();
            String QueryStringMakerClassName = SearchAPI(qTA, argParams.QUERYTYPE);

            if (QueryStringMakerClassName.equalsIgnoreCase("")) {
                System.out.println(make_returninfo("errinfo", "QueryType API have not be found!"));
                logger.error("QueryType API (" + argParams.QUERYTYPE + ") have not be found!");

                return "";

            }

            // newInstance needs a public no-argument constructor; a wrong name, or a class that
            // does not implement the interface, throws into the catch block.
            qSM = (QueryStringMakerInterface) Class.forName(QueryStringMakerClassName).newInstance();
            if (qSM == null) {
                System.out.println(make_returninfo("errinfo", "QueryType API's QueryStringMaker can not be instantiate!"));
                logger.error("QueryType API (" + argParams.QUERYTYPE + ")'s QueryStringMaker can not be instantiate!");

                return "";
            }

            Map<String, GetItemsDesc> queryresult;
            if ((queryresult = getQueryResult(argParams, tra_config, qSM)) != null) {
                Map<String, StringBuilder> return_result = writejsonfile(queryresult);

                // The maker adds its column header entries next to the file paths, so the printed
                // map mixes result paths and header lists.
                qSM.adjustColumninfo(return_result, argParams);
                String result_string = gson.toJson(return_result);

                System.out.println(make_returninfo(null, result_string));

                return result_string;
            } else {

                logger.info("Query return null");
                System.out.println(make_returninfo("errinfo", "Query no result"));

                return "";
            }

        } catch (Exception e) {

            System.out.println(make_returninfo("errinfo", e.getMessage()));
            logger.error("run_Query return error: " + e.getMessage());

            logger.info("Query stoptime: " + df.format(new Date()));

            return "";
        }

    }

    public App() {
    }

    /**
     * Using the passed in param string to generate arg_params
     * @param args
     */
    public App(String[] args) {

        // Expects args[0] to be a JSON object whose keys match arg_params fields, and ignores
        // further args. On a missing argument or a parse error it returns with argParams left at
        // its all-null default, and run_Query then fails on QUERYTYPE.
        String argparam = "";

        if (args.length < 1) {
            System.out.println(make_returninfo("errinfo", "args need have params for query."));
            logger.error("args need have params for query.");
            return;
        }

        argparam = args[0];

        try {
            logger.info("argparam:" + argparam);
            argParams = gson.fromJson(argparam, arg_params.class);

            logger.info("argparams:" + argParams.toString());
        } catch (Exception e) {
            logger.error("argparam:" + argparam);

            System.out.println(make_returninfo("errinfo", e.getMessage()));

            return;
        }

        // Gson returns null for an empty argument; run_Query then reports the failure through its
        // catch block.
        if (argParams == null) {
            System.out.println(make_returninfo("errinfo", "Query need input params"));
        }
    }

    /**
     * main run
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {

        App app = new App(args);
        // run_Query reports errors on stdout rather than by throwing.
        app.run_Query();


    }

    /**
     * according the names generate the query
     * @param names: separate by "," with database names; an empty split result means all databases
     * @param tra_config
     * @return database id that need be queried
     */
    public ArrayList<Integer> make_query_dbs(String names, zaltatec_config tra_config) {

        // Maps names to config indexes by exact, case-sensitive match, e.g. "A,C" with configured
        // names A, B, C gives [0, 2]; unknown names are skipped and a repeated name is added
        // twice.
        String StringNames[] = names.split(",");
        ArrayList<Integer> resultarray = new ArrayList<Integer>();

        // "".split(",") yields one empty element, so the isEmpty test is what selects all
        // databases for an empty list.
        if (StringNames.length == 0 || names.isEmpty()) {// all
            for (int i = 0; i < tra_config.get_db_config().length; i++) {
                resultarray.add(i);
            }
        } else {
            for (int i = 0; i < StringNames.length; i++) {
                // find out the db config
                for (int j = 0; j < tra_config.get_db_config().length; j++) {
                    if (StringNames[i].compareTo(tra_config.get_name(j)) == 0) {
                        // result return the db array_id that will be query
                        resultarray.add(j);
                        break;
                    }
                }
            }
        }

        return resultarray;
    }

    /**
     * execute the query string
     * @param argParams
     * @param tra_config
     * @param qSM
     * @return results merged from all queried databases
     */
    private Map<String, GetItemsDesc>  getQueryResult(arg_params argParams, zaltatec_config tra_config,
            QueryStringMakerInterface qSM) {
        // result info and count
        Map<String, GetItemsDesc> result_all = new HashMap<String, GetItemsDesc>();
        
        // MMELIST must not be null, because split is called on it.
        ArrayList<Integer> resultarray = make_query_dbs(argParams.MMELIST, tra_config);        
        int db_count = resultarray.size();

        // create threads for query
        zaltatec_oper[] tra_oper = new zaltatec_oper[db_count];

        for (int i = 0; i < db_count; i++) {
            try {

                int db_num = resultarray.get(i);

                // If construction or start throws, this slot stays null and the wait loop skips
                // it.
                tra_oper[i] = new zaltatec_oper(tra_config.get_name(db_num), tra_config, db_num, argParams,
                        qSM);
                tra_oper[i].start();

            } catch (Exception e) {
                logger.error(e.getMessage());
                System.out.println(e.getMessage());
            }
        }

        // wait for each query thread in turn, polling once a second
        int i = 0;
        // Threads are awaited in index order, so the total wait is about the slowest thread's time
        // plus up to a second of polling, and rows of earlier databases in MMELIST come first.
        while (i < tra_oper.length) {

            try {

                if (tra_oper[i] == null) {// its thread was not started
                    i++;
                } else if (tra_oper[i].isFinished()) {
                    fill_result(result_all, tra_oper[i].getResult());
                    result_count += tra_oper[i].getRowcount();
                    i++;
                } else {
                    // While the current thread is still running, sleep and recheck it without
                    // advancing i.
                    TimeUnit.SECONDS.sleep(1);
                }
            } catch (Exception e) {
                // An interruption or an exception from the thread's accessors is only printed, and
                // the same slot is checked again.
                System.out.println(e.getMessage());
            }
        }
        logger.info("Query Result Count: " + result_count);
        return result_all;
    }

    /**
     * Merges one thread's map into result_all by key: totals add and rows are appended, e.g. an
     * existing total 3 with 3 rows plus a part with total 2 and 2 rows gives total 5 with 5 rows.
     * A null part, value or rows list throws and is logged, and that part's remaining entries are
     * skipped.
     */
    private void fill_result(Map<String, GetItemsDesc> result_all, Map<String, GetItemsDesc> result_part) {
        try {

            for (Map.Entry<String, GetItemsDesc> entry : result_part.entrySet()) {
                GetItemsDesc allgetItemsDesc = result_all.get(entry.getKey());

                if (allgetItemsDesc == null) {
                    // The first occurrence of a key starts from an empty accumulator instead of
                    // reusing the thread's own object.
                    allgetItemsDesc = new GetItemsDesc();
                    allgetItemsDesc.total = 0;
                    allgetItemsDesc.rows = new ArrayList<Object>();
                    
                }
                    allgetItemsDesc.total += entry.getValue().total;
                    allgetItemsDesc.rows.addAll(entry.getValue().rows);
                    result_all.put(entry.getKey(), allgetItemsDesc);
                }

        } catch (Exception e) {
            logger.error("App fill_result : " + e);
            logger.error("App fill_result : fill_result failed.");

        }
    }

    private boolean isInThisServer() {
        return true;
    }

}
