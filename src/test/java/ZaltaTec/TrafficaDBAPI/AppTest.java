/*
 * Drives App.main end to end with JSON request strings and checks what it prints and the result
 * files it writes. Before any test, startNodes reads config/zaltatec.json the same way App does.
 * For every configured port it starts an H2 TCP server and loads stubs/traffica.sql into it.
 * stopNodes shuts all of these servers down. run captures the printed reply. resultFile follows
 * the path that the reply gives for a table, and rowsOf counts that file's rows per MME.
 */
package ZaltaTec.TrafficaDBAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import gallario.zaltatec_config;

/**
 * Runs App as a user would, against H2 servers standing in for the solidDB nodes of config/zaltatec.json.
 */
public class AppTest {

    /**
     * Every started server is collected here so that stopNodes can stop each of them after the
     * last test.
     */
    private static List<Server> servers = new ArrayList<Server>();
    private static Gson gson = new Gson();

    /**
     * The shared tail of each request: no IMSI or MSISDN filter, all causes, and a window on one
     * day from midnight to 20:00. The tests change a single key with String.replace.
     */
    private static final String WINDOW = "\"IMSI\":\"\",\"MSISDN\":\"\",\"LTECAUSEPROC\":\"all\",\"GSMCAUSEPROC\":\"all\","
            + "\"STARTDATE\":\"2026-12-01\",\"STARTTIME\":\"00:00:00\",\"STOPDATE\":\"2026-12-01\",\"STOPTIME\":\"20:00:00\"";

    @BeforeClass
    public static void startNodes() throws Exception {
        zaltatec_config config = gson.fromJson(new App().readjsonfile("config/zaltatec.json"), zaltatec_config.class);
        for (int db = 0; db < config.get_db_config().length; db++) {
            for (int port : config.get_proxyport(db)) {
                // Each port gets its own base directory, so two ports of one node hold separate
                // copies of the same rows. That is why MME01, with two ports, returns every group
                // twice. -ifNotExists lets this first connection create the database.
                servers.add(Server.createTcpServer("-tcpPort", String.valueOf(port), "-baseDir",
                        "target/solid/" + port, "-ifNotExists").start());
                // The script is run once per port, into the database ./traffica that App's driver
                // opens at that host and port.
                RunScript.execute("jdbc:h2:tcp://" + config.get_proxyip(db) + ":" + port + "/./traffica",
                        config.get_username(db), config.get_password(db), "stubs/traffica.sql", StandardCharsets.UTF_8,
                        false);
            }
        }
    }

    @AfterClass
    public static void stopNodes() {
        for (Server server : servers)
            server.stop();
    }

