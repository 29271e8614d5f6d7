package kd.epm.epbs.common.log;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class WatchLogger {
    private final Log log;

    WatchLogger(Class<?> clazz) {
        this.log = LogFactory.getLog(clazz);
    }
}
