/*
 * Upgrade step that sets FNOWRITEOFF of t_tdm_recordingvoucher to FCREDITLOCALCURRENCY plus
 * FDEBITLOCALCURRENCY on rows where FNOWRITEOFF and FWRITEOFF are both 0.
 * beforeExecuteSqlWithResult counts the voucher rows first and runs the base mergeDataTemplate
 * only below ten million rows. That template calls getExecSqlParams, overridden here to build
 * two-element ranges, and then the single-statement SQL. The class keeps its own logger, route,
 * batch constants and servicename apart from the base class's copies.
 */
package kd.taxc.tdm.mservice.upgrade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.UpgradeResult;

public class RecordingUpgradeServiceImpl extends BaseMergeUpgradeServiceImpl {


    /**
     * log recorder
     */
    protected static final Log logger = LogFactory.getLog(RecordingUpgradeServiceImpl.class);
    /**
     * Same one-million batch size as the base class. The base constants are private, so these
     * copies drive the override below.
     */
    private static final int BATCH_EXEC_NUMS = 1000000;
    private static final int BATCH_INTERVAL = 3;

    private static DBRoute route = DBRoute.of("taxc");

    /**
     * Initialised after the base constructor has run, from the same getServicename(). Used by the
     * count query and the range queries in this class.
     */
    private String servicename = getServicename();

    /**
     * Touches only rows with fnowriteoff = 0 and fwriteoff = 0. A rerun leaves rows it already
     * updated alone, unless their credit plus debit sum was 0, in which case it writes 0 again.
     */
    private static final String SINGLE_UPDATE_SQL = "UPDATE t_tdm_recordingvoucher t "
            + " SET FNOWRITEOFF = FCREDITLOCALCURRENCY + FDEBITLOCALCURRENCY "
            + " WHERE fnowriteoff = 0 and fwriteoff = 0 ";

    /**
     * 按id范围分批更新sql
     */
    private static final String SPLIT_UPDATE_SQL = "UPDATE t_tdm_recordingvoucher t "
            + " SET FNOWRITEOFF = FCREDITLOCALCURRENCY + FDEBITLOCALCURRENCY "
            + " WHERE fid >= ? and fid < ? and fnowriteoff = 0 and fwriteoff = 0 ";

    private static final String VOUCHER_DATA_UPGRADE_SUCCESS = "voucher data update success";

