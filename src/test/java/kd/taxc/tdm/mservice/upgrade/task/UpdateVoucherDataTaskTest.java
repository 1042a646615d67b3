/*
 * Tests UpdateVoucherDataTask on 10 and on 1,000,001 generated vouchers. After the run, progress
 * must be 100 and the custom data must report success. The counts of filled and untouched rows
 * must also match.
 */
package kd.taxc.tdm.mservice.upgrade.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.taxc.tdm.mservice.TdmTables;

class UpdateVoucherDataTaskTest {
    @BeforeEach
    void setUp() throws Exception {
        TdmTables.recreate();
    }

    @Test
    void upToOneMillionRowsRunsOneUpdate() {
        // Ids run from 1 to 10 and only id 10 has a non-zero fwriteoff, so 9 rows are expected
        // filled and 1 left.
        insertVouchers(10);

        assertTaskUpdates(9, 1);
    }

    @Test
    void overOneMillionRowsRunsIdRangeBatches() {
        // The multiples of 10 up to 1,000,001 number 100,000, leaving 900,001 rows to fill.
        insertVouchers(1_000_001);

        assertTaskUpdates(900_001, 100_000);
    }

    /**
     * fwriteoff非零的每第10行不应更新
     */
    private static void insertVouchers(int rows) {
        // Each row g gets fid g, credit g, debit 1, and fwriteoff 5 when g is a multiple of 10,
        // otherwise 0.
        DB.execute(TdmTables.ROUTE, "insert into t_tdm_recordingvoucher (fid, fcreditlocalcurrency, fdebitlocalcurrency, fwriteoff) "
                + "select g, g, 1, case when g % 10 = 0 then 5 else 0 end from generate_series(1, ?) g", new Object[]{rows});
    }

    private static void assertTaskUpdates(long updated, long skipped) {
        UpdateVoucherDataTask task = new UpdateVoucherDataTask();
        task.execute(new RequestContext(), new HashMap<>());

        assertEquals(100, task.getFeedbackProgress());
        assertEquals(true, task.getFeedbackCustomdata().get("success"));
        try (DataSet counts = DB.queryDataSet("test", TdmTables.ROUTE, "select"
                + " count(*) filter (where fnowriteoff = fcreditlocalcurrency + fdebitlocalcurrency and fwriteoff = 0) as updated,"
                + " count(*) filter (where fnowriteoff = 0 and fwriteoff <> 0) as skipped from t_tdm_recordingvoucher")) {
            Row row = counts.next();
            assertEquals(updated, row.getLong("updated"));
            assertEquals(skipped, row.getLong("skipped"));
        }
    }
}
