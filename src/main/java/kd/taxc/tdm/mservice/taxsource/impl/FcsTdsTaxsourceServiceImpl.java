/*
 * Refreshes the FCS/TDS data for one record through FcsTdsTaxsourceServiceHelper.updateTdsFcsInfo
 * and wraps the result in a ServiceResultUtils map. The result map holds the helper's message text
 * and its Long-to-BigDecimal map.
 */
package kd.taxc.tdm.mservice.taxsource.impl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.tdm.business.taxsource.FcsTdsTaxsourceServiceHelper;
import kd.taxc.tdm.mservice.taxsource.FcsTdsTaxsourceService;

public class FcsTdsTaxsourceServiceImpl implements FcsTdsTaxsourceService {
    @Override
    public Map<String, Object> updateFcsTdsInfo(Long fcsId) {
        StringBuilder message = new StringBuilder();
        Map<Long, BigDecimal> resultMap = new HashMap<>();
        try {
            resultMap = FcsTdsTaxsourceServiceHelper.updateTdsFcsInfo(fcsId, message);
        } catch (KDBizException e) {
            // If the helper throws, resultMap is still the empty map created above. The failure
            // result then carries the exception's error code and message with no data.
            return ServiceResultUtils.returnResultHandler(false, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), resultMap);
        }
        return ServiceResultUtils.returnResultHandler(true, "200", message.toString(), resultMap);
    }
}
