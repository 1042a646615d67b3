package kd.bos.db;

/**
 * 平台替身：数据库路由。平台外所有路由都指向同一个库，见 {@link DB}。
 */
public class DBRoute {
    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
