/*
 * Runs a query against a Traffica database on its own thread through the Solid JDBC driver and
 * gathers the rows for each requested table. start launches run, which calls getdb_queryresult;
 * that tries each proxy port of the configured entry, and getsubdb_queryresult reconnects for the
 * port, checks each table's time span in controlinfo against the requested range, runs a count
 * query and, when the count is from 1 to MAX_COUNT, the row query. fill_result merges the rows
 * from all ports per table name into the map that getResult returns. Callers poll isFinished
 * before reading getResult and getRowcount.
 */
package gallario;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * @describe Query from Traffica DB by JDBC
 **/

public class zaltatec_oper implements Runnable{

	private Logger logger = Logger.getLogger("dboperLog");
	/**
	 * A table whose count is above this limit is only logged and adds no rows to the result.
	 */
	private static int MAX_COUNT = 30000;
	private ResultSetMetaData meta;
	private Statement stmt;
	private ResultSet result;
	private Thread t;
	private String threadName;
	private zaltatec_config tra_config;
	private int db_num;
	private arg_params argParams;
	private String start_time;
	private String stop_time;
	/**
	 * Set at the end of run whether or not the query threw, so a caller waiting on it always sees
	 * it turn true once run ends.
	 */
	private boolean finished = false;
	/**
	 * Summed over every table and every port that returned rows, so it can exceed the total of any
	 * single table.
	 */
	private int row_count = 0;
	/**
	 * Null until run ends, and null afterwards when NETTYPE names no table or the query threw.
	 */
	private Map<String,GetItemsDesc> query_result = null;
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private QueryStringMakerInterface qSM;
	public boolean isFinished(){return finished;}
	public Map<String,GetItemsDesc> getResult(){return query_result;}
	public int getRowcount(){return row_count;}
	@Override
	public void run() {
		logger.info("Running " +  threadName );
		try{
		    //提交查询
			query_result = getdb_queryresult(tra_config,db_num,argParams);
		}
		catch(Exception e){
			logger.error("Thread " +  threadName + " Exceptioned." );
		}
		logger.info("Thread " + threadName + " exiting.");
		
		stop_time = df.format(new Date());
		logger.info( "Thread " +  threadName + " start time :" + start_time );
		logger.info( "Thread " +  threadName + " stop time :" + stop_time );
		logger.info( "Thread " +  threadName + " result row count: " + row_count );
		finished = true;

	}
	/**
	 * The thread is created only while t is null, so a second call logs and resets start_time but
	 * starts no second query.
	 */
	public void start (){
		logger.info( "Starting " +  threadName );
		if (t == null)
		{

			t = new Thread (this, threadName);
			t.start();

		}
		start_time = df.format(new Date());
	}
	public zaltatec_oper(){
		
	}
	/**
	 * Stores everything run needs; the empty constructor leaves these fields null.
	 */
	public zaltatec_oper(String threadname, zaltatec_config tra_Config,int db_Num,arg_params argparams,QueryStringMakerInterface RqSM) {
		threadName = threadname;
		logger.info("Creating " + threadName );
		tra_config = tra_Config;
		db_num = db_Num;
		argParams = argparams;
		qSM = RqSM;

	}

	/**
	 * @describe connect to db
	 * @param db_config
	 * @param num
	 * @param port
	 **/
	
	private Connection conn = null;
	public boolean connect_db(zaltatec_config db_config,int num,int port) throws Exception
	{
		// A failure to load the driver class is thrown to the caller, while a connection failure
		// below is logged and reported as false.
		Class.forName("solid.jdbc.SolidDriver").newInstance();
		String connect_string ="jdbc:solid://"+db_config.get_proxyip(num)+":"+String.valueOf(port)+"/"+db_config.get_username(num)+"/"+db_config.get_password(num);
		try
		{
			conn = DriverManager.getConnection(connect_string);
			
		}
		catch(Exception e)
		{
			logger.error(threadName+" : "+ e.getMessage());
			logger.error(threadName+" : SolidDriver failed to connected.");
			return false;
		}
		return true;
	}
	
	/**
	 * @describe disconnect to db
	 **/
	public boolean disconnect_db() throws Exception
	{
		if(conn != null)
			conn.close();
		return true;
	}

