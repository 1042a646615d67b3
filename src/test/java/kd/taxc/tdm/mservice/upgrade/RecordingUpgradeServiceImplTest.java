/*
 * Tests RecordingUpgradeServiceImpl on t_tdm_recordingvoucher: which rows get fnowriteoff filled,
 * and that a missing table still counts as success with stack frames in the log.
 */
package kd.taxc.tdm.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.tdm.mservice.TdmTables;

class RecordingUpgradeServiceImplTest {
    @BeforeEach
    void setUp() throws Exception {
        TdmTables.recreate();
    }

    @Test
    void fillsNoWriteoffOnlyWhereBothAreZero() {
        // Of the three rows, only the first has zeros in both the second and third values, so only
        // it is expected to change, to 10 + 5 = 15; the others keep 3 and 0.
        DB.execute(TdmTables.ROUTE, "insert into t_tdm_recordingvoucher values (?, 0, 0, 10, 5), (?, 3, 0, 10, 5), (?, 0, 7, 10, 5)",
                new Object[]{1L, 2L, 3L});

        UpgradeResult result = new RecordingUpgradeServiceImpl().beforeExecuteSqlWithResult("1.0", "1", "taxc", null);

        assertTrue(result.isSuccess());
        try (DataSet rows = DB.queryDataSet("test", TdmTables.ROUTE,
                "select fnowriteoff from t_tdm_recordingvoucher order by fid")) {
            assertEquals(15L, rows.next().getLong("fnowriteoff"));
            assertEquals(3L, rows.next().getLong("fnowriteoff"));
            assertEquals(0L, rows.next().getLong("fnowriteoff"));
        }
    }

    @Test
    void failedCountStillSucceedsWithStackFrames() {
        DB.execute(TdmTables.ROUTE, "drop table t_tdm_recordingvoucher");

        UpgradeResult result = new RecordingUpgradeServiceImpl().beforeExecuteSqlWithResult("1.0", "1", "taxc", null);

        // Unlike the balance upgrade test, this failure is expected to report success.
        assertTrue(result.isSuccess());
        assertTrue(result.getLog().contains("RecordingUpgradeServiceImpl.beforeExecuteSqlWithResult"), result.getLog());
    }
}
