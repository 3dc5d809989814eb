/*
 * Rebuilds a form's payment plan entry from the chosen payment condition. Every field it touches
 * is named in a JSON map, so the same routine serves any bill layout. The plan rows are cleared
 * first. Then each row of the condition's entry adds one plan row with its rate, an amount taken
 * from the bill total, and a due date offset from the business date. BigDecimalUtil supplies the
 * null-safe total and the divisor of one hundred.
 */
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;

public class AmountPlanHelper {
    // 按付款条件重建付款计划：每个付款条件行一行，金额 = 价税合计 × 比例%，日期 = 业务日期 + 天数
    // commonText：付款计划用到的单据字段名（JSON）
    @SuppressWarnings("unchecked")
    public static void changeAmountConditionForView(String commonText, IFormView view) {
        Map<String, String> keys = SerializationUtils.fromJsonString(commonText, Map.class);
        IDataModel model = view.getModel();
        String entry = keys.get("entry");
        // Clearing happens before the null check, so removing the payment condition also empties
        // the plan.
        model.deleteEntryData(entry);
        DynamicObject payCondition = (DynamicObject) model.getValue(keys.get("paycondition"));
        if (payCondition == null) {
            return;
        }
        BigDecimal total = BigDecimalUtil.getNotNull(model.getValue(keys.get("totalamount")));
        DynamicObject currency = (DynamicObject) model.getValue(keys.get("currency"));
        // Without a currency the amounts keep ten decimals.
        int precision = currency == null ? 10 : currency.getInt("amtprecision");
        Date bizDate = (Date) model.getValue(keys.get("bizdate"));
        for (DynamicObject condition : payCondition.getDynamicObjectCollection("entryentity")) {
            BigDecimal rate = condition.getBigDecimal("payrate");
            int row = model.createNewEntryRow(entry);
            model.setValue(keys.get("payrate"), rate, row);
            // Each row is rounded on its own, so the rows need not add up exactly to the total:
            // 999.99 at rate 33.33 gives 333.296667, stored as 333.30 at precision 2.
            model.setValue(keys.get("payamount"),
                    total.multiply(rate).divide(BigDecimalUtil.HUNDRED, precision, RoundingMode.HALF_UP), row);
            // With no business date the pay date stays unset while rate and amount are still
            // filled.
            if (bizDate != null) {
                // The days are added to the instant as whole 24-hour periods.
                model.setValue(keys.get("paydate"),
                        Date.from(bizDate.toInstant().plus(condition.getLong("days"), ChronoUnit.DAYS)), row);
            }
        }
    }
}