	/**
	 * @describe checks whether the db time span overlaps the requested time range
	 **/
	public boolean isInDuration(String[] time_span,arg_params argParams)
	{
		// Both ranges are joined as date, space, time and compared as strings, which orders them
		// by time only when both sides use the same zero-padded layout.
		String start_datetime = argParams.STARTDATE+' '+argParams.STARTTIME;
		String stop_datetime  = argParams.STOPDATE +' '+argParams.STOPTIME;
		logger.info(threadName+" : startdatetime: "+start_datetime+" stopdatetime: "+stop_datetime+";");
		String db_start_datetime = time_span[0]+' '+time_span[1];
		String db_stop_datetime = time_span[2]+' '+time_span[3];
		logger.info(threadName+" : db_startdatetime: "+db_start_datetime+" db_stopdatetime: "+db_stop_datetime+";");
		
		// The ranges overlap when the table's stop is not before the requested start and its start
		// is not after the requested stop; a table whose data ends before the requested start
		// fails the first test and is skipped.
		if(db_stop_datetime.compareTo(start_datetime)>=0 && db_start_datetime.compareTo(stop_datetime)<=0)
			return true;
		else
			return false;

	}
	

	/**
	 * @describe run a query string of qSM, binding its parameters in the order that the makers write them:
	 * IMSI and MSISDN when given, then the stop and the start of the time range
	 **/
	private ResultSet executeQuery(String sQuery,arg_params argParams) throws Exception
	{
		PreparedStatement pstmt = conn.prepareStatement(sQuery);
		// Placeholders are numbered from 1 in the order written; with IMSI given and MSISDN empty,
		// IMSI binds to 1, stop to 2 and start to 3.
		int n = 0;
		if(!argParams.IMSI.isEmpty())
			pstmt.setString(++n,argParams.IMSI);
		if(!argParams.MSISDN.isEmpty())
			pstmt.setString(++n,argParams.MSISDN);
		pstmt.setString(++n,argParams.STOPDATE+' '+argParams.STOPTIME);
		pstmt.setString(++n,argParams.STARTDATE+' '+argParams.STARTTIME);
		return pstmt.executeQuery();
	}

	/**
	 * @describe get query result from specify traffica,table list, time range
	 **/
	public Map<String,GetItemsDesc> getsubdb_queryresult(zaltatec_config tra_config,int db_num,int port,String[] table_names,arg_params argParams) throws Exception
	{
		Map<String,GetItemsDesc> resultarrayMap= new HashMap<String,GetItemsDesc>();

		try
		{
			logger.info(threadName+" : Get query result Port: "+String.valueOf(port));
			// conn is reused from port to port, so any earlier connection is closed before this
			// port's one is opened.
			if(conn != null)
				disconnect_db();
			boolean re = connect_db(tra_config,db_num,port);
			if(!re)
				return null;
			
			String table_name = "";
			String sQuery = "";
			String sQuery_Count = "";
			String[] time_span = new String[4];
			String sQuery_datetime = null;
			stmt = conn.createStatement();
			
			for(int i=0;i<table_names.length;i++)
			{
				// Entries of table_names are keys mapped through tra_config to real table names;
				// the real name is used in SQL, the key in the returned map.
				table_name = tra_config.get_tables_config(table_names[i]);
				sQuery_Count = qSM.make_querystring(threadName,tra_config,argParams,table_names[i],true);
				sQuery = qSM.make_querystring(threadName,tra_config,argParams,table_names[i],false);
								
				//query for time span
				sQuery_datetime = "select * from traffica.controlinfo where TABLE_NAME = '"+table_name+"' ";
				result = stmt.executeQuery(sQuery_datetime);
				meta = result.getMetaData();
				int cols = meta.getColumnCount();
				// controlinfo must give a row with exactly five columns; the first four are read
				// as start date, start time, stop date and stop time.
				if(!result.first() || cols != 5)
				{
					logger.error(threadName+" : Get time info failed.");
					continue;
				}
				time_span[0] = result.getString(1);
				time_span[1] = result.getString(2);
				time_span[2] = result.getString(3);
				time_span[3] = result.getString(4);
				
				if(!isInDuration(time_span,argParams))
					continue;
				
				//query for count
				logger.info(threadName+" : query string for count: "+sQuery_Count);
				result = executeQuery(sQuery_Count,argParams);
				meta = result.getMetaData();
				cols = meta.getColumnCount();

				// The count query must give one column; its first row holds the number of matching
				// rows.
				if(result.first() && cols==1)
				{
					// A count of 0 or of 40000 is only logged, while 120 leads to the row query.
					int queryCount = result.getInt(1);
					//query count>max rows
					if(queryCount > MAX_COUNT)
					{
						logger.info(threadName+" Port : "+ port + " Get result count: "+String.valueOf(queryCount));
					}
					//query count==0
					else if(queryCount==0)
					{
						logger.info(threadName+" Port : "+ port + " Get result count: 0");
					}
					//perform query
					else
					{
						logger.info(threadName+" : query string: "+sQuery);
						result = executeQuery(sQuery,argParams);
						meta = result.getMetaData();
	                    cols = meta.getColumnCount();
	                    
						logger.info(threadName+" Port: "+port+" starttime: "+df.format(new Date()));
						int row = 0;
						
						ArrayList<Object> resultObjects = new ArrayList<Object>(); 
							
						while(result.next())
						{
							row++;
							Map<String,Object> mapQueryItems  = generateMapSelect(meta,result);
							
							// Each row becomes a dynamic object named ResultItems plus the real
							// table name, holding the column map.
							resultObjects.add(DynamicResultObject.addField("ResultItems"+table_name, mapQueryItems));
						}
			
						row_count = row_count + row;
						GetItemsDesc getItemsDesc = new GetItemsDesc();
						getItemsDesc.total = row;
						getItemsDesc.rows = resultObjects;
						logger.info(threadName+" "+table_names[i]+" Port: "+String.valueOf(port)+" row count: "+String.valueOf(row_count));
						logger.info(threadName+" "+table_names[i]+" Port: "+String.valueOf(port)+" stoptime: "+df.format(new Date()));
						// Keyed by the requested table key, which fill_result uses to merge ports.
						resultarrayMap.put(table_names[i], getItemsDesc);
					}
				}
				else
				{
					logger.info(threadName+" Port : "+ port + " get query result count failed! ");
				}
			}
			
			// Statement and connection are closed here only when the loop completes without an
			// exception.
			stmt.close();
			conn.close();
			conn=null;
		}
		catch(Exception e)
		{
			logger.error(threadName+" : exception info = "+e.getMessage());
			// Any exception discards all tables already read for this port, and the caller skips a
			// null result.
			resultarrayMap = null;
		}
		return resultarrayMap;
	}
	
