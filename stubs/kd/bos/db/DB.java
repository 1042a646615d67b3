package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * 平台替身：数据库访问，经 JDBC 直连 PostgreSQL。
 * 连接取自系统属性 db.url、db.user、db.password，默认 jdbc:postgresql://localhost:5432/test、postgres、空密码。
 * 平台的分页写法 "select top N,M ..." 即跳过 M 行后取 N 行，转为 "... limit N offset M"，其余 sql 原样执行。
 */
public class DB {
    private static final Pattern TOP_SQL = Pattern.compile("^\\s*select\\s+top\\s+(\\d+)\\s*,\\s*(\\d+)\\s+(.*)$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        // Each call opens its own auto-committing connection, so calls share no transaction,
        // unlike platform DB calls, which join the caller's transaction.
        try (Connection conn = getConnection(); PreparedStatement stmt = prepare(conn, sql, params)) {
            return stmt.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(route + ": " + e.getMessage(), e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (Connection conn = getConnection(); PreparedStatement stmt = prepare(conn, sql, params);
             ResultSet rs = stmt.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            List<Row> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> values = new HashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    values.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(new Row(values));
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(algoKey + "@" + route + ": " + e.getMessage(), e);
        }
    }

    private static Connection getConnection() throws SQLException {
        return DriverManager.getConnection(System.getProperty("db.url", "jdbc:postgresql://localhost:5432/test"),
                System.getProperty("db.user", "postgres"), System.getProperty("db.password", ""));
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
        Matcher top = TOP_SQL.matcher(sql);
        if (top.matches()) {
            sql = "select " + top.group(3) + " limit " + top.group(1) + " offset " + top.group(2);
        }
        PreparedStatement stmt = conn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            stmt.setObject(i + 1, params[i]);
        }
        return stmt;
    }
}
