/*
 * Contract that App instantiates by reflection: make_querystring builds one SQL string per thread
 * and table, and adjustColumninfo adds column headers to the output map.
 */
package gallario;

import java.util.Map;

public interface QueryStringMakerInterface {

    String make_querystring(String threadName, zaltatec_config tra_config, arg_params argParams, String tabledesc,
            boolean queryCount);

    void adjustColumninfo(Map<String, StringBuilder> result, arg_params argParams);

}
