/*
 * Binds a string parameter from pm, but sends an empty value as SQL NULL. Both set and add bind
 * null when pm reports the column empty, and getSQLString then renders the keyword null instead of
 * a quoted string. For out parameters, set registers a VARCHAR output.
 */
package drarefen.db.statement;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import drarefen.db.ExecuteBean;
import drarefen.db.Parameter;
import drarefen.vo.WParam;

import org.apache.commons.lang3.StringUtils;

public class StringNullStatement extends BaseStatement {
    private static final long serialVersionUID = 3683855377699735260L;

    @Override
	public void set(CallableStatement cstm, ExecuteBean exeBean,
                    Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();

        if (parameter.isIn()) { //in
        	// WParam.isEmpty decides which values count as empty.
        	if(pm.isEmpty(parameter.getColumn())) {
        		 cstm.setString(exeBean.getIndex(), null);
        	}
        	else {
        	  cstm.setString(exeBean.getIndex(), pm.getString(parameter.getColumn()));
        	}
        } else { //out
            cstm.registerOutParameter(exeBean.getIndex(), Types.VARCHAR);
        }
        exeBean.addIndex();
    }

    @Override
	public void add(PreparedStatement pstm, ExecuteBean exeBean,
                  Parameter parameter) throws SQLException {
	  WParam pm = exeBean.getPm();

	  if(pm.isEmpty(parameter.getColumn())) {
          pstm.setString(exeBean.getIndex(), null);
  	  }
  	  else {
    	    pstm.setString(exeBean.getIndex(), pm.getString(parameter.getColumn()));
        }
      exeBean.addIndex();
    }

    @Override
	public String getSQLString(ExecuteBean exeBean, Parameter parameter) throws SQLException {
      WParam pm = exeBean.getPm();

      if(pm.isEmpty(parameter.getColumn())) {
        // The keyword is left unquoted so the database sees NULL rather than a string literal.
        return "null";
      }
      else {
    	  // Non-empty text is quoted with apostrophes doubled, so it's becomes 'it''s'.
    	  return "'" + StringUtils.replace(pm.getString(parameter.getColumn()), "'", "''") + "'";
      }
  }
}
