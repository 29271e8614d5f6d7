/*
 * Two constants, ADD and ADD_AND_UPDATE, naming member operation modes; this enum gives them no
 * behaviour of its own.
 */
package kd.epm.epbs.business.model.view.context;

public enum MemberOperEnum {
    ADD, ADD_AND_UPDATE
}
