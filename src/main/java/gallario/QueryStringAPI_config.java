/*
 * Gson target for config/QueryTypeAPI.json, mapping each APIString query type to the maker class
 * that App loads by name.
 */
package gallario;

public class QueryStringAPI_config {
    
    private QueryTypes QueryTypeAPI[];
    
    public class QueryTypes{
        public String APIString;
        public String QueryStringMakerClassName;
    }
    
    public QueryTypes[] get_QueryTypeAPI(){        
        return QueryTypeAPI;
     }
 

}
