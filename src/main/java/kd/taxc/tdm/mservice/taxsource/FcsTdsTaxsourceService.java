package kd.taxc.tdm.mservice.taxsource;

import java.util.Map;

/**
 * 房产税源与土地税源微服务
 */
public interface FcsTdsTaxsourceService {
    /**
     * 按建筑面积分摊房产所在土地的地价，更新到该土地上的每个房产税源
     *
     * @param fcsId 房产税源id
     * @return success、code、message，data：房产税源id与分摊地价
     */
    Map<String, Object> updateFcsTdsInfo(Long fcsId);
}
