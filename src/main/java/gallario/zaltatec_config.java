/*
 * Configuration that Gson fills from JSON: an array of database nodes and a map from table
 * description to table name. The indexed getters read entry num of that array, so num must lie
 * between zero and the number of nodes minus one.
 */
package gallario;

import java.util.Map;

public class zaltatec_config {

    private DBConfig db_config[];
    private Map<String, String> tables_config;

    public class DBConfig{
        public String name;
        public String proxyip;
        /**
         * One node may listen on several ports, and each port is its own server; the test starts
         * one per port.
         */
        public int proxyport[];
        public String username;
        public String password;
    }

    public DBConfig[] get_db_config(){
        return db_config;
    }

    public String get_name(int num){
        return db_config[num].name;
    }

    public String get_proxyip(int num){
        return db_config[num].proxyip;
    }

    public int[] get_proxyport(int num){
        return db_config[num].proxyport;
    }

    public String get_username(int num){
        return db_config[num].username;
    }

    public String get_password(int num){
        return db_config[num].password;
    }

    // table name for a table description, "MME_TRAFFICA" or "SGSN_TRAFFICA"
    public String get_tables_config(String tabledesc){
        return tables_config.get(tabledesc);
    }

}
