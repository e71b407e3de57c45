/*
 * Reads table, column and primary-key metadata over JDBC for one configured connection and keeps
 * it in the static schemaInfo. From it, make writes an XML file of named DAO statements: a keyed
 * select, an insert and an update for each table, each with an ordered, typed parameter list.
 * genMSSQL and genPostgreSQL then turn that same schemaInfo into CREATE TABLE scripts. Only make
 * assigns schemaInfo, so it must run first in the same JVM, as main does. Output files go next to
 * service_jdbc.xml on the classpath unless a target path is given.
 */
package drarefen.db;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import drarefen.util.XMLUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DaoGenerator
{
	/**
	 * State shared between make and the script generators; each make run replaces it, so a
	 * generator sees only the tables of the latest run, and it is null before any run.
	 */
	public static SchemaInfo schemaInfo;
	
	/**
	 * Builds one SQL Server CREATE TABLE batch per table in schemaInfo and writes them all to a
	 * single script; an unmapped column type aborts the method before anything is written.
	 */
	public static void genMSSQL(String config_id) throws Exception
	{
		// The script lands in the directory holding service_jdbc.xml, so config_id "ha" gives
		// mssql_ha.sql there; this needs the resource to resolve to a file on disk.
		String filePath = FileUtils.toFile(ClassLoader.getSystemResource("service_jdbc.xml")).getParentFile().getAbsolutePath() +File.separator +"mssql_"+config_id+".sql";
		StringBuffer sb = new StringBuffer();
		
		Object[] tbnames = schemaInfo.getTables().keySet().toArray();
		
		for(int i=0; i<tbnames.length; i++)
		{
			TableInfo info = schemaInfo.getTables().get(tbnames[i]);
			
			sb.append("CREATE TABLE [dbo].["+info.getName() +"] (").append("\r\n");

			for(int j=0; j<info.getColumnsList().size(); j++)
			{
				// Column type strings are compared ignoring case, so "INT", "int" and "Long" all
				// map to SQL Server int.
				if(StringUtils.equalsIgnoreCase("int", info.getColumnsList().get(j).getType())
					|| StringUtils.equalsIgnoreCase("long", info.getColumnsList().get(j).getType()))
				{
					sb.append("\t").append("[").append(info.getColumnsList().get(j).getName())
					  .append("] int ").append(!info.getColumnsList().get(j).isCanNull() ? "NOT NULL": "NULL");
				}
				else if(StringUtils.equalsIgnoreCase("string", info.getColumnsList().get(j).getType())
						  	|| StringUtils.equalsIgnoreCase("json", info.getColumnsList().get(j).getType()))
				{	
					// string and json columns become nvarchar of the recorded size, with a fixed
					// collation on every text column.
					sb.append("\t").append("[").append(info.getColumnsList().get(j).getName())
				  	  .append("] nvarchar(").append(info.getColumnsList().get(j).getSize())
				  	  .append(") COLLATE Chinese_Taiwan_Stroke_CI_AS ").append(!info.getColumnsList().get(j).isCanNull() ? "NOT NULL": "NULL");					
				}
				else if(StringUtils.equalsIgnoreCase("clob", info.getColumnsList().get(j).getType()))
				{
					// clob maps to ntext with the same collation as the nvarchar columns.
					sb.append("\t").append("[").append(info.getColumnsList().get(j).getName())
				  	  .append("] ntext COLLATE Chinese_Taiwan_Stroke_CI_AS ").append(!info.getColumnsList().get(j).isCanNull() ? "NOT NULL": "NULL");					
				}
				else if(StringUtils.equalsIgnoreCase("date", info.getColumnsList().get(j).getType()))
				{
					sb.append("\t").append("[").append(info.getColumnsList().get(j).getName())
					  .append("] datetime ").append(!info.getColumnsList().get(j).isCanNull() ? "NOT NULL": "NULL");
				}
				else if(StringUtils.equalsIgnoreCase("double", info.getColumnsList().get(j).getType()))
				{
					// double becomes numeric(precision,scale) using the precision and scale read
					// from result-set metadata in make.
					sb.append("\t").append("[")
					  .append(info.getColumnsList().get(j).getName()).append("] numeric(")
					  .append(info.getColumnsList().get(j).getPrecision()).append(",").append(info.getColumnsList().get(j).getScale()).append(")").
					  append(!info.getColumnsList().get(j).isCanNull() ? "NOT NULL": "NULL");
				}
				else
				{
					// Any other type ends the whole method; the file is written only after the
					// loop, so no partial script is produced.
					throw new Exception();
				}
				
				//pk
				if(info.getPks().size()>0)
				{
					// With keys, every column line needs a trailing comma because the CONSTRAINT
					// line follows. Without keys, only the last column drops it; three columns
					// give commas after the first two.
					sb.append(",");
				}
				else
				{
					if(j!= info.getColumnsList().size()-1)
						sb.append(",");
				}

				sb.append("\r\n");
			}
			
			//建立pk
			if(info.getPks().size()>0)
			{
				// The constraint is named PK_ followed by the table name and a fixed suffix, and
				// it lists the key columns in bracketed, comma-separated form.
				sb.append("\t").append("CONSTRAINT [PK_").append(info.getName()).append("_01234567] PRIMARY KEY (");
				
				Object[] pkObj = info.getPks().keySet().toArray();
				
				for(int j=0; j<pkObj.length; j++)
				{
					String pk = (String)pkObj[j];
					// Map values are the ColumnInfo objects that make stored once the key column
					// was found among the result-set columns.
					ColumnInfo column = info.getPks().get(pk);
					
					if(j==0)
						sb.append("[").append(column.getName()).append("]");
					else
						sb.append(",[").append(column.getName()).append("]");
				}
				
				sb.append(")");
			}
			
			
			// Closes the column list, puts the table on the PRIMARY filegroup and ends the batch
			// with GO, so each table is its own batch.
			sb.append(")").append("\r\n");
			sb.append("ON [PRIMARY]").append("\r\n");
			sb.append("GO").append("\r\n");
		}
		
		// The whole script is written once, as UTF-8, replacing any earlier file at that path.
		FileUtils.writeStringToFile(new File(filePath), sb.toString(), "UTF-8");
		
	}
	
	/**
	 * Same walk as genMSSQL, but emits PostgreSQL syntax: quoted table names, unquoted column
	 * names, statements ended by semicolons and no batch separators.
	 */
	public static void genPostgreSQL(String config_id) throws Exception
	{
		// Output goes to postgresql_<config_id>.sql beside service_jdbc.xml.
		String filePath = FileUtils.toFile(ClassLoader.getSystemResource("service_jdbc.xml")).getParentFile().getAbsolutePath() +File.separator +"postgresql_"+config_id+".sql";
		StringBuffer sb = new StringBuffer();
		
		Object[] tbnames = schemaInfo.getTables().keySet().toArray();
		
		for(int i=0; i<tbnames.length; i++)
		{
			TableInfo info = schemaInfo.getTables().get(tbnames[i]);
			
			sb.append("CREATE TABLE \""+info.getName() +"\" (").append("\r\n");

			for(int j=0; j<info.getColumnsList().size(); j++)
			{				
				// int4 is accepted here as well as int and long, and all three become integer.
				if(StringUtils.equalsIgnoreCase("int4", info.getColumnsList().get(j).getType())
						|| StringUtils.equalsIgnoreCase("int", info.getColumnsList().get(j).getType())
						|| StringUtils.equalsIgnoreCase("long", info.getColumnsList().get(j).getType()))
				{
					sb.append("\t").append(info.getColumnsList().get(j).getName())
					  .append(" integer ").append(!info.getColumnsList().get(j).isCanNull() ? "NOT NULL": "NULL");
				}
				else if(StringUtils.equalsIgnoreCase("string", info.getColumnsList().get(j).getType()))
				{
					//name character varying(25)
					sb.append("\t").append(info.getColumnsList().get(j).getName())
				  		.append(" character varying(").append(info.getColumnsList().get(j).getSize())
				  		.append(") ").append(!info.getColumnsList().get(j).isCanNull() ? "NOT NULL": "NULL");				
				}
				else if(StringUtils.equalsIgnoreCase("clob", info.getColumnsList().get(j).getType()))
				{
					// clob becomes text. json has no branch here, so a json column reaches the
					// exception, although genMSSQL maps it.
					sb.append("\t").append(info.getColumnsList().get(j).getName())
				  		.append(" text ").append(!info.getColumnsList().get(j).isCanNull() ? "NOT NULL": "NULL");				
				}
				else if(StringUtils.equalsIgnoreCase("date", info.getColumnsList().get(j).getType()))
				{
					// date columns become timestamps without time zone.
					sb.append("\t").append(info.getColumnsList().get(j).getName())
					  .append(" timestamp without time zone ").append(!info.getColumnsList().get(j).isCanNull() ? "NOT NULL": "NULL");
				}
				else if(StringUtils.equalsIgnoreCase("double", info.getColumnsList().get(j).getType()))
				{
					sb.append("\t").append(info.getColumnsList().get(j).getName())
					  .append(" numeric(").append(info.getColumnsList().get(j).getPrecision()).append(",").
				  		append(info.getColumnsList().get(j).getScale()).append(")").
				  		append(!info.getColumnsList().get(j).isCanNull() ? "NOT NULL": "NULL");
				}
				else
				{
					// Unmapped types abort before the write, as in genMSSQL.
					throw new Exception();
				}
				
				//pk
				if(info.getPks().size()>0)
				{
					sb.append(",");
				}
				else
				{
					if(j!= info.getColumnsList().size()-1)
						sb.append(",");
				}
				
				sb.append("\r\n");
			}
			
			//建立pk
			if(info.getPks().size()>0)
			{
				// The constraint name is just PK_ plus the table name, quoted; key column names
				// are listed unquoted.
				sb.append("\t").append("CONSTRAINT \"PK_").append(info.getName()).append("\" PRIMARY KEY (");
				
				Object[] pkObj = info.getPks().keySet().toArray();
				
				for(int j=0; j<pkObj.length; j++)
				{
					String pk = (String)pkObj[j];
					ColumnInfo column = info.getPks().get(pk);
					
					if(j==0)
						sb.append("").append(column.getName());
					else
						sb.append(",").append(column.getName());
				}
				
				sb.append(")");
			}
			
			// Each statement closes with a semicolon so the script can run as a plain sequence.
			sb.append(")").append(';').append("\r\n");
			
		}
		
		FileUtils.writeStringToFile(new File(filePath), sb.toString(), "UTF-8");
	}
	
	/**
	 * seqKey is the substring that marks sequence key columns.
	 */
	public static void make(String config_id, String seqKey, Map<String, String> exclude_seq_tables, Map<String, String> includes, Map<String, String> excludes, Map<String, String> defaultTypes, String target)
	{
		// Packs the arguments into a bean; style, seqType, seqFormat, uignores and catalog are not
		// set here and keep the bean's own values.
		GeneratorBean bean = new GeneratorBean();
		bean.setConnectId(config_id);
		bean.setSeqKey(seqKey);
		bean.setExcludeSeqs(exclude_seq_tables);
		bean.setIncludes(includes);
		bean.setExcludes(excludes);
		bean.setDefaultTypes(defaultTypes);
		bean.setTarget(target);
		make(bean);
	}

	/**
	 * Opens the connection named by the bean, walks its tables, fills schemaInfo and adds q_, add_
	 * and update_ dao elements per table to one XML document, then stores it. Failures for one
	 * table or column are printed and skipped; any other failure is printed and no file is stored.
	 */
	public static void make(GeneratorBean bean)
	{
			//create Dao
			if(bean.getDefaultTypes()==null)
			{
				// An empty map lets every later containsKey call on defaultTypes skip a null
				// check.
				bean.setDefaultTypes(new TreeMap<>());
			}
			// Set only in the fallback branch for connections that are not PostgreSQL, SQL Server
			// or Oracle; it turns on backtick quoting of column names.
			boolean mysql = false;

		try
		{
			DBConnection.init();
			Connection con = null;
			
			// An empty or null connection id falls back to "default", which also names the default
			// output file.
			if(StringUtils.isEmpty(bean.getConnectId()))
			{
				bean.setConnectId("default");
			}
			
			con = DBConnection.getConnection(bean.getConnectId());
			
			DatabaseMetaData dmd = con.getMetaData();
			String[] types = {"TABLE"}; 

			ResultSet rsTables = null;
			
			// Each vendor needs different table-lookup filters: SQL Server is limited to the dbo
			// schema, Oracle to the schema named by the connection's username, and the fallback to
			// the bean's catalog when one is set.
			if(DBConnection.isPostgreSQL(bean.getConnectId()))
			{
				rsTables = dmd.getTables(null, null, null, types);
			}
			else if(DBConnection.isMssql(bean.getConnectId()))
			{
				rsTables = dmd.getTables(null, "dbo", "%", types);
			}
			else if(DBConnection.isOracle(bean.getConnectId()))
			{
				String conn_username = DBConnection.getProperty(bean.getConnectId(), "username");					
				rsTables = dmd.getTables(null, conn_username, "%", types); //get tables
			}
			else
			{
				rsTables = dmd.getTables((StringUtils.isNotEmpty(bean.getCatalog())) ? bean.getCatalog(): null, null, "%", types); //get tables
				mysql = true;
			}
			
            //get dao.xml path
            String p = FileUtils.toFile(DaoGenerator.class.getClassLoader().getResource("service_jdbc.xml")).getParentFile().getAbsolutePath()+File.separator+"dao_"+bean.getConnectId()+".xml";
            
            // A non-empty target replaces the default dao_<connectId>.xml path entirely.
            if(StringUtils.isNotEmpty(bean.getTarget()))
            {
            	p = bean.getTarget();
            }
            
            // Every dao element is appended under this root in memory; the document is stored only
            // once all tables are done.
            Document doc = XMLUtil.createDocumentFromString("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
																									"<root></root>");
			System.out.println("dao path :"+p);
			// A fresh SchemaInfo replaces the previous one, discarding tables from any earlier
			// run.
			schemaInfo = new SchemaInfo();
			
			while(rsTables.next())
			{	
				try
				{
					
					// When includes is given, excludes is ignored. Table names must match a map
					// key exactly. The includes values are reused later as each table's sequence
					// column name.
					if(bean.getIncludes()!=null)
					{
						if(!bean.getIncludes().containsKey(rsTables.getString("TABLE_NAME")))
							continue;						
					}
					else
					{
						if(bean.getExcludes() !=null)
						{					
							if(bean.getExcludes().containsKey(rsTables.getString("TABLE_NAME")))
								continue;		
						}
					}
					
					// The table enters schemaInfo before its metadata is read. If a later step
					// fails, it stays there with whatever was gathered, and any dao elements
					// already appended stay in the document.
					TableInfo table_info = schemaInfo.addTable(rsTables.getString("TABLE_NAME"));
					
					// Prints each processed table as a ready-made map put line, the same form main
					// uses to fill its table map.
					System.out.println("tmap.put(\""+table_info.getName()+ "\", \""+ table_info.getName()+"\");");
					
					
					//get primary keys
					DatabaseMetaData meta = con.getMetaData();
					ResultSet rs = null;
					
					// Key lookup uses the same vendor-specific schema rules as the table lookup,
					// with the connection's own catalog in the fallback case.
					if(DBConnection.isPostgreSQL(bean.getConnectId()))
					{
						rs = meta.getPrimaryKeys("", "", rsTables.getString("TABLE_NAME"));
					}
					else if(DBConnection.isMssql(bean.getConnectId()))
					{
						rs = meta.getPrimaryKeys("", "dbo", rsTables.getString("TABLE_NAME"));
					}
					else if(DBConnection.isOracle(bean.getConnectId()))
					{
						//get primary key
						String conn_username = DBConnection.getProperty(bean.getConnectId(), "username");							
						rs = meta.getPrimaryKeys("", conn_username, rsTables.getString("TABLE_NAME"));
					}					
					else
					{
						rs = meta.getPrimaryKeys(con.getCatalog(), "", rsTables.getString("TABLE_NAME")); //get primary key
					}
					
					while(rs.next())
					{
						String col_name = rs.getString("COLUMN_NAME");
						
						if(!table_info.getPks().containsKey(col_name))
						{
							// Only the key name is known at this point, so its value is null until
							// the column pass below puts the ColumnInfo in.
							table_info.getPks().put(col_name, null);
						}	
						
					}
					
					rs.close();
					
					//get columns
					
					String sql = "";
					
					// where 1=0 returns no rows but still gives result-set metadata for every
					// column. The PostgreSQL name is quoted so a mixed-case table name resolves.
					if(DBConnection.isPostgreSQL(bean.getConnectId()))
						sql = "select * from \""+rsTables.getString("TABLE_NAME")  +"\" where 1=0";
					else
						sql = "select * from "+rsTables.getString("TABLE_NAME")  +" where 1=0";
					PreparedStatement pstm = con.prepareStatement(sql);
					
					rs = pstm.executeQuery();
					ResultSetMetaData metaData = rs.getMetaData();
					
					// JDBC column indexes are 1-based. A column counts as nullable only when the
					// driver reports columnNullable, so an unknown nullability is treated as NOT
					// NULL.
					for(int j=1; j<=metaData.getColumnCount(); j++)
					{
						// A column that fails here is printed and skipped while the rest of the
						// table continues, so that column is absent from every generated
						// statement.
						try
						{
							ColumnInfo ci = table_info.addColumn(metaData.getColumnName(j), metaData.getColumnTypeName(j), 
									metaData.getColumnDisplaySize(j), metaData.getPrecision(j), metaData.getScale(j), 
									metaData.isNullable(j) == DatabaseMetaData.columnNullable
									, "description");
							
							if(table_info.getPks().containsKey(metaData.getColumnName(j)))
							{
								// Replaces the null placeholder with the column, so the key list
								// and the parameter types below carry real column data.
								table_info.getPks().put(metaData.getColumnName(j), ci);	
								ci.setPk(true);
							}
								
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
										
					rs.close();						
					pstm.close();
					
					//for jdbc dao xml
					StringBuffer sb = new StringBuffer();
					// For a table ORDERS with keys ID and LINE this builds "select * from ORDERS
					// where ID = ? and LINE = ?"; a table without keys gets no where clause and no
					// parameters.
					sb.append("select * from ");
					
					if(DBConnection.isPostgreSQL(bean.getConnectId()))
						sb.append("\"").append(table_info.getName()).append("\"");
					else
						sb.append(table_info.getName());
					
					List<ColumnInfo> pks = new ArrayList<ColumnInfo>();
					pks.addAll(table_info.getPks().values());
					
					// The pks order sets the order of the where placeholders here and in the
					// update. The key parameter loops of both walk the same list, so statement
					// and parameters stay aligned.
					for(int i=0; i<pks.size(); i++)
					{
						if(i == 0)
						{
							sb.append(" where ").append(pks.get(i).getName()).append(" = ?");
						}
						else
						{
							sb.append(" and ").append(pks.get(i).getName()).append(" = ?");
						}
					}

					//q
					Node new_node = XMLUtil.appendChildElement(doc.getDocumentElement(), "dao");
					
					// Style 0 keeps the table name's case, 1 lowercases the whole name and 2
					// uppercases it; any other style leaves the dao element without a name.
					if(bean.getStyle()==0)
						XMLUtil.setNodeAttr(new_node, "name", "q_" + table_info.getName());
					else if(bean.getStyle()==1)
					{
						XMLUtil.setNodeAttr(new_node, "name", StringUtils.lowerCase("q_" + table_info.getName()));
					}
					else if(bean.getStyle()==2)
					{
						XMLUtil.setNodeAttr(new_node, "name", StringUtils.upperCase("q_" + table_info.getName()));
					}
					
					// The SQL goes into a CDATA section, so characters such as < in the statement
					// need no escaping.
					Node snode = XMLUtil.appendChildElement(new_node, "statement", "");
					XMLUtil.setCDATANodeValue(snode, sb.toString());	
					
					for(int i=0; i<pks.size(); i++)
					{
						// Key parameters take a defaultTypes override by column name, otherwise
						// the type recorded for the column.
						Node pNode = XMLUtil.appendChildElement(new_node, "parameter", pks.get(i).getName());
						
						if(bean.getDefaultTypes().containsKey(pks.get(i).getName()))
						{
							XMLUtil.setNodeAttr(pNode, "type", bean.getDefaultTypes().get(pks.get(i).getName()));
						}
						else
						{
							XMLUtil.setNodeAttr(pNode, "type", pks.get(i).getType());
						}
					}
					
					// for add 
					sb = new StringBuffer();
					// The insert lists every recorded column, in column order, including key
					// columns.
					sb.append("insert into ");
					
					if(DBConnection.isPostgreSQL(bean.getConnectId()))
						sb.append("\"").append(table_info.getName()).append("\"");
					else
						sb.append(table_info.getName());
					
					sb.append(" (");
					
					for(int i=0; i<table_info.getColumnsList().size(); i++)
					{
						// On the fallback vendor each column name is wrapped in backticks; the
						// table name is not.
						if(mysql)
						{
							if(i==0)
							{
								sb.append("`").append(table_info.getColumnsList().get(i).getName()).append("`");
							}
							else
							{
								sb.append(", ").append("`").append(table_info.getColumnsList().get(i).getName()).append("`");
							}
						}
						else
						{
							if(i==0)
							{
								sb.append(table_info.getColumnsList().get(i).getName());
							}
							else
							{
								sb.append(", ").append(table_info.getColumnsList().get(i).getName());
							}
						}
						
					}
					sb.append(") values(");
					
					// On Oracle, blob and clob columns after the first get
					// EMPTY_BLOB()/EMPTY_CLOB() instead of a placeholder. The insert's parameter
					// loop adds no parameter for them, so placeholder and parameter counts match.
					if(!DBConnection.isOracle(bean.getConnectId()))
					{
						for(int i=0; i<table_info.getColumnsList().size(); i++)
						{
							if(i==0)
								sb.append("?");
							else
								sb.append(",?");
						}
					}
					else
					{
						// The first column always gets a placeholder, even when it is a blob or
						// clob.
						for(int i=0; i<table_info.getColumnsList().size(); i++)
						{
							if(i==0)
								sb.append("?");
							else if(StringUtils.equalsIgnoreCase(table_info.getColumnsList().get(i).getType(), "blob"))
								sb.append(",EMPTY_BLOB()");
							else if(StringUtils.equalsIgnoreCase(table_info.getColumnsList().get(i).getType(), "clob"))
								sb.append(",EMPTY_CLOB()");
							else
							{
								sb.append(",?");
							}
						}						
					}
					
					sb.append(")");
					
					new_node = XMLUtil.appendChildElement(doc.getDocumentElement(), "dao");
					
					if(bean.getStyle()==0)
						XMLUtil.setNodeAttr(new_node, "name", "add_" + table_info.getName());
					else if(bean.getStyle()==1)
					{
						XMLUtil.setNodeAttr(new_node, "name", StringUtils.lowerCase("add_" + table_info.getName()));
					}
					else if(bean.getStyle()==2)
					{
						XMLUtil.setNodeAttr(new_node, "name", StringUtils.upperCase("add_" + table_info.getName()));
					}
					
					snode = XMLUtil.appendChildElement(new_node, "statement", "");
					XMLUtil.setCDATANodeValue(snode, sb.toString());									
					
					for(int i=0; i<table_info.getColumnsList().size(); i++)
					{
							// sequence-generated pk column, unless the table is excluded from sequences
							if(!(bean.getExcludeSeqs()!=null && bean.getExcludeSeqs().containsKey(table_info.getName())) &&
									table_info.getColumnsList().get(i).isPk() &&
									(StringUtils.containsIgnoreCase(table_info.getColumnsList().get(i).getName(), bean.getSeqKey()) || 
											(bean.getIncludes()!=null && StringUtils.equalsIgnoreCase(table_info.getColumnsList().get(i).getName(), bean.getIncludes().get(rsTables.getString("TABLE_NAME"))))))
									{
										Node pNode = XMLUtil.appendChildElement(new_node, "parameter", table_info.getColumnsList().get(i).getName());
										
										// seqType decides the attributes: mseq records table and
										// column, wseq only the table, and uuid and inc only the
										// type. Any other value gives a parameter with no type
										// attribute.
										if(StringUtils.equalsIgnoreCase(bean.getSeqType(), "mseq"))
										{
											XMLUtil.setNodeAttr(pNode, "type", "mseq");
											XMLUtil.setNodeAttr(pNode, "seq", table_info.getName());
											XMLUtil.setNodeAttr(pNode, "seq2", table_info.getColumnsList().get(i).getName());
											
											if(StringUtils.isNotEmpty(bean.getSeqFormat()))
											{
												XMLUtil.setNodeAttr(pNode, "format", bean.getSeqFormat());
											}
										}
										else if(StringUtils.equalsIgnoreCase(bean.getSeqType(), "wseq"))
										{
											XMLUtil.setNodeAttr(pNode, "type", "wseq");
											XMLUtil.setNodeAttr(pNode, "seq", table_info.getName());
											
											if(StringUtils.isNotEmpty(bean.getSeqFormat()))
											{
												XMLUtil.setNodeAttr(pNode, "format", bean.getSeqFormat());
											}
										}
										else if(StringUtils.equalsIgnoreCase(bean.getSeqType(), "uuid"))
										{
											XMLUtil.setNodeAttr(pNode, "type", "uuid");
										}
										else if(StringUtils.equalsIgnoreCase(bean.getSeqType(), "inc"))
										{
											XMLUtil.setNodeAttr(pNode, "type", "inc");
										}
									}
								else
								{
									// A defaultTypes entry overrides the column's metadata type, except for
									// an Oracle blob or clob after the first column, which takes
									// EMPTY_BLOB()/EMPTY_CLOB() and no parameter.
									// Outside Oracle, blob and clob columns are bound as String.
									if(bean.getDefaultTypes().containsKey(table_info.getColumnsList().get(i).getName())
											&& !(i > 0 && DBConnection.isOracle(bean.getConnectId())
													&& StringUtils.equalsAnyIgnoreCase(table_info.getColumnsList().get(i).getType(), "blob", "clob")))
									{
										Node pNode = XMLUtil.appendChildElement(new_node, "parameter", table_info.getColumnsList().get(i).getName());
										XMLUtil.setNodeAttr(pNode, "type", bean.getDefaultTypes().get(table_info.getColumnsList().get(i).getName()));
									}
									else if(!StringUtils.equalsIgnoreCase(table_info.getColumnsList().get(i).getType(), "blob") 
											&& !StringUtils.equalsIgnoreCase(table_info.getColumnsList().get(i).getType(), "clob"))
									{
										Node pNode = XMLUtil.appendChildElement(new_node, "parameter", table_info.getColumnsList().get(i).getName());
										XMLUtil.setNodeAttr(pNode, "type", table_info.getColumnsList().get(i).getType());
									}
									else
									{
										if(!DBConnection.isOracle(bean.getConnectId()))
										{
											Node pNode = XMLUtil.appendChildElement(new_node, "parameter", table_info.getColumnsList().get(i).getName());
											XMLUtil.setNodeAttr(pNode, "type", "String");
										}
										
									}	
									
								}

					}//end for
					
					// for update
					sb = new StringBuffer();
					// The update sets every non-key column not listed in uignores, then matches on
					// the keys in the same order as the select.
					sb.append("update ");
					
					if(DBConnection.isPostgreSQL(bean.getConnectId()))
						sb.append("\"").append(table_info.getName()).append("\"");
					else
						sb.append(table_info.getName());
					
					sb.append(" set ");
					
					// Tracks whether a set column has been written yet, so only later columns get
					// a leading comma.
					boolean hasSetColumn = false;
					
					if(DBConnection.isOracle(bean.getConnectId()))
					{
						for(int i=0; i<table_info.getColumnsList().size(); i++)
						{
							// uignores removes a column from both the set clause and the update's
							// parameter list. Keys are never updated.
							if(!table_info.getColumnsList().get(i).isPk() && (bean.getUignores()==null || !bean.getUignores().containsKey(table_info.getColumnsList().get(i).getName())))
							{
								// On Oracle the first set column always gets a placeholder, while
								// later blob and clob columns are left out of the set clause.
								if(!hasSetColumn)
								{
									sb.append(table_info.getColumnsList().get(i).getName()).append(" = ?");
									hasSetColumn = true;
								}
								else if(!StringUtils.equalsIgnoreCase(table_info.getColumnsList().get(i).getType(), "blob")
										&& !StringUtils.equalsIgnoreCase(table_info.getColumnsList().get(i).getType(), "clob"))
								{
									sb.append(", ").append(table_info.getColumnsList().get(i).getName()).append(" = ?");	
								}
							}
						}
					}
					else{
						for(int i=0; i<table_info.getColumnsList().size(); i++)
						{
							if(!table_info.getColumnsList().get(i).isPk() && (bean.getUignores()==null || !bean.getUignores().containsKey(table_info.getColumnsList().get(i).getName())))
							{
								if(mysql)
								{
									if(!hasSetColumn)
									{
										sb.append("`").append(table_info.getColumnsList().get(i).getName()).append("`").append(" = ?");
										hasSetColumn = true;
									}
									else
									{
										sb.append(", ").append("`").append(table_info.getColumnsList().get(i).getName()).append("`").append(" = ?");	
									}									
								}
								else
								{
									if(!hasSetColumn)
									{
										sb.append(table_info.getColumnsList().get(i).getName()).append(" = ?");
										hasSetColumn = true;
									}
									else
									{
										sb.append(", ").append(table_info.getColumnsList().get(i).getName()).append(" = ?");	
									}
								
								}
							}
						}						
					}

					// Key conditions use backticks on the fallback vendor to match the quoted set
					// columns.
					sb.append(" where ");
					
					for(int i=0; i<pks.size(); i++)
					{
						if(i == 0)
						{
							sb.append(mysql ? " `" : " ").append(pks.get(i).getName()).append(mysql ? "` = ?" : " = ?");
						}
						else
						{
							sb.append(mysql ? " and `" : " and ").append(pks.get(i).getName()).append(mysql ? "` = ?" : " = ?");
						}
					}					
					
					new_node = XMLUtil.appendChildElement(doc.getDocumentElement(), "dao");
					
					if(bean.getStyle()==0)
						XMLUtil.setNodeAttr(new_node, "name", "update_" + table_info.getName());
					else if(bean.getStyle()==1)
					{
						XMLUtil.setNodeAttr(new_node, "name", StringUtils.lowerCase("update_" + table_info.getName()));
					}
					else if(bean.getStyle()==2)
					{
						XMLUtil.setNodeAttr(new_node, "name", StringUtils.upperCase("update_" + table_info.getName()));
					}
					
					snode = XMLUtil.appendChildElement(new_node, "statement", "");
					XMLUtil.setCDATANodeValue(snode, sb.toString());	
					
					// Parameters follow statement order: the non-key columns of the set clause,
					// then the keys of the where clause.
					for(int i=0; i<table_info.getColumnsList().size(); i++)
					{
						if(table_info.getColumnsList().get(i).isPk())
							continue;
						else
						{	
								if(bean.getUignores()==null || !bean.getUignores().containsKey(table_info.getColumnsList().get(i).getName()))
								{
									if(bean.getDefaultTypes().containsKey(table_info.getColumnsList().get(i).getName()))
									{
										Node pNode = XMLUtil.appendChildElement(new_node, "parameter", table_info.getColumnsList().get(i).getName());
										XMLUtil.setNodeAttr(pNode, "type", bean.getDefaultTypes().get(table_info.getColumnsList().get(i).getName()));
									}
									else if(!StringUtils.equalsIgnoreCase(table_info.getColumnsList().get(i).getType(), "blob") 
											&& !StringUtils.equalsIgnoreCase(table_info.getColumnsList().get(i).getType(), "clob"))
									{
										Node pNode = XMLUtil.appendChildElement(new_node, "parameter", table_info.getColumnsList().get(i).getName());
										XMLUtil.setNodeAttr(pNode, "type", table_info.getColumnsList().get(i).getType());
									}
									else
									{
										if(!DBConnection.isOracle(bean.getConnectId()))
										{
											Node pNode = XMLUtil.appendChildElement(new_node, "parameter", table_info.getColumnsList().get(i).getName());
											XMLUtil.setNodeAttr(pNode, "type", "String");
										}
										
									}
								}		
						}
					}//end for
					
					// Key parameters are typed the same way as in the select, with defaultTypes
					// first and the column type otherwise.
					for(int i=0; i<pks.size(); i++)
					{
						Node pNode = XMLUtil.appendChildElement(new_node, "parameter", pks.get(i).getName());
						
						if(bean.getDefaultTypes().containsKey(pks.get(i).getName()))
						{
							XMLUtil.setNodeAttr(pNode, "type", bean.getDefaultTypes().get(pks.get(i).getName()));
						}
						else
						{
							XMLUtil.setNodeAttr(pNode, "type", pks.get(i).getType());
						}
					}	

				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
					
			}//end while
				
				// Closing happens only after every table is processed; an earlier failure outside
				// the per-table catch skips these closes and the store.
				rsTables.close();
				
				con.close();
				
			// write
			XMLUtil.store(doc, p, "UTF-8");
		}
		catch(Exception ex)
		{
			// Any failure outside a single table, such as connecting or listing tables, is printed
			// here and no XML file is stored.
			ex.printStackTrace();
		}
	}
	
	/**
	 * Generates the dao XML for the single table in tmap on connection "ha", with "_SEQ" marking
	 * sequence keys and the default output path. It then writes the SQL Server script from the
	 * schema that make just filled.
	 */
	public static void main(String[] args) throws Exception
	{	
		Map<String, String> tmap = new TreeMap<String, String>();
		
		tmap.put("MAGBAS_DETAIL01","MAGBAS_DETAIL01");
		// tmap serves as both includes and excludes, but excludes is ignored when includes is set.
		// Because the table maps to its own name, the includes-based sequence test compares each
		// column name to the table name.
		System.out.println("table size:"+tmap.size());
			//create Dao
			make("ha", "_SEQ", null, tmap, tmap, null, "");
			
			genMSSQL("ha");
	}
	
}
