/*
 * Builds the detail SQL for one table. It selects the caller-given column list, tagged with
 * threadName as an MME column, and filters by optional IMSI and MSISDN, a report_time range and an
 * optional hex cause list. make_querystring gets the cause filter from generatewherestr and joins
 * the conditions with and; with queryCount it selects count(*) instead of the columns.
 * adjustColumninfo publishes the same column lists as headers.
 */
package gallario;

import java.util.Map;

import org.apache.log4j.Logger;

public class QueryStringDetailMaker implements QueryStringMakerInterface {

	private Logger logger = Logger.getLogger("QueryStringDetailMaker");

	public QueryStringDetailMaker() {

	}

	/**
	 * Turns the table's cause list into a condition, e.g. LTECAUSEPROC "0x1A,0xFF" gives
	 * CAUSE_PROC in (26 , 255) for MME_TRAFFICA; "all" in any case, or another table name, gives
	 * an empty string. Both lists are parsed whatever the table, so a bad GSM list also fails an
	 * MME query.
	 */
	private String generatewherestr(String threadName, arg_params argParams, String tabledesc) {
		StringBuilder sb = new StringBuilder();
		String MMECauseString = "";
		String GSMCauseString = "";

		try {

			String[] MMECauses = argParams.LTECAUSEPROC.split(",");
			String[] GSMCauses = argParams.GSMCAUSEPROC.split(",");

			if (argParams.LTECAUSEPROC.equalsIgnoreCase("all"))
				;
			else {
				MMECauses = argParams.LTECAUSEPROC.split(",");
				StringBuilder MMECauseNew = new StringBuilder();

				// causes are given as hex ("0x..") and converted to decimal
				for (int i = 0; i < MMECauses.length; i++) {
					// substring(2) drops the first two characters, the 0x prefix. An entry that is
					// shorter or not hex throws, and any exception, including one from a null
					// list, is rethrown below as IllegalArgumentException.
					MMECauses[i] = String.valueOf(Integer.parseInt(MMECauses[i].substring(2), 16));

					if (i == 0)
						MMECauseNew.append(MMECauses[i]);
					else
						MMECauseNew.append(" , " + MMECauses[i]);
				}

				MMECauseString = " in (" + MMECauseNew + ") ";

			}

			if (argParams.GSMCAUSEPROC.equalsIgnoreCase("all"))
				;
			else {
				GSMCauses = argParams.GSMCAUSEPROC.split(",");
				StringBuilder GSMCauseNew = new StringBuilder();

				for (int i = 0; i < GSMCauses.length; i++) {
					GSMCauses[i] = String.valueOf(Integer.parseInt(GSMCauses[i].substring(2), 16));

					if (i == 0)
						GSMCauseNew.append(GSMCauses[i]);
					else
						GSMCauseNew.append(" , " + GSMCauses[i]);
				}

				GSMCauseString = " in (" + GSMCauseNew + ") ";

			}

			if (tabledesc.equals("MME_TRAFFICA")) {
				if (MMECauseString.length() != 0)// add cause limit
					sb = sb.append(" CAUSE_PROC " + MMECauseString + " ");

			} else if (tabledesc.equals("SGSN_TRAFFICA")) {
				if (GSMCauseString.length() != 0)// add cause limit
					sb = sb.append(" CAUSE_CAUSE " + GSMCauseString + " ");
			}

			return sb.toString();

		}

		catch (Exception e) {
			logger.warn(threadName + " : " + e.getMessage());

			throw new IllegalArgumentException("cause is not hex: " + e.getMessage());
		}

	}

	@Override
	public String make_querystring(String threadName, zaltatec_config tra_config,
			arg_params argParams, String tabledesc, boolean queryCount
			) {
		// The table name is looked up in the config by tabledesc.
		String tablename = tra_config.get_tables_config(tabledesc);

		StringBuilder sQuery = new StringBuilder("select ");
		if (queryCount == false) {
			// threadName is placed as a string literal, so every row carries it in an MME column
			// that matches the headers from adjustColumninfo.
			sQuery = sQuery.append("'" + threadName + "' AS MME, ");
			// MME_TRAFFICA or SGSN_TRAFFICA is inserted verbatim as the select list; any other
			// tabledesc leaves the list empty.
			if (tabledesc.equals("MME_TRAFFICA"))
				sQuery = sQuery.append(argParams.MME_TRAFFICA);
			else if (tabledesc.equals("SGSN_TRAFFICA"))
				sQuery = sQuery.append(argParams.SGSN_TRAFFICA);

		} else
			sQuery.append(" count(*) ");

		String fromtable = "from " + tablename + "  ";
		StringBuilder wherestring = new StringBuilder("where ");
		// Placeholders appear in the order imsi, msisdn, upper time bound, lower time bound, the
		// first two only when present, and parameters must be bound in that order; IMSI and MSISDN
		// must be non-null, and an empty value means no filter.
		StringBuilder imsistring = new StringBuilder("");
		StringBuilder msisdnstring = new StringBuilder("");
		StringBuilder timestring = new StringBuilder("");

		// if not null string
		if (!argParams.IMSI.isEmpty())
			imsistring.append(" imsi = ? ");

		// if not null string
		if (!argParams.MSISDN.isEmpty())
			msisdnstring.append(" msisdn = ? ");

		timestring.append(" report_time <= ? ");
		timestring.append(" and report_time >= ? ");

		String whereparamstring = generatewherestr(threadName, argParams, tabledesc);
		logger.info(threadName + " : Get query whereparamstring = " + whereparamstring);

		// Tracks whether a condition is already present, so later ones are joined with and; the
		// time range is always added, so the where clause always has at least that condition.
		boolean first_where_str = true;

		if (imsistring.length() != 0) {
			wherestring.append(imsistring);
			first_where_str = false;
		}

		// handle null
		if (msisdnstring.length() != 0) {
			if (first_where_str) {
				wherestring.append(msisdnstring);
				first_where_str = false;
			} else
				wherestring.append(" and " + msisdnstring);
		}

		// time
		if (timestring.length() != 0) {
			if (first_where_str) {
				wherestring.append(timestring);
				first_where_str = false;
			} else
				wherestring.append(" and " + timestring);
		}

		if (whereparamstring.length() != 0) {
			if (first_where_str) {
				wherestring.append(whereparamstring);
				first_where_str = false;
			} else
				wherestring.append(" \nand " + whereparamstring);
		}

		if (first_where_str == false)
			sQuery.append("\n" + fromtable + "\n" + wherestring);
		else
			sQuery.append("\n" + fromtable + " " );

		return sQuery.toString();
	}

	@Override
	public void adjustColumninfo(Map<String, StringBuilder> result, arg_params argParams){
		// Headers start with MME to match the literal column from make_querystring, then repeat
		// the caller's select list.
		result.put("MME_TRAFFICA_COLUMNINFO", new StringBuilder("MME,"+ argParams.MME_TRAFFICA));
		result.put("SGSN_TRAFFICA_COLUMNINFO", new StringBuilder("MME,"+ argParams.SGSN_TRAFFICA));	
	}	

}
