/*
 * Drives the purchase bill through the form host the way a user would, one job per test, each on a
 * bill that BillFormTestBase opens anew on the sample data. Tests set fields and read back what
 * the plugin wrote: defaults, locked fields, derived amounts, F7 lists and prompts, import checks
 * and save validation. Confirm dialogs are answered with form.answer, where true accepts the
 * change and false restores the old value. Prompts pile up in form.tips in call order, so tests
 * that read tips by index depend on every call made before.
 */
package kd.mpscmm.mspur.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** One test a job of the purchase bill, driven through the form host as a user would. */
class PurTplEditPluginTest extends BillFormTestBase {
    /**
     * The org, bill type, currencies, rate and tax mode all come from the new-bill defaults, and
     * biztime is today's date.
     */
    @Test
    void newBillGetsItsDefaults() {
        assertEquals("1 PO1", value("org"));
        assertEquals("1 PO-STD", value("billtype"));
        assertEquals("1 110", value("biztype"));
        assertEquals("1 CNY", value("currency"));
        assertEquals("1 CNY", value("settlecurrency"));
        assertEquals("1", value("exchangerate"));
        assertEquals("true", value("istax"));
        assertEquals(LocalDate.now().toString(), value("biztime"));
    }

    /**
     * In the default mode (by price, tax included) only the tax-inclusive price is editable; input
     * by amount frees amountandtax instead, and dropping tax swaps it for amount.
     */
    @Test
    void fieldsLockByInputModeAndBizStatus() throws Exception {
        assertTrue(form.locked.containsAll(List.of("price", "amount", "amountandtax")));
        assertFalse(form.locked.contains("priceandtax"));
        set("inputamount", true);
        assertTrue(form.locked.containsAll(List.of("price", "priceandtax", "amount")));
        assertFalse(form.locked.contains("amountandtax"));
        set("istax", false);
        assertFalse(form.locked.contains("amount"));
        assertTrue(form.locked.contains("amountandtax"));
        // Closing the business locks the supplier and the whole entry; reopening unlocks them.
        form.runOperation("bizclose");
        assertTrue(form.locked.containsAll(List.of("supplier", "billentry")));
        form.runOperation("bizunclose");
        assertFalse(form.locked.contains("supplier"));
    }

    @Test
    void operatorSetsGroupAndDeptAndClearingTheGroupClearsThem() {
        set("operator", 42L);
        assertEquals("1 CG01", value("operatorgroup"));
        assertEquals("6 D02", value("dept"));
        set("operatorgroup", null);
        assertEquals("", value("operator"));
        assertEquals("", value("dept"));
    }

    @Test
    void billTypeSetsItsDefaultBizType() {
        set("billtype", 2L);
        assertEquals("2 120", value("biztype"));
    }

    /**
     * A bill with a supplier and a material row makes a business type change ask first.
     */
    @Test
    void bizTypeSwitchAsksThenClearsOrRestores() {
        set("supplier", 1L);
        materialRow("10", "11.30");
        set("biztype", 3L);
        assertNotNull(form.confirm);
        // Accepting clears the supplier fields, resets the settlement currency and sets a locked
        // CREDIT pay mode; the row stays but loses its material.
        form.answer(true);
        assertEquals("", value("supplier"));
        assertEquals("", value("providersupplier"));
        assertEquals("1 CNY", value("settlecurrency"));
        assertEquals("CREDIT", value("paymode"));
        assertTrue(form.locked.contains("paymode"));
        assertEquals(1, rows("billentry").size());
        assertEquals("", value("material", 0));
        set("biztype", 1L);
        // Declining restores the previous type, 3.
        form.answer(false);
        assertEquals("3 130", value("biztype"));
        set("biztype", null);
        assertEquals("3 130", value("biztype"));
        assertNull(form.confirm);
    }

