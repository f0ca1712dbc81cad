// Stand-in for the foundation library: application cache regions kept by the host.
package kd.tmc.fbp.common.helper;

import kd.bos.entity.cache.IAppCache;
import kd.bos.host.Host;

public class TmcAppCache {
    /** The region is looked up on each call, so a static cache field follows the host's current state. */
    public static IAppCache get(String app, String region, String type) {
        String name = app + "/" + region + "/" + type;
        return new IAppCache() {
            public void put(String key, Object value) {
                Host.get().cache(name).put(key, value);
            }

            public <T> T get(String key, Class<T> type) {
                Object value = Host.get().cache(name).get(key);
                return value == null || type.isInstance(value) ? type.cast(value)
                        : com.alibaba.fastjson.JSON.parseObject(com.alibaba.fastjson.JSON.toJSONString(value), type);
            }
        };
    }
}
