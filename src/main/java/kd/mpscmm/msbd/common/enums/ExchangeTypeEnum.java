/*
 * Exchange conversion codes; only isIndirectRate reads them, so DIRECT matters only as "not
 * indirect".
 */
package kd.mpscmm.msbd.common.enums;

// 汇率换算方式：直接汇率、间接汇率
public enum ExchangeTypeEnum {
    DIRECT("0"),
    INDIRECT("1");

    private final String value;

    ExchangeTypeEnum(String value) {
        this.value = value;
    }

    public static boolean isIndirectRate(String value) {
        // A null or unknown code counts as direct.
        return INDIRECT.value.equals(value);
    }
}
