/*
 * Tests AccountBalanceMergeUpgradeServiceImpl. When ids match in t_tdm_balance and
 * t_tdm_balance_a, it must copy fsourcesys and faccountbookstype across by id and log success.
 * When the source table is dropped, it must report failure, with a stack trace in the log that is
 * repeated as the error info.
 */
package kd.taxc.tdm.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.tdm.mservice.TdmTables;

class AccountBalanceMergeUpgradeServiceImplTest {
    @BeforeEach
    void setUp() throws Exception {
        TdmTables.recreate();
    }

    @Test
    void copiesSourceColumnsFromBalanceA() {
        // Only fid is set here, so any values the assertions find must come from the upgrade.
        DB.execute(TdmTables.ROUTE, "insert into t_tdm_balance (fid) values (?), (?)", new Object[]{1L, 2L});
        DB.execute(TdmTables.ROUTE, "insert into t_tdm_balance_a values (?, ?, ?), (?, ?, ?)",
                new Object[]{1L, "EAS", "1", 2L, "NC", "2"});

        UpgradeResult result = new AccountBalanceMergeUpgradeServiceImpl().beforeExecuteSqlWithResult("1.0", "1", "taxc", null);

        assertTrue(result.isSuccess());
        assertEquals("account balance update success.", result.getLog());
        // Both columns are joined with '/' so one string checks them together; in PostgreSQL a
        // null on either side makes the whole value null.
        try (DataSet rows = DB.queryDataSet("test", TdmTables.ROUTE,
                "select fsourcesys || '/' || faccountbookstype as copied from t_tdm_balance order by fid")) {
            assertEquals("EAS/1", rows.next().getString("copied"));
            assertEquals("NC/2", rows.next().getString("copied"));
        }
    }

    @Test
    void missingSourceTableFailsWithStackFrames() {
        DB.execute(TdmTables.ROUTE, "drop table t_tdm_balance_a");

        UpgradeResult result = new AccountBalanceMergeUpgradeServiceImpl().beforeExecuteSqlWithResult("1.0", "1", "taxc", null);

        assertFalse(result.isSuccess());
        assertTrue(result.getLog().contains("BaseMergeUpgradeServiceImpl.getExecSqlParams"), result.getLog());
        assertEquals(result.getLog(), result.getErrorInfo());
    }
}
