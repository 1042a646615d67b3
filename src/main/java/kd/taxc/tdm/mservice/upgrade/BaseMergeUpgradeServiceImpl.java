/*
 * Template for data upgrades that split a table by id into ranges of about one million rows each.
 * mergeDataTemplate gets the ranges of the subclass's table from getExecSqlParams, runs the
 * subclass's single-statement SQL when there is exactly one range, then calls updateSwitch.
 * executeSplitSql and concurrentHandleSql run a range-parameterised SQL over such ranges on a
 * five-thread pool. They retry pending ranges for up to three rounds and write failures into the
 * shared result field, so a subclass must create result first. Subclasses supply the table, switch
 * name, both SQL texts and the service name.
 */
package kd.taxc.tdm.mservice.upgrade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.taxc.tdm.common.util.EmptyCheckUtils;

/**
 * 通用分批次数据升级基础服务
 *
 */
public abstract class BaseMergeUpgradeServiceImpl implements IUpgradeService {
    /**
     * log recorder
     */
    protected static final Log logger = LogFactory.getLog(BaseMergeUpgradeServiceImpl.class);
    /**
     * 批处理更新的每批数据量，100w
     */
    private static final int BATCH_EXEC_NUMS = 1000000;
    /**
     * Step used to interleave the batch order in getExecSqlParams, so consecutive keys in the
     * returned map point at batches three apart.
     */
    private static final int BATCH_INTERVAL = 3;
    /**
     * 异步执行线程数
     */
    private static final int THREAD_NUMS = 5;

    /**
     * 数据批次顺序更新最大错误次数
     */
    private static final int MAX_ERROR_TIMES = 3;
    /**
     * 升级结果
     */
    protected UpgradeResult result;

    private static DBRoute route = DBRoute.of("taxc");

    /**
     * Set by calling the abstract getServicename() while the base class is being constructed,
     * before any subclass field is initialised, so overrides must not depend on their own instance
     * fields. The value prefixes log lines, labels the queries and names the thread pool.
     */
    private String servicename = getServicename();

    /**
     * 按id批处理数据更新模板,会按要处理的总数据量通过id使用top对数据进行分段，
     * 只有一个批次时直接执行getSingleUpdateSql()，多批次时直接返回成功
     * 子类需要修改的属性有getSplitTablename(),getSwitchName(),getSingleUpdateSql()（欲执行的单批更新sql）,getSplitUpdateSql()（欲执行的按批次id执行的sql）
     * @return
     */
    protected boolean mergeDataTemplate() {

        long begin = System.currentTimeMillis();
        //首先查出所有需要升级的数据量
        Map<Integer, Object[]> params = getExecSqlParams(getSplitTablename(), "fid");
        logger.info(getSwitchName() + "获取分批的起止id集合耗费时间：" + (System.currentTimeMillis() - begin));
        logger.info(getSwitchName() + "总批次：" + params.size());
        //升级服务执行结果
        boolean execResult;
        //1、判断是否忽略当前升级控制开关
        if (isIgnoreExecUpgrade(getSwitchName())) {
            // An ignored switch returns success without running SQL and without calling
            // updateSwitch, although the range query above has already run.
            execResult = true;
        } else {
            // Every branch that completes sets execResult to true, so updateSwitch runs whenever
            // no exception occurs. An exception from DB.execute propagates to the caller and skips
            // updateSwitch.
            if (EmptyCheckUtils.isEmpty(params)) {
                //2，1、总批次为空老数据，直接返回成功
                execResult = true;
            } else if (params.size() == 1) {
                //2，2、只有一个批次的数据直接顺序单线程更新即可
                DB.execute(route, getSingleUpdateSql());
                execResult = true;
            } else {
                //2，3、多批次不执行分批更新，直接返回成功
                execResult = true;
            }
            logger.info(getSwitchName() + "总批次执行耗费时间：" + (System.currentTimeMillis() - begin));
            if (execResult) {
                updateSwitch(getSwitchName());
            }
        }
        return execResult;
    }