	/**
	 * Builds one map per row keyed by column label; SQL NULL becomes an empty string, and a
	 * repeated label keeps the last column's value.
	 */
	private Map<String,Object> generateMapSelect(ResultSetMetaData meta,ResultSet result) throws Exception{
		Map<String,Object> fields = new HashMap<String,Object>();
		for(int i=1;i<meta.getColumnCount()+1;i++){
			fields.put(meta.getColumnLabel(i), result.getString(i)==null?"":result.getString(i));
		}
		return fields;
	}


	public Map<String,GetItemsDesc> getdb_queryresult(zaltatec_config tra_config,int db_num,arg_params argParams)

	{
		Map<String,GetItemsDesc> result_all = new HashMap<String,GetItemsDesc>();
		Map<String,GetItemsDesc> result_part = new HashMap<String,GetItemsDesc>();
		String table_desc = argParams.NETTYPE;
		// NETTYPE is a comma-separated list of table keys, each passed to every port.
		String[] table_descs = table_desc.split(",");
		if(table_desc.isEmpty() || table_desc == null || table_descs.length < 1)
		{
			logger.error( threadName+" : Query table name not found" );
			return null;
		}
		logger.info( threadName+" : begin try traffica: " + tra_config.get_name(db_num) );
		// Each port is queried in turn; a failure on one port is logged and the loop goes on to
		// the next.
		int[] portlist = tra_config.get_proxyport(db_num);

		for(int i=0;i<portlist.length;i++)
		{
		    try
		    {
    			result_part = getsubdb_queryresult(tra_config,db_num,portlist[i],table_descs,argParams);
    			if(result_part != null)
    			{	
    				fill_result(table_descs,result_all,result_part);
    			}
		    }
		    catch (Exception e)
		    {
		        logger.error( threadName + " : getsubdb_queryresult Exception " +e.getMessage() );
	            logger.error( threadName + " : getsubdb_queryresult failed." );
		    }
	            
		}
		// Empty rather than null when no port yielded rows.
		return result_all ;
	}
	/**
	 * Adds each table's part into result_all, summing totals and appending rows; tables absent
	 * from the part are left unchanged.
	 */
	private void fill_result(String[] table_descs,Map<String,GetItemsDesc> result_all,Map<String,GetItemsDesc> result_part)
	{
		try
		{
			for(int i=0;i<table_descs.length;i++)
			{
				GetItemsDesc allgetItemsDesc = result_all.containsKey(table_descs[i]) ? result_all.get(table_descs[i]) : new GetItemsDesc();
				if(result_part!=null && result_part.get(table_descs[i])!=null)
				{
					GetItemsDesc getItemsDesc = result_part.get(table_descs[i]);
					// Five rows from one port and three from the next give a total of 8.
					allgetItemsDesc.total += getItemsDesc.total;
					// The first part's list is cloned so that addAll for later ports grows a list
					// owned by result_all, not the part's own list.
					if(allgetItemsDesc.rows==null)
						allgetItemsDesc.rows = (ArrayList<Object>)getItemsDesc.rows.clone();
					else
						allgetItemsDesc.rows.addAll(getItemsDesc.rows);
					result_all.put(table_descs[i], allgetItemsDesc);
				}
			}

		}
		catch(Exception e)
		{
			logger.error(threadName+" : "+e);
			logger.error(threadName+" : fill_result failed.");
		}
		

	}

}
