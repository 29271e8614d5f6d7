/*
 * Logger type with no members, returned by EpbsLogFactory.
 */
package kd.epm.epbs.common.log;

public class WatchLogger {
}
