/*
 * Holds the stored code for the purchase operator group type, read through getValue.
 */
package kd.mpscmm.msbd.common.enums;

// 业务组类型
public enum OperatorGrpTypeEnum {
    PURCHASEGRP("CGZ");

    private final String value;

    OperatorGrpTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
