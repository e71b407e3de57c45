/*
 * Binds an end timestamp for a column. The now() key uses DatePlus.getEndTimestamp and records the
 * current Date in the parameter map. Other columns go through ParamUtil.getEndTimestampFromString.
 * getSQLString computes the same timestamp and renders it as an Oracle to_date call or quoted
 * text.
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

/**
 * 参数封装字段：日时间类，取结束时间
 *
 */
public class ETimestampStatement extends BaseStatement {
    private static final long serialVersionUID = 6031859419602739770L;

    /**
     * 日志
     */
    public static final Log logger = LogFactory.getLog(ETimestampStatement.class);

    @Override
    public void set(CallableStatement cstm, ExecuteBean exeBean, Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        if (parameter.isIn()) {
            String v = parameter.getColumn();
            if (v.equalsIgnoreCase(KEY_NOW)) {
                pm.addParameter(v, new Date());
                try {
                    // getEndTimestamp can throw ParseException; it is logged and not rethrown, and
                    // the index still advances below.
                    cstm.setTimestamp(exeBean.getIndex(), DatePlus.getEndTimestamp());
                } catch (ParseException e) {
                    logger.error(e);
                }
            } else {
                // For a named column, the parameter map and the key are both passed to
                // ParamUtil.getEndTimestampFromString.
                cstm.setTimestamp(exeBean.getIndex(), ParamUtil.getEndTimestampFromString(pm, v));
            }
        } else {
            // Out parameters register as TIMESTAMP, unlike the date handlers, which register DATE.
            cstm.registerOutParameter(exeBean.getIndex(), Types.TIMESTAMP);
        }
        exeBean.addIndex();
    }

    @Override
    public void add(PreparedStatement pstm, ExecuteBean exeBean, Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        String v = parameter.getColumn();
        if (v.equalsIgnoreCase(KEY_NOW)) {
            pm.addParameter(v, new Date());
            try {
                pstm.setTimestamp(exeBean.getIndex(), DatePlus.getEndTimestamp());
            } catch (ParseException e) {
                logger.error(e);
            }
        } else {
            pstm.setTimestamp(exeBean.getIndex(), ParamUtil.getEndTimestampFromString(pm, v));
        }
        exeBean.addIndex();
    }

    @Override
    public String getSQLString(ExecuteBean exeBean, Parameter parameter) throws SQLException {
        WParam pm = exeBean.getPm();
        String v = parameter.getColumn();
        String sql = "";
        try {
            // Both sources are resolved into one Timestamp first, so the formatting below is
            // shared by the now() and named cases.
            Timestamp st = null;
            if (v.equalsIgnoreCase(KEY_NOW)) {
                st = DatePlus.getEndTimestamp();
            } else {
                st = ParamUtil.getEndTimestampFromString(pm, v);
            }

            // A null timestamp still produces a literal with empty text inside the quotes, e.g.
            // to_date('','yyyyMMddhh24miss') on Oracle.
            if (exeBean.isOracle()) {
                //to_date('#DATE#','yyyymmddhh24miss')
                sql = "to_date('" + (st == null ? "" : DatePlus.date2DateString(new Date(st.getTime()), "yyyyMMddHHmmss")) + "','yyyyMMddhh24miss')";
            } else {
                sql = "'" + (st == null ? "" : DatePlus.date2DateString(new Date(st.getTime()), "yyyy/MM/dd HH:mm:ss")) + "'";
            }
        } catch (Exception ex2) {
            // Any exception, including ParseException from getEndTimestamp, reduces the rendering
            // to the empty literal ''.
            sql = "''";
        }
        return sql;
    }
}