    /**
     * Supplier 1 on a row of 10 × 11.30 = 113 fills its linked suppliers, settlement type,
     * contact, address and currency, plus a two-row pay plan.
     */
    @Test
    void supplierFillsItsFieldsAndThePayPlan() {
        materialRow("10", "11.30");
        set("supplier", 1L);
        assertEquals("3 S03", value("providersupplier"));
        assertEquals("1 S01", value("invoicesupplier"));
        assertEquals("1 S01", value("receivesupplier"));
        assertEquals("1 JS01", value("settletype"));
        assertEquals("11 王经理", value("linkman"));
        assertEquals("21", value("addressf7"));
        assertEquals("上海市浦东新区1号", value("address"));
        assertEquals("2 USD", value("settlecurrency"));
        assertEquals("1 ZP", value("invoicebiztype"));
        assertEquals(2, rows("purbillentry_pay").size());
        // 33.90 and 79.10 split 113 as 30% and 70%; the second instalment falls due 30 days from
        // today.
        assertAmount("33.90", "payamount", 0);
        assertAmount("79.10", "payamount", 1);
        assertEquals(LocalDate.now().plusDays(30).toString(), value("paydate", 1));
        set("invoicebiztype", null);
        set("supplier", 3L);
        assertEquals("2 PP", value("invoicebiztype"));
    }

    @Test
    void providerSupplierFillsItsDefaults() {
        set("providersupplier", 3L);
        assertEquals("31 孙主管", value("providerlinkman"));
        assertEquals("23", value("provideraddressf7"));
        assertEquals("苏州市工业园区3号", value("provideraddress"));
    }

    @Test
    void addressPickerFillsTheAddressText() {
        set("addressf7", 22L);
        assertEquals("上海市闵行区2号", value("address"));
    }

    @Test
    void exchangeRateRecomputesLocalAmounts() {
        set("supplier", 1L);
        int row = materialRow("10", "11.30");
        set("exchangerate", "7");
        assertAmount("791", "curamountandtax", row);
        assertAmount("91", "curtaxamount", row);
        assertAmount("700", "curamount", row);
    }

    @Test
    void lineTypeSwitchAsksThenClearsTheMaterialOrRestores() {
        int row = materialRow("10", "11.30");
        set("linetype", 2L, row);
        form.answer(false);
        assertEquals("1 010", value("linetype", row));
        assertEquals("201 M01", value("material", row));
        set("linetype", 2L, row);
        form.answer(true);
        assertEquals("2 020", value("linetype", row));
        assertEquals("", value("material", row));
    }

    /**
     * A group without a material gives a row whose name comes from the group and stays editable.
     */
    @Test
    void materialGroupMakesAFreeRow() {
        int row = form.createNewEntryRow("billentry");
        set("materialgroup", 1L, row);
        assertEquals("原材料", value("materialname", row));
        assertFalse(form.locked.contains("materialname#" + row));
        set("unit", 4L, row);
        assertEquals("4 KG", value("baseunit", row));
        set("qty", "5", row);
        assertAmount("5", "baseqty", row);
    }

    @Test
    void materialFillsItsRowAndKeepsTheTotals() {
        // Two rows of 113 make the total 226 and lock the material name.
        materialRow("10", "11.30");
        int row = materialRow("10", "11.30");
        assertEquals("2 BOX", value("unit", row));
        assertEquals("1 PCS", value("baseunit", row));
        assertEquals("3 PACK", value("auxunit", row));
        assertEquals("钢板", value("materialname", row));
        assertEquals("2 V9", value("taxrateid", row));
        assertTrue(form.locked.contains("materialname#" + row));
        assertAmount("226", "totalallamount", -1);
        set("material", 202L, row);
        assertAmount("113", "totalallamount", -1);
        assertAmount("0", "amountandtax", row);
        assertEquals("", value("taxrateid", row));
        assertFalse(form.locked.contains("materialname#" + row));
    }

