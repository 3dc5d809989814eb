/*
 * Holds the payment-mode code for credit, exposed through getValue.
 */
package kd.mpscmm.msbd.common.enums;

// 付款方式
public enum PayModeEnum {
    CREDIT("CREDIT");

    private final String value;

    PayModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