    /**
     * A failed count query ends the step early with success set to true and the stack frames as
     * log and error info. At ten million rows or more no update runs, and the success message is
     * returned.
     */
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
                                                    String sqlFileName) {

        result = new UpgradeResult();
        boolean updateSuccess = true;
        String log = VOUCHER_DATA_UPGRADE_SUCCESS;
        String info = VOUCHER_DATA_UPGRADE_SUCCESS;
        //只自动更新一千万以下的数据
        String countSql = "select count(*) as count from t_tdm_recordingvoucher";
        long count;
        try (DataSet countSet = DB.queryDataSet(servicename, route,countSql)) {
            Iterator<Row> iterator = countSet.iterator();
            // Reads the first row without calling hasNext, relying on a count(*) query always
            // returning one row. Any exception here, including one from the query itself, is
            // caught below.
            count = iterator.next().getLong("count");
            logger.info("凭证表数据总数为："+count);
        } catch (Exception e) {
            log = getStackTraceMessage(e);
            info = log;
            logger.info("查询凭证表数据总数超时或其他异常");

            //输出日志赋值给result，在日志中观察
            result.setLog(log);
            //告知升级的成功/失败
            result.setSuccess(true);
            result.setEl("");
            result.setErrorInfo(info);

            return result;
        }
        // Example: 9,999,999 rows run the template, while 10,000,000 rows skip it with
        // updateSuccess still true.
        if (count < 10000000) {
            try {
                logger.info("凭证表数据量小于一千万，自动更新");
                updateSuccess = mergeDataTemplate();
            } catch (Exception e) {
                updateSuccess = false;
                log = getStackTraceMessage(e);
                info = log;
            }
        }

        //输出日志赋值给result，在日志中观察
        result.setLog(log);
        //告知升级的成功/失败
        result.setSuccess(updateSuccess);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    boolean success = true;

    /**
     * Same as the base method, except each batch holds two ids to match the two placeholders of
     * SPLIT_UPDATE_SQL.
     */
    @Override
    public Map<Integer, Object[]> getExecSqlParams(String splitTablename, String idcol) {
        String countSql = new StringBuilder("select count(1) as count,min(").append(idcol).append(") as minid,max(")
                .append(idcol).append(") as maxid from ").append(splitTablename).toString();
        long count = 0L;
        long minid = 0L;
        long maxid = 0L;
        try (DataSet countSet = DB.queryDataSet(servicename, route, countSql)) {
            Iterator<Row> iterator = countSet.iterator();
            Row row;
            while (iterator.hasNext()) {
                row = iterator.next();
                count = row.getLong("count");
                //当前值只会是0/1,没必要判断多条
                if (count > 0) {
                    minid = row.getLong("minid");
                    maxid = row.getLong("maxid");
                    break;
                }
            }
        }
        //条数<=0，返回空集合
        if (count <= 0) {
            return Collections.emptyMap();
        }
        //条数<批次数*1，放到一批，直接批次数：1,开始id：minid,结束id：maxid+1
        if (count <= BATCH_EXEC_NUMS) {
            return Collections.singletonMap(1, new Object[]{minid, maxid + 1});
        }
        // Example: 9,500,000 rows give 10 batches. After the step-3 interleave below, keys 1..10
        // hold batches 1,4,7,10,2,5,8,3,6,9.
        int batchs = new BigDecimal(count).divide(new BigDecimal(BATCH_EXEC_NUMS), RoundingMode.CEILING).intValue();
        Map<Integer, Object[]> params = new HashMap<>(batchs);
        //前面保证分批数据条数>=批次数*1,并且此处下一批的开始id为本批次的结束id
        Map<Integer, Object[]> paramsReorder = new HashMap<>(batchs);
        long idFrom = minid,
                idTo = 0;
        Object[] param;
        //查询即将开始的1,...,分批操作每批次id限制范围的结束id
        String nextIdSql = new StringBuilder("select top 1,").append(BATCH_EXEC_NUMS).append(" ").append(idcol)
                .append(" as id from ").append(splitTablename).append(" where ").append(idcol).append(" >= ?")
                .append(" order by ").append(idcol).toString();
        for (int i = 1; i <= batchs; i++) {
            param = new Object[2];
            if (i == batchs) {
                //最后一批端点数为最大id+1，防止有最大id有更新也作用到，
                idTo = maxid + 1L;
            } else {
                // If this lookup returns no row, idTo keeps the value from the previous pass, so
                // the range for this batch may be empty.
                try (DataSet nextIdtoSet = DB.queryDataSet(servicename, route, nextIdSql,new Object[]{idFrom})) {
                    Iterator<Row> iterator = nextIdtoSet.iterator();
                    while (iterator.hasNext()) {
                        Row row = iterator.next();
                        idTo = row.getLong("id");
                        //当前值只会是0/1,没必要判断多条
                        break;
                    }
                }
            }
            //存储个批次的批次参数
            param[0] = idFrom;
            param[1] = idTo;
            params.put(i, param);
            //终点作为下一批开始
            idFrom = idTo;
        }

        //打印日志，分批id
        StringBuilder paramBuilder = new StringBuilder(servicename).append(':');
        params.values().forEach(range -> paramBuilder.append(Arrays.toString(range)));
        logger.info(paramBuilder.toString());

        //重排序大致实现前端更新错误分批更新规则
        int index = 1;
        //用1-3,表示3个批次
        for (int i = 1; i <= BATCH_INTERVAL; i++) {
            //每个批次按批次分间隔移动
            for (int j = i; j <= batchs; j += BATCH_INTERVAL) {
                param = params.get(j);
                paramsReorder.put(index, param);
                index++;
            }
        }

        return paramsReorder;
    }

    /**
     * Table counted and split by getExecSqlParams through mergeDataTemplate; the SQL texts update
     * this same table.
     */
    @Override
    public String getSplitTablename() {
        return "t_tdm_recordingvoucher";
    }

    @Override
    public String getSwitchName() {
        // Passed to isIgnoreExecUpgrade and updateSwitch, which this class inherits unchanged and
        // which do nothing with it. Also used as a log prefix.
        return "tdm_recording_voucher_new";
    }

    @Override
    public String getSingleUpdateSql() {
        return SINGLE_UPDATE_SQL;
    }

    @Override
    public String getSplitUpdateSql() {
        return SPLIT_UPDATE_SQL;
    }

    @Override
    public String getServicename() {
        return this.getClass().getName();
    }
}
