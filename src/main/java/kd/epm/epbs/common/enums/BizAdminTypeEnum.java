/*
 * Kinds of business administrator, each with its stored type value and a form id.
 */
package kd.epm.epbs.common.enums;

public enum BizAdminTypeEnum {
    EPBS_MODEL("1", "epbs_model"),
    BIZ_APP("2", "bos_app");

    private final String value;
    private final String formId;

    BizAdminTypeEnum(String value, String formId) {
        this.value = value;
        this.formId = formId;
    }

    public String getValue() {
        return value;
    }

    public String getFormId() {
        return formId;
    }

    /**
     * The model tab is shown first, so no type yet means the model administrators.
     */
    public static BizAdminTypeEnum getByType(String type) {
        for (BizAdminTypeEnum adminType : values()) {
            if (adminType.value.equals(type)) {
                return adminType;
            }
        }
        // An unknown or null type also falls back to EPBS_MODEL, so callers never get null; "2"
        // gives BIZ_APP and "9" gives EPBS_MODEL.
        return EPBS_MODEL;
    }
}