    /**
     * 通过查询数据库获取总更新的数据需要的批次参数
     *
     * @param splitTablename 
     * @param idcol          
     * @return
     */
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
            // This single range holds only [minid, maxid + 1]. mergeDataTemplate checks just the
            // map's size in this case and runs getSingleUpdateSql(), which takes no parameters.
            return Collections.singletonMap(1, new Object[]{minid, maxid + 1});
        }
        // Rounds the batch count up: 2,500,001 rows give ceil(2.500001) = 3 batches, and the last
        // one takes the remainder.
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
        // Ranges are half-open [idFrom, idTo) and chained, so no id from minid to maxid falls
        // outside all of them. If nextIdSql returns no row, idTo keeps its previous value (0 on
        // the first pass).
        for (int i = 1; i <= batchs; i++) {
            // Four slots because getSplitUpdateSql() takes four placeholders: the lower and upper
            // bound twice, as in the subquery and outer WHERE of the balance upgrade's SQL.
            param = new Object[4];
            if (i == batchs) {
                //最后一批端点数为最大id+1，防止有最大id有更新也作用到，
                idTo = maxid + 1L;
            } else {
                try (DataSet nextIdtoSet = DB.queryDataSet(servicename, route, nextIdSql, new Object[]{idFrom})) {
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
            param[2] = idFrom;
            param[3] = idTo;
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
                // Batches are interleaved with step BATCH_INTERVAL: with 7 batches, new keys 1..7
                // hold batches 1,4,7,2,5,3,6.
                param = params.get(j);
                paramsReorder.put(index, param);
                index++;
            }
        }

        // Keys stay 1..batchs with no gaps, and each original batch appears exactly once, because
        // the three start values cover every remainder of the step.
        return paramsReorder;
    }

    /**
     * 轮流择优排序，并启动5线程更新
     *
     * @param splitUpdateSql
     * @param params
     * @return
     */
    protected boolean executeSplitSql(String splitUpdateSql, Map<Integer, Object[]> params) {
        // size is taken once, so the key scan below covers the original keys 1..size even after
        // successful batches are removed from params.
        int size = params.size();
        ThreadPool pool = null;
        try {
            String tenantId = "Default";
            RequestContextInfo rci = RequestContextInfo.get();
            if (rci != null) {
                tenantId = rci.getTenantId();
            }
            String poolname = new StringBuilder(tenantId).append('.').append(servicename).toString();

            pool = ThreadPools.newCachedThreadPool(poolname, THREAD_NUMS, THREAD_NUMS * 2);
            Set<Integer> execIndexes = new HashSet<>(THREAD_NUMS);
            // errtimes counts rounds, not failures. A round in which every batch succeeds empties
            // params and ends the loop, but three rounds that each leave a batch pending make the
            // method return false.
            int errtimes = 0;
            //+判空防止重复错误执行
            while (!params.isEmpty()) {
                if (errtimes >= MAX_ERROR_TIMES) {
                    StringBuilder errlogBuilder = new StringBuilder(servicename).append(" error:");
                    params.values().forEach(range -> errlogBuilder.append(Arrays.toString(range)));
                    errlogBuilder.append(splitUpdateSql);
                    String errlog = errlogBuilder.toString();
                    result.setLog(errlog);
                    result.setErrorInfo(errlog);
                    logger.error(errlog);
                    return false;
                }
                execIndexes.clear();
                int firstIndex = 0;
                //判空防止重复错误执行
                for (int i = 1; i <= (MAX_ERROR_TIMES - 1); i++) {
                    for (int j = 1; j <= size; j++) {
                        //根据本次更新结果末尾部分添加firstIndex个+执行失败的元素
                        if (i == (MAX_ERROR_TIMES - 1) && j >= firstIndex) {
                            break;
                        }
                        if (params.containsKey(j)) {
                            if (firstIndex == 0) {
                                firstIndex = j;
                            }
                            execIndexes.add(j);
                        }
                        if (execIndexes.size() == THREAD_NUMS) {
                            concurrentHandleSql(pool, splitUpdateSql, params, execIndexes);
                            execIndexes.clear();
                            firstIndex = 0;
                        }
                    }
                }
                //最后一轮收尾添加多余的额外重复部分业务，防止业务遗漏
                if (execIndexes.size() > 0) {
                    concurrentHandleSql(pool, splitUpdateSql, params, execIndexes);
                }
                errtimes++;
            }
            return true;
        } finally {
            if (pool != null) {
                // Closed in finally, so the pool is released on the false return and on any
                // exception.
                pool.close();
            }
        }
    }

    /**
     * 多线程同时分批执行更新
     *
     * @param pool
     * @param sql
     * @param params
     * @param execIndexes
     */
    private void concurrentHandleSql(final ThreadPool pool, final String sql, final Map<Integer, Object[]> params,
                                     Set<Integer> execIndexes) {
        // All tasks are submitted before any is waited on, so the batches run in parallel. A key
        // is removed from params only when its future completes normally, so params must be
        // mutable. A DB.execute exception arrives as ExecutionException, is logged frame by frame,
        // and leaves the key pending for the next round.
        Map<Integer, Future<Boolean>> execFutureMap = new HashMap<>(THREAD_NUMS);
        for (int index : execIndexes) {
            final Object[] param = params.get(index);
            Future<Boolean> future = pool.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    StringBuilder execBuilder = new StringBuilder(servicename).append(" exec:")
                            .append(Arrays.toString(param)).append(sql);
                    long beginTime = System.currentTimeMillis();
                    logger.info(execBuilder.toString());
                    // Each param array is bound in order to the placeholders of sql, so its length
                    // must match their count.
                    DB.execute(route, sql, param);
                    logger.info("单批执行的耗费时间：" + (System.currentTimeMillis() - beginTime));
                    return true;
                }
            });
            execFutureMap.put(index, future);
        }
        for (Map.Entry<Integer, Future<Boolean>> futureEntry : execFutureMap.entrySet()) {
            int index = futureEntry.getKey();
            try {
                boolean execSuc = futureEntry.getValue().get();
                if (execSuc) {
                    //成功则将维护成功的index批次移除
                    params.remove(index);
                }
            } catch (InterruptedException | ExecutionException e) {
                logger.info(e.toString());
                for (StackTraceElement trace : e.getStackTrace()) {
                    logger.info(trace.toString());
                }
            }
        }
    }


    /**
     * 判断是否忽略执行升级
     */
    public boolean isIgnoreExecUpgrade(String switchname) {

        // Never skips by default; subclasses may override this to check their switch.
        return false;

    }

    /**
     * 更新配置表标志，默认不处理
     *
     * @param switchname
     */
    public void updateSwitch(String switchname) {
    }

    /**
     * 将错误堆栈打印成字符串
     *
     * @param e
     * @return
     */
    protected String getStackTraceMessage(Exception e) {
        // Only the frames are joined, one per line; the exception's type and message are not
        // included.
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement element : e.getStackTrace()) {
            sb.append(element).append('\n');
        }
        return sb.toString();
    }

    /**
     * 获取需要分批更新的表
     *
     * @return
     */
    protected abstract String getSplitTablename();

    /**
     * 获取是否更新成功的标记开关名
     *
     * @return
     */
    protected abstract String getSwitchName();
    /**
     * 获取数据小于100w条的时候一次性更新的sql语句
     *
     * @return
     */
    protected abstract String getSingleUpdateSql();
    /**
     * 获取按范围分批次的id批量执行的sql要求有四个?参数，起始id，结束id
     *
     * @return
     */
    protected abstract String getSplitUpdateSql();

    protected abstract String getServicename();
}
