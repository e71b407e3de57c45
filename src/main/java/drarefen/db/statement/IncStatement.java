/*
 * Fills a placeholder with the constant 0 for prepared statements and renders "0" in SQL text;
 * callable statements are rejected with an SQLException.
 */
package drarefen.db.statement;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * 自增占位，固定设置0
 *
 */
import drarefen.db.ExecuteBean;
import drarefen.db.Parameter;

public class IncStatement extends BaseStatement {

    @Override
    public void set(CallableStatement cstm, ExecuteBean exeBean, Parameter parameter) throws SQLException {
        throw new SQLException("No this Type");
    }

    @Override
    public void add(PreparedStatement pstm, ExecuteBean exeBean, Parameter parameter) throws SQLException {
        // No parameter-map lookup happens; the column is ignored and the index still advances by
        // one.
        pstm.setInt(exeBean.getIndex(), 0);
        exeBean.addIndex();
    }

    @Override
    public String getSQLString(ExecuteBean exeBean, Parameter parameter) throws SQLException {
        return "0";
    }
}
