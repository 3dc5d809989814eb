/*
 * Holds the entry change-type code that marks a cancelled row.
 */
package kd.mpscmm.msbd.common.enums;

// 行变更类型
public enum ChangeTypeEnum {
    CANCEL("C");

    private final String value;

    ChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isCancel(String value) {
        // Comparing from the constant side makes a null value count as not cancelled.
        return CANCEL.value.equals(value);
    }
}
