/*
 * Returns a new WatchLogger on each call; the class argument is not used.
 */
package kd.epm.epbs.common.log;

public class EpbsLogFactory {

    public static WatchLogger getWatchLogInstance(Class<?> clazz) {
        return new WatchLogger();
    }
}
