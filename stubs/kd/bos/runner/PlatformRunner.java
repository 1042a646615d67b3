package kd.bos.runner;

import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.tdm.mservice.taxsource.FcsTdsTaxsourceService;
import kd.taxc.tdm.mservice.taxsource.impl.FcsTdsTaxsourceServiceImpl;
import kd.taxc.tdm.mservice.upgrade.AccountBalanceMergeUpgradeServiceImpl;
import kd.taxc.tdm.mservice.upgrade.RecordingUpgradeServiceImpl;
import kd.taxc.tdm.mservice.upgrade.task.UpdateVoucherDataTask;

/**
 * 平台替身：代替平台的升级程序、调度器和微服务调用方启动本模块的各项作业。
 * 用法：upgrade balance | upgrade voucher | task | fcs &lt;房产税源id&gt;
 */
public class PlatformRunner {
    public static void main(String[] args) {
        String job = args.length > 1 ? args[0] + " " + args[1] : args.length == 1 ? args[0] : "";
        if ("upgrade balance".equals(job) || "upgrade voucher".equals(job)) {
            IUpgradeService service = "upgrade balance".equals(job) ? new AccountBalanceMergeUpgradeServiceImpl()
                    : new RecordingUpgradeServiceImpl();
            UpgradeResult result = service.beforeExecuteSqlWithResult("1.0", "1", "taxc", null);
            System.out.println("success: " + result.isSuccess());
            System.out.println("log: " + result.getLog());
        } else if ("task".equals(job)) {
            new UpdateVoucherDataTask().execute(new RequestContext(), new HashMap<>());
        } else if (args.length == 2 && "fcs".equals(args[0])) {
            FcsTdsTaxsourceService service = new FcsTdsTaxsourceServiceImpl();
            System.out.println(service.updateFcsTdsInfo(Long.valueOf(args[1])));
        } else {
            System.out.println("usage: upgrade balance | upgrade voucher | task | fcs <id>");
        }
    }
}