    @Test
    void materialMasterFindsItsPurchaseInfoOrRestores() {
        // Material master 101 resolves to purchase material 201 and its group.
        int row = form.createNewEntryRow("billentry");
        set("materialmasterid", 101L, row);
        assertEquals("201 M01", value("material", row));
        assertEquals("1 G01", value("materialgroup", row));
        set("materialmasterid", 104L, row);
        assertEquals(List.of("当前选择的物料没有采购信息，请重新选择。"), form.tips);
        assertEquals("101 M01", value("materialmasterid", row));
    }

    @Test
    void quantityUnitAndAuxQuantityConvert() {
        // A box is 12 pieces: 0.05 box is 0.6 piece, rounded to base quantity 1, and auxiliary
        // quantity 0.17 is that 1 divided by the 6-piece pack.
        int row = materialRow("0.05", "11.30");
        assertAmount("0.05", "qty", row);
        assertAmount("1", "baseqty", row);
        assertAmount("0.17", "auxqty", row);
        set("qty", "10", row);
        assertAmount("120", "baseqty", row);
        assertAmount("20", "auxqty", row);
        set("auxqty", "30", row);
        assertAmount("180", "baseqty", row);
        assertAmount("15", "qty", row);
        assertAmount("169.50", "amountandtax", row);
        set("unit", 1L, row);
        assertAmount("15", "baseqty", row);
    }

    @Test
    void priceAmountAndTaxRateRecomputeTheRowAndTotals() {
        set("supplier", 1L);
        // 3 × 3.333 = 9.999 rounds to 10.00; 10 / 1.13 gives 8.85 net and 1.15 tax.
        int row = materialRow("3", "3.333");
        assertAmount("10.00", "amountandtax", row);
        assertAmount("1.15", "taxamount", row);
        assertAmount("8.85", "amount", row);
        // The price is 3.333 / 1.13 = 2.94956 kept to four places, not 8.85 / 3 = 2.95.
        assertAmount("2.9496", "price", row);
        assertAmount("8.85", "totalamount", -1);
        assertAmount("1.15", "totaltaxamount", -1);
        set("taxrate", "0", row);
        assertAmount("10", "amount", row);
        assertAmount("0", "totaltaxamount", -1);
    }

    @Test
    void taxCodeSetsTheTaxRate() {
        // Tax code 1 sets a rate of 13, and clearing the code sets 0.
        int row = form.createNewEntryRow("billentry");
        set("taxrateid", 1L, row);
        assertAmount("13", "taxrate", row);
        set("taxrateid", null, row);
        assertAmount("0", "taxrate", row);
    }

    @Test
    void discountIsCheckedAndRolledBack() {
        set("supplier", 1L);
        int row = materialRow("10", "11.30");
        set("discounttype", "A", row);
        set("discountrate", "120", row);
        assertEquals(List.of("折扣方式为折扣率(%)时，单位折扣(率)值范围为[0,100]。"), form.tips);
        assertAmount("0", "discountrate", row);
        set("discountrate", "10", row);
        assertAmount("11.30", "discountamount", row);
        assertAmount("101.70", "amountandtax", row);
        set("discounttype", "B", row);
        assertAmount("100", "discountamount", row);
        set("discountrate", "20", row);
        assertEquals("折扣方式为单位折扣额时，单位折扣(率)不能大于含税单价。", form.tips.get(1));
        assertAmount("10", "discountrate", row);
        set("discounttype", "NULL", row);
        assertAmount("0", "discountrate", row);
        assertTrue(form.locked.contains("discountrate#" + row));
        assertAmount("113", "amountandtax", row);
    }

    @Test
    void giftRowIsZeroedAndLeavesTheTotals() {
        int cancelled = materialRow("10", "11.30");
        int row = materialRow("10", "11.30");
        set("ispresent", true, row);
        assertAmount("0", "amountandtax", row);
        assertAmount("0", "price", row);
        assertEquals("", value("taxrateid", row));
        assertAmount("113", "totalallamount", -1);
        set("entrychangetype", "C", cancelled);
        set("ispresent", true, cancelled);
        assertAmount("0", "totalallamount", -1);
    }

