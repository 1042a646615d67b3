/*
 * Test helper that resets the module's tables: it drops the five tables, then runs the classpath
 * script tdm_schema.sql through the same route.
 */
package kd.taxc.tdm.mservice;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 测试用：按建表脚本重建本模块的表
 */
public class TdmTables {
    public static final DBRoute ROUTE = DBRoute.of("taxc");

    public static void recreate() throws IOException {
        // "if exists" lets this run on a database where the tables were never created.
        DB.execute(ROUTE, "drop table if exists t_tdm_balance, t_tdm_balance_a, t_tdm_recordingvoucher, "
                + "t_tdm_tds_taxsource, t_tdm_fcs_taxsource");
        try (InputStream script = TdmTables.class.getResourceAsStream("/tdm_schema.sql")) {
            DB.execute(ROUTE, new String(script.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
