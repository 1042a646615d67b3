/*
 * Tests FcsTdsTaxsourceService against freshly rebuilt tables. Each test seeds one land with a
 * price and house areas, then calls updateFcsTdsInfo. It checks the result map's success, code,
 * message and data entries, and in one case the stored prices.
 */
package kd.taxc.tdm.mservice.taxsource.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.taxc.tdm.mservice.TdmTables;
import kd.taxc.tdm.mservice.taxsource.FcsTdsTaxsourceService;

class FcsTdsTaxsourceServiceImplTest {
    private final FcsTdsTaxsourceService service = new FcsTdsTaxsourceServiceImpl();

    @BeforeEach
    void setUp() throws Exception {
        TdmTables.recreate();
    }

    /**
     * The land gets id 10 and number TDS-1. Houses get ids 1, 2, … and numbers FCS-1, FCS-2, … in
     * the order of the areas, all on land 10.
     */
    private static void insertLand(long landPrice, long... areas) {
        DB.execute(TdmTables.ROUTE, "insert into t_tdm_tds_taxsource values (?, ?, ?)", new Object[]{10L, "TDS-1", landPrice});
        for (int i = 0; i < areas.length; i++) {
            DB.execute(TdmTables.ROUTE, "insert into t_tdm_fcs_taxsource (fid, fnumber, ftdsid, fbuildingarea) values (?, ?, ?, ?)",
                    new Object[]{i + 1L, "FCS-" + (i + 1), 10L, areas[i]});
        }
    }

    @Test
    void sharesLandPriceByBuildingArea() {
        insertLand(1_000_000L, 60L, 40L);

        // Asks for house 2 only, yet both houses are expected in the result and in the table:
        // 1,000,000 × 60/100 = 600000.00 and 1,000,000 × 40/100 = 400000.00.
        Map<String, Object> result = service.updateFcsTdsInfo(2L);

        assertEquals(true, result.get("success"));
        assertEquals("200", result.get("code"));
        String message = (String) result.get("message");
        assertTrue(message.contains("FCS-1") && message.contains("FCS-2"), message);
        Map<?, ?> data = (Map<?, ?>) result.get("data");
        // BigDecimal.equals compares scale too, so the shares must carry exactly two decimals.
        assertEquals(new BigDecimal("600000.00"), data.get(1L));
        assertEquals(new BigDecimal("400000.00"), data.get(2L));
        try (DataSet stored = DB.queryDataSet("test", TdmTables.ROUTE, "select flandprice from t_tdm_fcs_taxsource order by fid")) {
            assertEquals(new BigDecimal("600000.00"), stored.next().getBigDecimal("flandprice"));
            assertEquals(new BigDecimal("400000.00"), stored.next().getBigDecimal("flandprice"));
        }
    }

    @Test
    void sharesAreRoundedHalfUpToCents() {
        insertLand(100L, 1L, 2L);

        Map<?, ?> data = (Map<?, ?>) service.updateFcsTdsInfo(1L).get("data");

        assertEquals(new BigDecimal("33.33"), data.get(1L));
        assertEquals(new BigDecimal("66.67"), data.get(2L));
    }

    @Test
    void failuresGiveErrorCodeAndMessage() {
        // Nothing is seeded yet, so house 99 is not found and code 404 is expected.
        Map<String, Object> unknown = service.updateFcsTdsInfo(99L);
        assertEquals(false, unknown.get("success"));
        assertEquals("404", unknown.get("code"));
        assertTrue(((String) unknown.get("message")).contains("99"));

        // A single house of area 0 makes the area total zero, so code 400 is expected.
        insertLand(1_000_000L, 0L);
        Map<String, Object> zeroArea = service.updateFcsTdsInfo(1L);
        assertEquals(false, zeroArea.get("success"));
        assertEquals("400", zeroArea.get("code"));
    }
}
