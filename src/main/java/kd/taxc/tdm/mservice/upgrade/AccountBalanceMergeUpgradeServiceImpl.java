/*
 * Upgrade step that copies FSOURCESYS and FACCOUNTBOOKSTYPE from t_tdm_balance_a into the
 * t_tdm_balance row with the same fid. It hands the split table, switch name and SQL texts to
 * BaseMergeUpgradeServiceImpl. That class's mergeDataTemplate, started from
 * beforeExecuteSqlWithResult, counts t_tdm_balance_a and picks the SQL to run.
 */
package kd.taxc.tdm.mservice.upgrade;

import kd.bos.service.upgrade.UpgradeResult;

public class AccountBalanceMergeUpgradeServiceImpl extends BaseMergeUpgradeServiceImpl {

    /**
     * No outer WHERE clause, so it covers all of t_tdm_balance in one statement. The base template
     * runs it when t_tdm_balance_a has at most one million rows.
     */
    private static final String SINGLE_UPDATE_SQL = "UPDATE t_tdm_balance t "
            + " SET (FSOURCESYS,FACCOUNTBOOKSTYPE) = "
            + "(SELECT TC.FSOURCESYS,TC.FACCOUNTBOOKSTYPE "
            + "FROM t_tdm_balance_a tc "
            + " WHERE t.fid = tc.fid) ";

    /**
     * 按id范围分批更新sql
     */
    private static final String SPLIT_UPDATE_SQL = "UPDATE t_tdm_balance t "
            + " SET (FSOURCESYS,FACCOUNTBOOKSTYPE) = "
            + "(SELECT TC.FSOURCESYS,TC.FACCOUNTBOOKSTYPE "
            + "FROM t_tdm_balance_a tc "
            + " WHERE t.fid = tc.fid AND tc.fid >= ? AND tc.fid < ?) WHERE t.fid>= ? AND t.fid < ? ";

    private static final String SWITCH_NAME = "tdm_balance_new";
    private static final String SPLIT_TABLENAME = "t_tdm_balance_a";


    /**
     * 默认的更新成功返回的信息
     */
    private static final String UPGRADE_SUCCESS = "account balance update success.";

    public UpgradeResult beforeExecuteSqlWithResult(final String ver, final String iteration, final String dbKey,
                                                    final String sqlFileName) {
        // result is created before mergeDataTemplate runs because the base class's split path
        // writes its failure log into it. An exception from the template gives a failed result
        // whose log and error info are its stack frames. On success both fields carry
        // UPGRADE_SUCCESS.
        result = new UpgradeResult();
        String log = UPGRADE_SUCCESS;
        String info = UPGRADE_SUCCESS;
        boolean success;
        try {
          success = mergeDataTemplate();
        } catch (Exception e) {
            success = false;
            log = getStackTraceMessage(e);
            info = log;
        }
        //输出日志赋值给result，在日志中观察
        result.setLog(log);
        //告知升级的成功/失败
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    @Override
    public String getSplitTablename() {
        return SPLIT_TABLENAME;
    }

    @Override
    public String getSwitchName() {
        return SWITCH_NAME;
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
