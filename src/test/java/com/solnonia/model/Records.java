package com.solnonia.model;

import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.RecordStatus;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Test input: records of the model interfaces backed by a map of getter name to value. Getters
 * that are not given answer zero, false or null; setters are ignored.
 */
public final class Records {

    private Records() {}

    /** An active HOS record of the given type at the given time; more getters as name, value pairs. */
    public static IDriverHos hos(EventType type, DateTime at, Object... more) {
        Map<String, Object> values = new HashMap<>();
        values.put("getEventType", type);
        values.put("getUpdatedAt", at);
        values.put("getRecordStatus", RecordStatus.Active);
        values.put("isCycleReset", type.isDutyStatus());
        for (int i = 0; i < more.length; i += 2) values.put((String) more[i], more[i + 1]);
        return of(IDriverHos.class, values);
    }

    public static <T> T of(Class<T> type, Map<String, Object> values) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            String name = method.getName();
            if (values.containsKey(name)) return values.get(name);
            if (name.equals("hashCode")) return System.identityHashCode(proxy);
            if (name.equals("equals")) return proxy == args[0];
            if (name.equals("toString")) return type.getSimpleName() + values;
            Class<?> r = method.getReturnType();
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == long.class) return 0L;
            if (r == double.class) return 0d;
            return null;
        }));
    }
}
