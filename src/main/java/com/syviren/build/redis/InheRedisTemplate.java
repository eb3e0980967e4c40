package com.syviren.build.redis;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Redis 操作, 键和值都是字符串。
 */
@Component
public class InheRedisTemplate {

    @Autowired
    private StringRedisTemplate template;

    /**
     * 分值最高的 count 个成员, 从高到低。
     */
    public Set<String> zgetRev(String key, long count) {
        return template.opsForZSet().reverseRange(key, 0, count - 1);
    }

    public void zset(String key, String value, double score, long timeout, TimeUnit unit) {
        template.opsForZSet().add(key, value, score);
        template.expire(key, timeout, unit);
    }

    public void zdelete(String key, String value) {
        template.opsForZSet().remove(key, value);
    }

    public Long zsize(String key) {
        return template.opsForZSet().zCard(key);
    }

    public void set(String key, String value, long timeout, TimeUnit unit) {
        template.opsForValue().set(key, value, timeout, unit);
    }

    public Boolean setIfAbsent(String key, String value, long timeout, TimeUnit unit) {
        return template.opsForValue().setIfAbsent(key, value, timeout, unit);
    }

    public String getValue(String key) {
        return template.opsForValue().get(key);
    }

    public Boolean delete(String key) {
        return template.delete(key);
    }

    /**
     * 以 prefix 开头的键。
     */
    public Set<String> getStringKeys(String prefix) {
        return template.keys(prefix + "*");
    }
}