    /**
     * App.main prints its reply, so System.out is swapped for a buffer. The finally block restores
     * it even when main throws, and trim drops the trailing newline.
     */
    private static String run(String argument) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            App.main(new String[] { argument });
        } finally {
            System.setOut(out);
        }
        return printed.toString("UTF-8").trim();
    }

    /**
     * The reply maps a table name to the path of a file App wrote. That file parses to an object
     * holding rows and total.
     */
    private static JsonObject resultFile(Map<?, ?> reply, String table) throws Exception {
        return gson.fromJson(new App().readjsonfile((String) reply.get(table)), JsonObject.class);
    }

    /**
     * Every row must carry an MME field, since get("MME") is read without a null check.
     */
    private static int rowsOf(JsonArray rows, String mme) {
        int count = 0;
        for (JsonElement row : rows)
            if (row.getAsJsonObject().get("MME").getAsString().equals(mme))
                count++;
        return count;
    }

    @Test
    public void summaryCountsEachDatabaseByCause() throws Exception {
        // an empty MMELIST selects all databases
        Map<?, ?> reply = gson.fromJson(run("{\"QUERYTYPE\":\"summary\",\"MMELIST\":\"\","
                + "\"NETTYPE\":\"MME_TRAFFICA,SGSN_TRAFFICA\"," + WINDOW + "}"), Map.class);

        // The MME column comes first, ahead of the summary columns.
        assertEquals("MME,CAUSE_PROC,INTERNAL_CAUSE,EMM_CAUSE,COUNT", reply.get("MME_TRAFFICA_COLUMNINFO"));
        JsonObject mme = resultFile(reply, "MME_TRAFFICA");
        JsonArray rows = mme.getAsJsonArray("rows");
        // the row at 22:00 is outside the window: cause_proc 18 counts once; the two of cause_proc 1 differ only
        // in esm_cause, which the summary does not show
        JsonObject first = rows.get(0).getAsJsonObject();
        assertEquals("1", first.get("CAUSE_PROC").getAsString());
        assertEquals("2", first.get("COUNT").getAsString());
        // MME01 has two nodes, each holding the same rows: each group once per node
        assertEquals(6, rowsOf(rows, "MME01"));
        assertEquals(3, rowsOf(rows, "MME02"));
        assertEquals(9, mme.get("total").getAsInt());
        JsonObject sgsn = resultFile(reply, "SGSN_TRAFFICA");
        assertEquals(6, sgsn.getAsJsonArray("rows").size());
        assertEquals(6, sgsn.get("total").getAsInt());

        // 2026-12-02 is outside the SGSN table's time span but not the MME table's, whose one group holds more
        // CDRs than a query may return rows
        reply = gson.fromJson(run("{\"QUERYTYPE\":\"summary\",\"MMELIST\":\"MME02\",\"NETTYPE\":\"SGSN_TRAFFICA,MME_TRAFFICA\","
                + WINDOW.replace("2026-12-01", "2026-12-02") + "}"), Map.class);
        rows = resultFile(reply, "MME_TRAFFICA").getAsJsonArray("rows");
        assertEquals(1, rows.size());
        assertEquals("30001", rows.get(0).getAsJsonObject().get("COUNT").getAsString());
    }

    @Test
    public void detailFiltersByImsiAndHexCause() throws Exception {
        Map<?, ?> reply = gson.fromJson(run("{\"QUERYTYPE\":\"detail\",\"MMELIST\":\"MME02\","
                + "\"NETTYPE\":\"MME_TRAFFICA,SGSN_TRAFFICA\",\"MME_TRAFFICA\":\"IMSI,REPORT_TIME,CAUSE_PROC\","
                + "\"SGSN_TRAFFICA\":\"IMSI,CAUSE_CAUSE\"," + WINDOW.replace("\"IMSI\":\"\"", "\"IMSI\":\"460001234567891\"")
                        .replace("\"LTECAUSEPROC\":\"all\"", "\"LTECAUSEPROC\":\"0x2,0x12\"")
                        .replace("\"GSMCAUSEPROC\":\"all\"", "\"GSMCAUSEPROC\":\"0x7\"") + "}"), Map.class);

        // The requested columns follow MME in the order they were given.
        assertEquals("MME,IMSI,REPORT_TIME,CAUSE_PROC", reply.get("MME_TRAFFICA_COLUMNINFO"));
        // The causes are read as hex, so 0x12 is 18 and matches the one row with CAUSE_PROC 18.
        // Likewise 0x7 yields the two SGSN rows with CAUSE_CAUSE 7.
        assertEquals(gson.fromJson("[{\"MME\":\"MME02\",\"IMSI\":\"460001234567891\","
                + "\"REPORT_TIME\":\"2026-12-01 13:00:00\",\"CAUSE_PROC\":\"18\"}]", JsonArray.class),
                resultFile(reply, "MME_TRAFFICA").get("rows"));
        assertEquals(gson.fromJson("[{\"MME\":\"MME02\",\"IMSI\":\"460001234567891\",\"CAUSE_CAUSE\":\"7\"},"
                + "{\"MME\":\"MME02\",\"IMSI\":\"460001234567891\",\"CAUSE_CAUSE\":\"7\"}]", JsonArray.class),
                resultFile(reply, "SGSN_TRAFFICA").get("rows"));

        // a cause that is not hex restricts to nothing rather than to all causes
        reply = gson.fromJson(run("{\"QUERYTYPE\":\"detail\",\"MMELIST\":\"MME02\",\"NETTYPE\":\"MME_TRAFFICA\","
                + "\"MME_TRAFFICA\":\"IMSI\"," + WINDOW.replace("\"LTECAUSEPROC\":\"all\"", "\"LTECAUSEPROC\":\"18\"") + "}"),
                Map.class);
        // The reply holds no path for the table at all, rather than a file with empty rows.
        assertNull(reply.get("MME_TRAFFICA"));
    }

    @Test
    public void emptyOrUnknownQueryTypeRepliesErrinfo() throws Exception {
        // Files in result are counted beforehand so the check at the end can prove that neither
        // error wrote a result file.
        int files = new File("result").list().length;

        // The reply text is compared exactly, including the spaces inside the braces, as App
        // prints it.
        assertEquals("{ \"errinfo\": \"QueryType can not be empty!\" }", run("{\"QUERYTYPE\":\"\"}"));
        assertEquals("{ \"errinfo\": \"QueryType API have not be found!\" }",
                run("{\"QUERYTYPE\":\"total\",\"MMELIST\":\"MME01\",\"NETTYPE\":\"MME_TRAFFICA\"," + WINDOW + "}"));
        assertTrue(new File("result").list().length == files);
    }
}
