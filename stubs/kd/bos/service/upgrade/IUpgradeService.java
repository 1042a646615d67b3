package kd.bos.service.upgrade;

/**
 * 平台替身：数据升级服务，由平台升级程序在执行升级 sql 前调用。
 */
public interface IUpgradeService {
    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
