/*
 * Binds or renders a timestamp parameter whose column is either KEY_NOW, matched without regard to
 * case, or a name that ParamUtil.getStartTimestampFromString resolves against the ExecuteBean's
 * WParam. set works on callable statements, binding inputs or registering TIMESTAMP outputs; add
 * binds prepared statements; getSQLString builds a literal for the target database. set and add
 * each advance the shared ExecuteBean index by one.
 */
package drarefen.db.statement;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.Date;

import drarefen.db.ExecuteBean;
import drarefen.db.Parameter;
import drarefen.util.DatePlus;
import drarefen.util.ParamUtil;
import drarefen.vo.WParam;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class STimestampStatement extends BaseStatement {

	/** Logger. */
	public static final Log logger = LogFactory.getLog(STimestampStatement.class);
	private static final long serialVersionUID = 8092687115580649767L;

    @Override
	public void set(CallableStatement cstm, ExecuteBean exeBean,
            Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();

        if (parameter.isIn()) { //in
            String v = parameter.getColumn();
            // For KEY_NOW the current Date is stored in pm under the column name, but the value
            // actually bound comes from DatePlus.getStartTimestamp, not from that Date.
            if (v.equalsIgnoreCase(KEY_NOW)) {
            	pm.addParameter(v, new Date());
            	try {
					cstm.setTimestamp(exeBean.getIndex(), DatePlus.getStartTimestamp());
				} catch (ParseException e) {
					logger.error(e);
				}
            } else {
            	cstm.setTimestamp(exeBean.getIndex(), ParamUtil.getStartTimestampFromString(pm, v));
            }
        } else { //out
            cstm.registerOutParameter(exeBean.getIndex(), Types.TIMESTAMP);
        }
        exeBean.addIndex();
    }

    @Override
	public void add(PreparedStatement pstm, ExecuteBean exeBean,
            Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        String v = parameter.getColumn();
        if (v.equalsIgnoreCase(KEY_NOW)) {
        	pm.addParameter(v, new Date());
        	try {
				pstm.setTimestamp(exeBean.getIndex(), DatePlus.getStartTimestamp());
			} catch (ParseException e) {
				logger.error(e);
			}
        } else {
        	pstm.setTimestamp(exeBean.getIndex(), ParamUtil.getStartTimestampFromString(pm, v));
        }
        exeBean.addIndex();
    }

    @Override
	public String getSQLString(ExecuteBean exeBean, Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        String v = parameter.getColumn();
        String sql = "";
        try {
        	Timestamp st = null;
        	if (v.equalsIgnoreCase(KEY_NOW)) {
        		st = DatePlus.getStartTimestamp();
        	} else {
        		st = ParamUtil.getStartTimestampFromString(pm, v);
        	}

            // Oracle gets a to_date call whose 14-digit yyyyMMddHHmmss text matches the
            // yyyyMMddhh24miss mask; other databases get a quoted yyyy/MM/dd HH:mm:ss string. A
            // null timestamp leaves empty text inside either form.
            if (exeBean.isOracle()) {
                sql = "to_date('" + (st == null ? "" : DatePlus.date2DateString(new Date(st.getTime()), "yyyyMMddHHmmss")) + "'," +
                "'yyyyMMddhh24miss')";
            } else {
                sql = "'" + (st == null ? "" : DatePlus.date2DateString(new Date(st.getTime()), "yyyy/MM/dd HH:mm:ss")) + "'";
            }
        } catch (Exception ex2) {
            // Any failure while resolving or formatting falls back to the empty literal ''.
            sql = "''";
        }
        return sql;
    }

}
