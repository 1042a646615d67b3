/*
 * Spreads a land tax source's land price over all house tax sources on that land by building area,
 * and stores each share on its house row. updateTdsFcsInfo finds the house, then its land, then
 * all houses on the land. It sums their areas and writes one share per house. A missing house or
 * land (404) or a zero area total (400) throws before any update.
 */
package kd.taxc.tdm.business.taxsource;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 房产税源与土地税源业务处理
 */
public class FcsTdsTaxsourceServiceHelper {
    private static final DBRoute route = DBRoute.of("taxc");
    private static final String servicename = FcsTdsTaxsourceServiceHelper.class.getName();

    /**
     * 按建筑面积把土地地价分摊到该土地上的每个房产税源，分摊额 = 地价 × 建筑面积 / 建筑面积合计，保留2位，四舍五入
     *
     * @param fcsId   房产税源id
     * @param message 追加每个房产税源的编号与分摊地价
     * @return key：房产税源id，value：分摊地价
     */
    public static Map<Long, BigDecimal> updateTdsFcsInfo(Long fcsId, StringBuilder message) {
        // A missing house leaves tds null too, so one check covers both lookups.
        Row fcs = queryFirst("select fid, ftdsid from t_tdm_fcs_taxsource where fid = ?", fcsId);
        Row tds = fcs == null ? null : queryFirst("select fid, flandprice from t_tdm_tds_taxsource where fid = ?", fcs.getLong("ftdsid"));
        if (tds == null) {
            throw new KDBizException(new ErrorCode("404", ResManager.loadKDString("房产税源%s或其所在土地税源不存在", "FcsTdsTaxsourceServiceHelper_0", "taxc-tdm-business", fcsId)));
        }
        // Rows are kept because the total must be known before any share is computed.
        List<Row> fcsRows = new ArrayList<>();
        BigDecimal totalArea = BigDecimal.ZERO;
        try (DataSet fcsSet = DB.queryDataSet(servicename, route, "select fid, fnumber, fbuildingarea from t_tdm_fcs_taxsource where ftdsid = ? order by fid", new Object[]{tds.getLong("fid")})) {
            for (Row row : fcsSet) {
                fcsRows.add(row);
                totalArea = totalArea.add(row.getBigDecimal("fbuildingarea"));
            }
        }
        // Guards the division below, for example when the land has a single house of area 0.
        if (totalArea.signum() == 0) {
            throw new KDBizException(new ErrorCode("400", ResManager.loadKDString("土地税源上房产的建筑面积合计为零，无法分摊地价", "FcsTdsTaxsourceServiceHelper_1", "taxc-tdm-business")));
        }
        BigDecimal landPrice = tds.getBigDecimal("flandprice");
        Map<Long, BigDecimal> resultMap = new LinkedHashMap<>();
        for (Row row : fcsRows) {
            // Each house's share is rounded on its own: price 100 over areas 1 and 2 gives 33.33
            // and 66.67, while three equal areas would give 33.33 each, 99.99 in all.
            BigDecimal share = landPrice.multiply(row.getBigDecimal("fbuildingarea")).divide(totalArea, 2, RoundingMode.HALF_UP);
            DB.execute(route, "update t_tdm_fcs_taxsource set flandprice = ? where fid = ?", new Object[]{share, row.getLong("fid")});
            resultMap.put(row.getLong("fid"), share);
            message.append(ResManager.loadKDString("房产税源%1$s分摊地价%2$s；", "FcsTdsTaxsourceServiceHelper_2", "taxc-tdm-business", row.getString("fnumber"), share));
        }
        return resultMap;
    }

    /**
     * Gives the first row of a one-parameter query, or null when there is none.
     */
    private static Row queryFirst(String sql, Object id) {
        try (DataSet dataSet = DB.queryDataSet(servicename, route, sql, new Object[]{id})) {
            return dataSet.hasNext() ? dataSet.next() : null;
        }
    }
}
