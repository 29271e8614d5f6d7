/*
 * Contract for an operation type: its code and its display name.
 */
package kd.epm.epbs.common.bean;

public interface IOperationTypeInfo {

    String getType();

    String getNameString();
}
