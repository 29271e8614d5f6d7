/*
 * Two display modes, NAME and NUMNAME, carrying no data.
 */
package kd.epm.epbs.common.enums;

public enum ShowTypeEnum {
    NAME,
    NUMNAME
}
