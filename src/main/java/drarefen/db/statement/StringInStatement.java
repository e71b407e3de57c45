/*
 * Expands one collection parameter into an SQL IN list. The column's value in pm may be a String[]
 * or an ArrayList of strings. add binds each element to its own consecutive placeholder, and
 * getSQLString renders the elements as a parenthesised, quoted list. Callable statements are
 * rejected.
 */
package drarefen.db.statement;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import drarefen.db.ExecuteBean;
import drarefen.db.Parameter;
import drarefen.vo.WParam;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.TextStringBuilder;

public class StringInStatement extends BaseStatement {
  private static final long serialVersionUID = 3683855377699735260L;

  @Override
  public void set(CallableStatement cstm, ExecuteBean exeBean,
                    Parameter parameter) throws SQLException {
    throw new SQLException("No this Type");
  }

  @SuppressWarnings("unchecked")
  @Override
  public void add(PreparedStatement pstm, ExecuteBean exeBean,
                  Parameter parameter) throws SQLException {
	  WParam pm = exeBean.getPm();

      Object dd = pm.get(parameter.getColumn());

      // Each element uses one placeholder, so the index advances by the element count and the
      // statement text needs that many markers. A value of any other type binds nothing and leaves
      // the index unchanged.
      if (dd instanceof String[]) {
          String[] dds = (String[])dd;
          for (int i=0;i<dds.length;i++) {
              pstm.setString(exeBean.getIndex(), dds[i]);
              exeBean.addIndex();
          }
      } else if (dd instanceof ArrayList) {
          List<String> dds = (List<String>)dd;
          for (int i=0;i<dds.size();i++) {
              pstm.setString(exeBean.getIndex(), dds.get(i));
              exeBean.addIndex();
          }
      }
  }


  @SuppressWarnings("unchecked")
  @Override
  public String getSQLString(ExecuteBean exeBean, Parameter parameter) throws SQLException {
    WParam pm = exeBean.getPm();

  		 Object dd = pm.get(parameter.getColumn());

  		 TextStringBuilder values = new TextStringBuilder();
  	      // Every element gets a leading comma and has its apostrophes doubled, so O'Neil becomes
  	      // ,'O''Neil'; the first comma is cut off below.
  	      if (dd instanceof String[]) {
  	          String[] dds = (String[])dd;
  	          for (int i=0;i<dds.length;i++) {
  	        	  values.append(",").append("'").append(StringUtils.replace(dds[i], "'", "''")).append("'");
  	          }
  	      } else if (dd instanceof ArrayList) {
  	          List<String> dds = (List<String>)dd;
  	          for (int i=0;i<dds.size();i++) {
  	        	  values.append(",").append("'").append(StringUtils.replace(dds.get(i), "'", "''")).append("'");
  	          }
  	      }
  	    // ",'a','b'" becomes "('a','b')"
  	    values.append(")");
  	    values.insert(1, "(");
  	   return values.substring(1);
  }

}
