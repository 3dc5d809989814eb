/*
 * Holds the stored code for the enabled state, used in enable filters across the helpers.
 */
package kd.mpscmm.msbd.common.enums;

// 使用状态
public enum EnableStatusEnum {
    ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
