/*
 * Converts an amount into the local currency with an exchange rate, treating a null amount as
 * zero.
 */
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.mpscmm.msbd.common.utils.BigDecimalUtil;

public class CurrencyHelper {
    // 本位币金额 = 金额 × 汇率；间接汇率时为 金额 ÷ 汇率，按精度舍入
    public static BigDecimal convert(BigDecimal amount, BigDecimal exchangeRate, boolean isIndirectRate,
                                     int precision, RoundingMode roundingMode) {
        BigDecimal value = BigDecimalUtil.getNotNull(amount);
        // For example, 100 at rate 6.5 gives 650.00 directly, or 15.38 indirectly at precision 2.
        // The indirect path throws ArithmeticException on a zero rate, so callers check the rate
        // first.
        return isIndirectRate ? value.divide(exchangeRate, precision, roundingMode)
                : value.multiply(exchangeRate).setScale(precision, roundingMode);
    }
}
