/*
 * Supplies the database-specific work of the query agent: sequence numbers, LOB column writes,
 * paged search and copying result rows into WParam maps. Each SQL text is a template whose (1),
 * (2), (3) markers are replaced by a table, column and condition string, or by DBLoader's sequence
 * table, before it is prepared. The sequence and LOB methods catch failures, log them and set the
 * DBAgent's error flag instead of throwing; updateClob and updateBlob return 0 without running
 * anything once that flag is already set. search runs the same ExecuteBean twice, first for a row
 * count and then for the page, and fetch passes CLOB columns to getLob after each row is copied.
 */
package drarefen.db;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import drarefen.log.LogUtil;
import drarefen.sys.ThreadCenter;
import drarefen.vo.WParam;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.TextStringBuilder;

public class MSSQLAgent extends BaseQueryAgent {
    /**
     * The update first stores an empty LOB, and the select with for update then reads that row's
     * LOB back so it can be filled; the condition in (3) is inserted as raw SQL text.
     */
    private static final String LOB_UPDATE_SQL = "update (1) set (2) = ? where (3)";
    private static final String LOB_SELECT_SQL = "select (2) from (1) where (3) for update";
    private static final String DUAL_NEXT_SEQ_SQL = "select (1).nextVal as seq from dual";

    @Override
    public int getSeq(DBAgent agent,String seqName) {
        // Stays 0 when the query returns no row or fails, so a failure shows only through the
        // agent's error flag.
        int seq=0;
        String sql = StringUtils.replace(DUAL_NEXT_SEQ_SQL, "(1)", seqName);
        try (PreparedStatement  statement = agent.connection.prepareStatement(sql)) {
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    seq = rs.getInt("seq");
                }
            }
        } catch(Exception ex){
            LogUtil.write("sys",ex);
            agent.setError(true);
        }
        return seq;
    }
    /**
     * The ROWLOCK and REPEATABLEREAD hints keep the row that was read locked until the transaction
     * ends, so the update that follows writes the value that was read.
     */
    private static final String MSSQL_SEQUENCE_SEQ_SELECT_SQL = "select seq from (1) with (ROWLOCK,REPEATABLEREAD) where name = ? and id = ?";
    private static final String SEQUENCE_SEQ_INSERT_SQL = "insert into (1) (name,id,seq) values(?,?,1)";
    private static final String SEQUENCE_SEQ_UPDATE_SQL = "update (1) set seq=? where name= ? and id = ?";
    @Override
    public int getSequence(DBAgent agent,String seqName,String id) {
        String sql = StringUtils.replace(MSSQL_SEQUENCE_SEQ_SELECT_SQL, "(1)", DBLoader.instance().getSequenceTable());
        String sql1 = StringUtils.replace(SEQUENCE_SEQ_INSERT_SQL, "(1)", DBLoader.instance().getSequenceTable());
        String sql2 = StringUtils.replace(SEQUENCE_SEQ_UPDATE_SQL, "(1)", DBLoader.instance().getSequenceTable());
        int seq = 0;
        try (PreparedStatement  statement = agent.connection.prepareStatement(sql)) {
            statement.setString(1, seqName);
            statement.setString(2, id);
            try (ResultSet rs = statement.executeQuery()) {
                // An existing counter is read, stored back plus one and the new value is returned:
                // a stored 41 becomes 42 and 42 is returned.
                if (rs.next()) {
                    seq = rs.getInt("seq");
                    try (PreparedStatement ps = agent.connection.prepareStatement(sql2)) {
                        ps.setInt(1, seq+ 1);
                        ps.setString(2, seqName);
                        ps.setString(3, id);
                        ps.executeUpdate();
                    }
                    ++seq;
                } else {
                    try (PreparedStatement ps = agent.connection.prepareStatement(sql1)) {
                        ps.setString(1, seqName);
                        ps.setString(2, id);
                        ps.executeUpdate();
                    }
                    seq=1;
                }
            }
        } catch(Exception ex){
            // If the update fails after the read, seq still holds the stored value (41 in the
            // example above) and that is returned along with the error flag.
            logger.error(ex);
            LogUtil.write("sys",ex);
            agent.setError(true);
        }
        return seq;
    }
    private static final String MSSQL_SEQUENCE_SEQ_SELECT_SQL2 = "select seq from (1) with (ROWLOCK,REPEATABLEREAD) where name = ?";
    private static final String SEQUENCE_SEQ_INSERT_SQL2 = "insert into (1) (name,seq) values(?,1)";
    private static final String SEQUENCE_SEQ_UPDATE_SQL2 = "update (1) set seq=? where name= ?";
    @Override
    public  int getSequence(DBAgent agent,String name){
        String sql = StringUtils.replace(MSSQL_SEQUENCE_SEQ_SELECT_SQL2, "(1)", DBLoader.instance().getSequenceTable());
        String sql1 = StringUtils.replace(SEQUENCE_SEQ_INSERT_SQL2, "(1)", DBLoader.instance().getSequenceTable());
        String sql2 = StringUtils.replace(SEQUENCE_SEQ_UPDATE_SQL2, "(1)", DBLoader.instance().getSequenceTable());
        int seq = 0;
        try (PreparedStatement  statement = agent.connection.prepareStatement(sql)) {
            statement.setString(1, name);
            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    seq = rs.getInt("seq");
                    try (PreparedStatement ps = agent.connection.prepareStatement(sql2)) {
                        ps.setInt(1, seq + 1);
                        ps.setString(2, name);
                        ps.executeUpdate();
                    }
                    ++seq;
                } else {
                    try (PreparedStatement ps = agent.connection.prepareStatement(sql1)) {
                        ps.setString(1, name);
                        ps.executeUpdate();
                    }
                    seq = 1;
                }
            }
        } catch(Exception ex){
            logger.error(ex);
            LogUtil.write("sys",ex);
            agent.setError(true);
        }
        return seq;
    }

    @Override
    public  int updateClob(DBAgent agent,String table,String column,String condition,String data) {
        // An earlier failure on this agent skips the write and reports 0 rows.
        if(agent.isError()){
            return 0;
        }
        int r = 0;
        TextStringBuilder sql = new TextStringBuilder(LOB_UPDATE_SQL);
        sql.replaceAll("(1)", table);
        sql.replaceAll("(2)", column);
        sql.replaceAll("(3)", condition);
        try (PreparedStatement pstm = agent.connection.prepareStatement(sql.toString())) {
            // The SQL and data are written to the log only when thread debug and logger debug are
            // both on; the info line needs only thread debug.
            if (ThreadCenter.getDebug()) {
                if (logger.isDebugEnabled()) {
                    LogUtil.write("sql", sql.toString());
                    LogUtil.write("sql", "clob data:" + data);
                }
                logger.info("executeUpdate sql:" + sql);
            }
            // Writing an empty CLOB first gives the row a LOB value that the select below can lock
            // and fill.
            pstm.setClob(1, CLOB.getEmptyCLOB());
            pstm.executeUpdate();
            //执行第二条sql语句的时候必须保证第一条sql语句是完全执行完成的
            TextStringBuilder sql2=new TextStringBuilder(LOB_SELECT_SQL);
            sql2.replaceAll("(1)", table);
            sql2.replaceAll("(2)", column);
            sql2.replaceAll("(3)", condition);
            // The row is selected again for update to get its CLOB, the data is written into it
            // and the same update runs again with the filled CLOB; r counts only that second
            // update, so it stays 0 when the select finds no row.
            try (PreparedStatement pstm1 = agent.connection.prepareStatement(sql2.toString())) {
                try (ResultSet rs = pstm1.executeQuery()) {
                    // 游标定位
                    if (rs.next()) {
                        Clob clob = rs.getClob(1);
                        clob.setString(1, data);
                        //执行更新
                        try (PreparedStatement pstm2 = agent.connection.prepareStatement(sql.toString())) {
                            pstm2.setClob(1, clob);
                            r = pstm2.executeUpdate();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure along the way is logged and flagged; r keeps whatever it held, which is
            // 0 unless the last update had finished.
            logger.warn(ex.getMessage(), ex);
            agent.setError(true);
        }
        return r;
    }
    @Override
    public  int updateBlob(DBAgent agent,String table,String column,String condition,byte[] data) {
        // Same early exit as updateClob when the agent is already flagged.
        if(agent.isError()){
            return 0;
        }
        int r = 0;
        TextStringBuilder sql = new TextStringBuilder(LOB_UPDATE_SQL);
        sql.replaceAll("(1)", table);
        sql.replaceAll("(2)", column);
        sql.replaceAll("(3)", condition);

        try (PreparedStatement pstm1 = agent.connection.prepareStatement(sql.toString())) {
            if (ThreadCenter.getDebug()) {
                if (logger.isDebugEnabled()) {
                    LogUtil.write("sql", sql.toString());
                    LogUtil.write("sql", "clob data:" + new String(data));
                }
                logger.info("executeUpdate sql:" + sql);
            }
            // r is the row count from this empty-BLOB update, not from the byte write below.
            pstm1.setBlob(1, BLOB.getEmptyBLOB());
            r = pstm1.executeUpdate();
        } catch (Exception ex) {
            logger.warn(ex.getMessage(), ex);
            agent.setError(true);
        }
        // This select runs even when the first update failed, because that catch sets the flag but
        // does not return.
        TextStringBuilder sql2=new TextStringBuilder(LOB_SELECT_SQL);
        sql2.replaceAll("(1)", table);
        sql2.replaceAll("(2)", column);
        sql2.replaceAll("(3)", condition);
        try (PreparedStatement ps = agent.connection.prepareStatement(sql2.toString())) {
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // The BLOB is read by column name, not by position.
                    Blob bb = rs.getBlob(column);
                    // The bytes are written from position 1 of the locked BLOB; no second update
                    // runs afterwards, unlike updateClob.
                    OutputStream blobOutputStream = bb.setBinaryStream(1);
                    blobOutputStream.write(data);
                    blobOutputStream.close();
                }
            }
        } catch (Exception ex) {
            logger.warn(ex.getMessage(), ex);
            agent.setError(true);
        }
        return r;
    }
    @Override
    public List<WParam> search(ExecuteBean executeBean, int start, int limit, String order) throws SQLException {
        // A limit of 0 means no paging: a single query with no total is run.
        if(limit==0){
            return this.executeQuery(executeBean, start, limit, order);
        }else{
            // Without a connection the problem is recorded on the agent, if there is one, and an
            // empty list is returned without querying.
            if(executeBean.getConnection()==null){
                if(executeBean.getAgent()!=null) {
                    executeBean.getAgent().setNowError("No Connection");
                }
                return new ArrayList<>();
            }
            // Count pass: the first row's total column is taken as the row count, or 0 when no
            // rows come back, and is stored in pm as query_agent_total_record. The flag is cleared
            // before the page query. For example, a total of 125 with start 20 and limit 10 puts
            // 125 in pm and then fetches that page.
            executeBean.setCalculateTotal(true);
            List<WParam> total = this.executeQuery(executeBean, 0, 0, "");
            int t=0;
            if(!total.isEmpty()){
                t= total.get(0).getInt("total");

            }
            executeBean.getPm().add("query_agent_total_record", t);
            executeBean.setCalculateTotal(false);
            return this.executeQuery(executeBean, start, limit, order);
        }
    }

    @Override
    public  List<WParam> executeUpdateQuery(ExecuteBean bean,WParam pm) throws SQLException {
        //这里不需要实现
        return new ArrayList<>();
    }
    /**
     * lobColumns holds the 1-based indexes of CLOB columns. Each is read as bytes decoded as UTF-8
     * and replaces the value fetch added. A null stream keeps that value, and a read failure is
     * logged and keeps it too.
     */
    @Override
    public void getLob(ResultSet rs, ResultSetMetaData mrs, WParam param,List<Integer> lobColumns) throws SQLException {
        for(int k=0;k<lobColumns.size();k++){
            int i=lobColumns.get(k);
            // Keyed by label, as fetch keys it, so the text replaces an aliased column's value.
            String name = mrs.getColumnLabel(i);
            // Only indexes whose type is CLOB are read; any other index in the list is passed
            // over.
            if(mrs.getColumnType(i)==java.sql.Types.CLOB){
                try {
                    InputStream in=rs.getBinaryStream(i);
                    if(in==null){
                        continue;
                    }
                    String data= IOUtils.toString(in,StandardCharsets.UTF_8.name());
                    in.close();
                    param.addParameter(name, data);
                }catch(Exception ex) {
                    logger.warn(ex.getMessage(), ex);
                }
            }
        }
    }
    @Override
    public void fetch(List<WParam> dataList,ResultSet rs,int limit) throws SQLException {
        // CLOB positions are collected once from the metadata, so each row reuses the same list.
        List<Integer> lobColumns=new ArrayList<>();
        ResultSetMetaData mrs = rs.getMetaData();
        for (int i = 1; i <= mrs.getColumnCount(); i++) {
            if (mrs.getColumnType(i) == java.sql.Types.CLOB) {
                lobColumns.add(i);
            }
        }
        while (rs.next()) {
            WParam param = new WParam();
            for (int i = 1; i <= mrs.getColumnCount(); i++) {
                // Every column is first stored under its label from getObject; getLob then
                // overwrites the CLOB entries with their text.
                param.addParameter(mrs.getColumnLabel(i), rs.getObject(i));
            }
            if(!lobColumns.isEmpty()) {
                this.getLob(rs, mrs,param,lobColumns);
            }
            dataList.add(param);
            // A limit of 0 reads every row. Otherwise the loop stops when dataList, including rows
            // it already held, reaches the limit: with 3 rows already in it and a limit of 5, two
            // more are added.
            if(limit!=0&&dataList.size()>=limit){
                break;
            }
        }
    }
}
