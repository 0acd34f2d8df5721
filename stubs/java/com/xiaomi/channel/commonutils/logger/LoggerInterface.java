// Stand-in for Xiaomi MiPush's LoggerInterface: where the push SDK writes its log lines.
package com.xiaomi.channel.commonutils.logger;

public interface LoggerInterface {
    void log(String content);

    void log(String content, Throwable t);

    void setTag(String tag);
}
