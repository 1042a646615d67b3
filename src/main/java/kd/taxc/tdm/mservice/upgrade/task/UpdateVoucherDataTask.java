/*
 * Runs a one-off data upgrade that splits one table's rows into id ranges and applies an update
 * SQL to them, reporting progress as it goes. execute delegates to execSqlTaskOnProgress, which
 * gets the table, switch name and SQL from RecordingUpgradeServiceImpl and builds the ranges with
 * getExecSqlParams. It then runs nothing, one unbounded update, or executeSplitSql.
 * executeSplitSql passes groups of batch indexes to concurrentHandleSql, which removes each
 * succeeded batch from the shared params map, so later rounds retry only failures. Progress moves
 * through 0–4, about 4–60, up to 90 and then 100; success marks the switch and is reported as
 * custom data.
 */
package kd.taxc.tdm.mservice.upgrade.task;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.taxc.tdm.common.util.EmptyCheckUtils;
import kd.taxc.tdm.mservice.upgrade.RecordingUpgradeServiceImpl;

/**
 * Keeps one progress value that every stage of a run reads and raises.
 */
public class UpdateVoucherDataTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(UpdateVoucherDataTask.class);
    /**
     * 多线程执行线程池线程数量
     */
    private static final int THREAD_NUMS = 5;
    /**
     * 执行错误容忍次数
     */
    private static final int MAX_ERROR_TIMES = 3;

    /**
     * 单次执行的数据量
     */
    private static final int BATCH_EXEC_NUMS = 100_0000;
    /**
     * 多段式分批的间隔：第一次取1、4、7...，第二次取2、5、8...
     */
    private static final int BATCH_INTERVAL = 3;
    /**
     * Every count, range and update query goes to the taxc route.
     */
    private static DBRoute route = DBRoute.of("taxc");
    /**
     * Used as the thread pool name suffix, the log prefix and the query source name.
     */
    private static String servicename = UpdateVoucherDataTask.class.getName();

    /**
     * Last reported percentage; setProgress only ever raises it, within 0 to 100.
     */
    private int progress = 0;

    /**
     * Both arguments are unused; every input comes from RecordingUpgradeServiceImpl.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        /*
         * sql语句的执行逻辑：
         * 如果分批数为0，则不执行sql；
         * 如果分批数为1，则直接执行单次升级sql；
         * 如果分批数大于1，则按起止id分批并发执行。
         */
        execSqlTaskOnProgress();
    }

    /**
     * 升级sql执行
     */
    private void execSqlTaskOnProgress() {
        final long beginTime = System.currentTimeMillis();
        feedbackProgress(0, ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "UpdateVoucherDataTask_0", "taxc-tdm-mservice"), null);
        final RecordingUpgradeServiceImpl recordingUpgradeService = new RecordingUpgradeServiceImpl();
        final String splitTableName = recordingUpgradeService.getSplitTablename();
        feedbackProgress(getAndSetProgress(4));
        // The ranges are built before the ignore check below, so their count queries run even when
        // the upgrade is skipped. This call itself moves progress from 4 to about 60.
        final Map<Integer, Object[]> params = getExecSqlParams(splitTableName, "fid");
        feedbackProgress(getAndSetProgress(60));
        final String switchName = recordingUpgradeService.getSwitchName();
        logger.info(switchName + "获取分批的起止id集合耗费时间：" + (System.currentTimeMillis() - beginTime));
        logger.info(switchName + "总批次：" + params.size());
        boolean execResult = false;
        if (recordingUpgradeService.isIgnoreExecUpgrade(switchName)) {
            execResult = true;
            feedbackProgress(getAndSetProgress(100));
        } else {
            if (EmptyCheckUtils.isEmpty(params)) {
                execResult = true;
                feedbackProgress(getAndSetProgress(100));
            } else if (params.size() == 1) {
                // A single batch means at most BATCH_EXEC_NUMS rows, so one statement with no id
                // parameters updates the whole table.
                DB.execute(route, recordingUpgradeService.getSingleUpdateSql());
                execResult = true;
                feedbackProgress(getAndSetProgress(100));
            } else {
                // This is the only path where execResult can end false. Here params is the mutable
                // map from getExecSqlParams, and executeSplitSql empties it as batches succeed.
                execResult = this.executeSplitSql(recordingUpgradeService.getSplitUpdateSql(), params);
            }
            logger.info(switchName + "总批次执行耗费时间：" + (System.currentTimeMillis() - beginTime));
        }
        // 进度置为100%
        feedbackProgress(getAndSetProgress(100));
        checkIsStop();
        // Batches still failing after the retry rounds leave the switch unmarked, so a later run
        // upgrades their rows.
        if (execResult) {
            recordingUpgradeService.updateSwitch(switchName);
        }
        final HashMap<String, Object> result = new HashMap<>();
        result.put("success", execResult);
        feedbackCustomdata(result);
    }

    /**
     * 默认分批执行sql,适用于填充字段的升级任务
     *
     * @param splitUpdateSql 适用于按照id范围分批执行的sql，SQL中第一占位符为开始id，第二占位符为结束id
     * @param params         key：索引，value：sql参数
     * @return 是否全部执行成功
     */
    protected boolean executeSplitSql(final String splitUpdateSql, final Map<Integer, Object[]> params) {
        final int size = params.size();
        ThreadPool pool = null;
        try {
            String tenantId = "Default";
            final RequestContextInfo rci = RequestContextInfo.get();
            if (rci != null) {
                tenantId = rci.getTenantId();
            }
            final String poolname = new StringBuilder(tenantId).append('.').append(servicename).toString();
            // The pool name is the tenant id plus the class name, with Default as the tenant when
            // there is no request context.
            pool = ThreadPools.newCachedThreadPool(poolname, THREAD_NUMS, 10);
            final Set<Integer> execIndexes = new HashSet<>(THREAD_NUMS);
            int errtimes = 0;
            // Each pass is one round over the remaining batches. errtimes counts rounds, not
            // failures, so at most MAX_ERROR_TIMES rounds run; batches still present after the
            // third round are logged with the SQL, and false is returned.
            while (!params.isEmpty()) {
                if (errtimes >= MAX_ERROR_TIMES) {
                    final StringBuilder errlogBuilder = new StringBuilder(servicename).append(" error:");
                    params.values().forEach(param -> errlogBuilder.append(Arrays.toString(param)));
                    errlogBuilder.append(splitUpdateSql);
                    final String errlog = errlogBuilder.toString();
                    logger.error(errlog);
                    return false;
                }
                execIndexes.clear();
                int firstIndex = 0;

                // Each round spreads 30 points over size indexes. For example, size 12 gives 2.5
                // per index.
                double step = 30.0D / size;
                logger.info("this.size11:" + size);
                logger.info("this.step11:" + step);

                double tempStep = 0.0D;
                // Pass 1 scans every index. Pass 2 runs only while a partial group is pending: it
                // fills that group with lower indexes still in params, which are batches that
                // failed earlier in this round.
                for (int i = 1; i <= 2; ++i) {
                    // firstIndex is the first index of the pending group. It is 0 once the group
                    // is flushed, which makes j < firstIndex false and ends pass 2.
                    for (int j = 1; j <= size && (i != 2 || j < firstIndex); ++j) {
                        if (params.containsKey(j)) {
                            if (firstIndex == 0) {
                                firstIndex = j;
                            }
                            execIndexes.add(j);
                        }
                        tempStep += step;
                        logger.info("this.tempStep11:" + tempStep);
                        // Runs five batches at once and waits for all of them before scanning on.
                        if (execIndexes.size() == THREAD_NUMS) {
                            concurrentHandleSql(pool, splitUpdateSql, params, execIndexes);
                            execIndexes.clear();
                            firstIndex = 0;

                            // Only the whole part of tempStep is added, and the fraction carries
                            // over. With step 2.5, five indexes give 12.5: progress rises by 12
                            // and 0.5 is kept.
                            feedbackProgress(getAndSetProgress(getProgress() + (int) tempStep));
                            tempStep -= (int) tempStep;
                            logger.info("this.tempStep12:" + tempStep);
                        }
                    }
                }
                // Flushes a final group of fewer than THREAD_NUMS batches.
                if (execIndexes.size() > 0) {
                    concurrentHandleSql(pool, splitUpdateSql, params, execIndexes);
                }
                errtimes++;
            }
            return true;
        } finally {
            if (pool != null) {
                pool.close();
            }
        }
    }

    /**
     * 多线程执行sql
     *
     * @param pool：执行用的线程池
     * @param sql：要执行的sql
     * @param params：所有参数的集合，key：索引，value：sql参数
     * @param execIndexes：本次执行的参数索引集合
     */
    private void concurrentHandleSql(final ThreadPool pool, final String sql, final Map<Integer, Object[]> params, final Set<Integer> execIndexes) {
        final Map<Integer, Future<Boolean>> execFutureMap = new HashMap<>(THREAD_NUMS);
        // All batches are submitted first, so they run in parallel up to the pool size.
        for (final int index : execIndexes) {
            final Object[] param = params.get(index);
            final Future<Boolean> future = pool.submit(new Callable<Boolean>() {

                @Override
                public Boolean call() throws Exception {
                    final StringBuilder execBuilder = new StringBuilder(servicename).append(" exec:").append(Arrays.toString(param)).append(sql);
                    final long beginTime = System.currentTimeMillis();
                    logger.info(execBuilder.toString());
                    DB.execute(route, sql, param);
                    logger.info("单批执行的耗费时间：" + (System.currentTimeMillis() - beginTime));
                    return true;
                }
            });
            execFutureMap.put(index, future);
        }

        // Waiting and removal happen in the calling thread, so the params HashMap is never changed
        // from worker threads.
        for (final Map.Entry<Integer, Future<Boolean>> futureEntry : execFutureMap.entrySet()) {
            final int index = futureEntry.getKey();
            try {
                // The callable returns true only when DB.execute completes normally; the removed
                // index is not picked again in later rounds.
                if (futureEntry.getValue().get()) {
                    params.remove(index);
                }
            } catch (final InterruptedException | ExecutionException e) {
                logger.info(e.toString());
                for (final StackTraceElement trace : e.getStackTrace()) {
                    logger.info(trace.toString());
                }
            }
        }
    }

    private int getProgress() {
        return progress;
    }

    private void setProgress(int progress) {
        logger.info("this.progress:" + this.progress + ";progress:" + progress);
        // Lower values are ignored, so progress never goes backwards; the result is then clamped
        // to 0–100.
        if (this.progress < progress) {
            this.progress = progress;
        }
        if (this.progress > 100) {
            this.progress = 100;
        } else if (this.progress < 0) {
            this.progress = 0;
        }
    }

    private int getAndSetProgress(int progress) {
        setProgress(progress);
        return getProgress();
    }

    /**
     * 获取分批的执行参数
     *
     * @param splitTablename
     * @param idcol
     * @return Map<Integer, Object[]>：key：索引（从1开始），value：sql参数,参数1：from ，参数2：to
     */
    public Map<Integer, Object[]> getExecSqlParams(final String splitTablename, final String idcol) {
        // One query gives the row count and the id bounds that the ranges are built from.
        final String countSql = new StringBuilder("select count(1) as count,min(").append(idcol).append(") as minid,max(").append(idcol).append(") as maxid from ").append(splitTablename).toString();
        long count = 0, minid = 0, maxid = 0;
        try (DataSet countSet = DB.queryDataSet(servicename, route, countSql)) {
            for (final Row row : countSet) {
                count = row.getLong("count");
                if (count > 0) {
                    minid = row.getLong("minid");
                    maxid = row.getLong("maxid");
                    break;
                }
            }
        }
        // An empty table gives an empty map, which the caller treats as done.
        if (count <= 0) {
            return Collections.emptyMap();
        }
        if (count <= BATCH_EXEC_NUMS) {
            // The end is maxid + 1, matching the last batch of the multi-batch path below.
            return Collections.singletonMap(1, new Object[]{minid, maxid + 1});
        }
        // Rounds up. For example, 2,500,001 rows give 3 batches.
        final int batchs = new BigDecimal(count).divide(new BigDecimal(BATCH_EXEC_NUMS), RoundingMode.CEILING).intValue();
        logger.info("this.batchs:" + batchs);
        // Spreads 56 points over the batches. For example, 3 batches give 18.67 each, adding 18,
        // 19 and 19, so progress goes from 4 to 60.
        double step = 56.0D / batchs;
        logger.info("this.step:" + step);

        double tempStep = 0.0D;
        final Map<Integer, Object[]> params = new HashMap<>(batchs);
        final Map<Integer, Object[]> paramsReorder = new HashMap<>(batchs);
        long idFrom = minid, idTo = 0;
        // Uses the top clause with BATCH_EXEC_NUMS to pick the id that ends a batch starting at
        // idFrom.
        final String nextIdSql = new StringBuilder("select top 1,").append(BATCH_EXEC_NUMS).append(" ").append(idcol).append(" as id from ").append(splitTablename).append(" where ").append(idcol).append(" >= ?").append(" order by ").append(idcol).toString();
        for (int i = 1; i <= batchs; ++i) {
            final Object[] param = new Object[2];
            // The last batch ends one past maxid, whatever rows the earlier batches covered.
            if (i == batchs) {
                idTo = maxid + 1;
            } else {
                // If no row comes back, idTo keeps its previous value.
                try (DataSet nextIdtoSet = DB.queryDataSet(servicename, route, nextIdSql, new Object[]{idFrom})) {
                    if (nextIdtoSet.hasNext()) {
                        final Row row = nextIdtoSet.next();
                        idTo = row.getLong("id");
                    }
                }
            }
            param[0] = idFrom;
            param[1] = idTo;
            params.put(i, param);

            // Ranges are chained, so each batch starts exactly where the previous one ended.
            idFrom = idTo;
            tempStep += step;
            logger.info("this.tempStep be:" + tempStep);
            feedbackProgress(getAndSetProgress(getProgress() + (int) tempStep));
            tempStep -= (int) tempStep;
            logger.info("this.tempStep:" + tempStep);
        }
        final StringBuilder paramBuilder = new StringBuilder(servicename).append(':');
        params.values().forEach(param -> paramBuilder.append(Arrays.toString(param)));
        logger.info(paramBuilder.toString());

        // Renumbers the batches 1..batchs, taking every third range per pass. With 7 batches the
        // order is 1,4,7,2,5,3,6, so ranges that are next to each other rarely land in the same
        // concurrent group.
        int index = 1;
        for (int i = 1; i <= BATCH_INTERVAL; ++i) {
            for (int j = i; j <= batchs; j += BATCH_INTERVAL) {
                final Object[] param = params.get(j);
                paramsReorder.put(index, param);
                ++index;
            }
        }
        return paramsReorder;
    }

}
