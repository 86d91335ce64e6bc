// Stand-in for the outside ipu-basic library: an ILogger that writes through slf4j.
package com.ai.ipu.basic.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpuLoggerFactory {

    public static ILogger createLogger(Class<?> clazz) {
        Logger logger = LoggerFactory.getLogger(clazz);
        return new ILogger() {

            @Override
            public void debug(String message) {
                logger.debug(message);
            }

            @Override
            public void error(String message) {
                logger.error(message);
            }
        };
    }
}