    @Test
    void receivingAndRequestingOrgClearTheWarehouseAndSetTheOwner() {
        int row = form.createNewEntryRow("billentry");
        set("warehouse", 1L, row);
        set("entryrecorg", 4L, row);
        assertEquals("", value("warehouse", row));
        assertEquals("3 FIN", value("owner", row));
        set("entryreqorg", 2L, row);
        assertEquals("2 PO2", value("owner", row));
    }

    @Test
    void settlementOrgSetsThePaymentOrg() {
        int row = form.createNewEntryRow("billentry");
        set("entrysettleorg", 1L, row);
        assertEquals("3 FIN", value("entrypayorg", row));
        set("entrysettleorg", null, row);
        assertEquals("", value("entrypayorg", row));
        set("entrysettleorg", 1L, row);
        assertEquals("3 FIN", value("entrypayorg", row));
    }

    @Test
    void cancelledRowsLeaveTheTotals() {
        int row = materialRow("10", "11.30");
        materialRow("10", "11.30");
        set("entrychangetype", "C", row);
        assertAmount("113", "totalallamount", -1);
        set("entrychangetype", "A", row);
        assertAmount("226", "totalallamount", -1);
    }

    @Test
    void everyF7ChecksItsPrerequisitesAndFiltersItsList() {
        // Without a supplier, contacts, addresses, price list and linked suppliers cancel their
        // F7s, as do the unit without a material and the warehouse without a receiving org; each
        // cancel adds a tip in call order.
        int row = form.createNewEntryRow("billentry");
        for (String field : List.of("providersupplier", "linkman", "addressf7", "pricelist")) {
            assertNull(f7(field, 0), field);
        }
        assertNull(f7("providerlinkman", 0));
        assertNull(f7("provideraddressf7", 0));
        assertNull(f7("unit", row));
        assertNull(f7("warehouse", row));
        assertEquals(List.of("请先选择订货供应商。", "请先选择订货供应商。", "请先选择订货供应商。", "请先选择订货供应商。",
                "请先选择供货供应商。", "请先选择供货供应商。", "请先选择物料信息。", "请先选择收货组织。"), form.tips);
        set("supplier", 1L);
        // With supplier 1 set, each F7 lists only these ids, given in this order.
        Map<String, List<Long>> lists = Map.ofEntries(Map.entry("supplier", List.of(1L, 3L)),
                Map.entry("providersupplier", List.of(1L, 3L)), Map.entry("invoicesupplier", List.of(1L)),
                Map.entry("receivesupplier", List.of(1L)), Map.entry("linkman", List.of(11L)),
                Map.entry("providerlinkman", List.of(31L)), Map.entry("addressf7", List.of(21L, 22L)),
                Map.entry("provideraddressf7", List.of(23L)), Map.entry("biztype", List.of(1L, 3L)),
                Map.entry("pricelist", List.of(1L, 2L)), Map.entry("invoicebiztype", List.of(1L)),
                Map.entry("operator", List.of(41L, 42L)), Map.entry("operatorgroup", List.of()),
                Map.entry("dept", List.of(5L)), Map.entry("linetype", List.of(1L, 2L)),
                Map.entry("material", List.of(201L, 202L)), Map.entry("materialmasterid", List.of(101L, 102L)),
                Map.entry("taxrateid", List.of(1L, 2L)), Map.entry("owner", List.of(1L, 2L, 3L, 4L)));
        lists.forEach((field, ids) -> assertEquals(ids, f7(field, row), field));
        set("material", 201L, row);
        set("entryrecorg", 4L, row);
        set("operator", 42L);
        assertEquals(List.of(1L, 2L, 3L), f7("unit", row));
        assertEquals(List.of(1L), f7("warehouse", row));
        assertEquals(List.of(1L, 3L, 4L), f7("owner", row));
        assertEquals(List.of(1L), f7("operatorgroup", 0));
        assertEquals(List.of(5L, 6L), f7("dept", 0));
        set("org", 2L);
        assertEquals(List.of(45L), f7("operator", 0));
        assertEquals(List.of(1L, 2L, 3L), f7("supplier", 0));
        set("linetype", null, row);
        assertNull(f7("material", row));
        assertNull(f7("materialmasterid", row));
        set("billtype", null);
        assertNull(f7("supplier", 0));
        set("org", null);
        assertNull(f7("biztype", 0));
        assertEquals(List.of("请先选择行类型。", "请先选择行类型。", "请先选择单据类型。", "请先选择采购组织。"),
                form.tips.subList(8, 12));
    }

