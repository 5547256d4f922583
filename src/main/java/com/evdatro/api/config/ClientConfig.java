package com.evdatro.api.config;

import com.evdatro.api.client.proxy.ExecuteProxy;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.Validate;

/**
 * Transport settings; HttpClient asks it once for the proxy that sends every request.
 */
public interface ClientConfig {

    ExecuteProxy newProxy();

    /**
     * Returns the timeout in milliseconds; a negative one is refused.
     */
    static long checkDuration(String name, long timeout, TimeUnit unit) {
        Objects.requireNonNull(unit, "unit == null");
        Validate.isTrue(timeout >= 0, "%s < 0", name);
        return unit.toMillis(timeout);
    }

}
