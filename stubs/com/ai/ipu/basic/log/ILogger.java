// Stand-in for the outside ipu-basic library: only the members this server calls.
package com.ai.ipu.basic.log;

public interface ILogger {

    void debug(String message);

    void error(String message);
}
