/*
 * Discount-type codes that PurTplHelper.calBillAmount compares with a row's discounttype.
 */
package kd.mpscmm.msbd.common.enums;

// 折扣方式：空、折扣率(%)、单位折扣额
public enum DiscountTypeEnum {
    /**
     * NULL is a literal code string, not Java null.
     */
    NULL("NULL"),
    DISRATE("A"),
    UNITDIS("B");

    private final String value;

    DiscountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