    @Test
    void newRowGetsTheDefaultLineTypeAndOwner() {
        // A new row takes line type 1 and the bill's org as owner.
        int row = form.createNewEntryRow("billentry");
        assertEquals("1 010", value("linetype", row));
        assertEquals("1 PO1", value("owner", row));
    }

    @Test
    void deletedRowLeavesTheTotals() {
        materialRow("10", "11.30");
        materialRow("1", "11.30");
        // Deleting the 113 row leaves only the 11.30 row in the total.
        form.deleteEntryRow("billentry", 0);
        assertAmount("11.30", "totalallamount", -1);
    }

    @Test
    void pickingSeveralMaterialsFillsTheRowsAfterWithTheLineType() {
        int row = form.createNewEntryRow("billentry");
        set("linetype", 2L, row);
        form.answer(true);
        assertEquals(List.of(203L), f7("material", row));
        // Picking two materials fills this row with the first and a new following row with the
        // second, carrying line type 2.
        form.pick("material", row, List.<Object>of(203L, 202L));
        assertEquals("202 M02", value("material", row + 1));
        assertEquals("2 020", value("linetype", row + 1));
    }

    @Test
    void importChecksCreationTypeOrgOperatorGroupAndOperator() throws Exception {
        // An import with an unknown creation type is stored as B, and an operator given by number
        // also fills its group.
        assertEquals(List.of("imported"), form.importRow(new java.util.HashMap<>(Map.of("billcretype", "X",
                "org", Map.of("number", "PO1", "importprop", "number"), "operator", Map.of("number", "OP02")))));
        assertEquals("B", value("billcretype"));
        assertEquals("42 OP02", value("operator"));
        assertEquals("1 CG01", value("operatorgroup"));
        // Org FIN, group XS01 and operator OP03 are each rejected as outside the user's
        // permissions; the operator check applies with or without a group.
        assertEquals(List.of("采购组织【FIN】不在用户权限范围内"), form.importRow(Map.of("org", "FIN")));
        assertEquals(List.of("采购组【XS01】不在用户权限范围内"),
                form.importRow(Map.of("org", "PO1", "operatorgroup", "XS01")));
        assertEquals(List.of("业务员【OP03】不在用户权限范围内"),
                form.importRow(Map.of("org", "PO1", "operatorgroup", "CG01", "operator", "OP03")));
        assertEquals(List.of("业务员【OP03】不在用户权限范围内"),
                form.importRow(new java.util.HashMap<>(Map.of("org", "PO1", "operator", "OP03"))));
        // A valid org imports and becomes the bill's org.
        assertEquals(List.of("imported"), form.importRow(Map.of("org", "PO2")));
        assertEquals("2 PO2", value("org"));
    }

    @Test
    void saveChecksTheSupplier() throws Exception {
        // Save needs a supplier within the purchase org's scope.
        assertEquals(List.of("Error: 供应商不能为空"), form.runOperation("save"));
        set("supplier", 2L);
        assertEquals(List.of("Error: 供应商不在该采购组织的使用范围"), form.runOperation("save"));
        set("biztype", 2L);
        form.answer(true);
        set("supplier", 1L);
        assertEquals(List.of("Error: 供应商不是可VMI的供应商"), form.runOperation("save"));
        set("supplier", 3L);
        assertEquals(List.of("save: done"), form.runOperation("save"));
    }
}
