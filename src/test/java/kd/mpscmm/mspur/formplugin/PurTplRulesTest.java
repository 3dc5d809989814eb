/*
 * Pins down the arithmetic behind the bill's jobs: deriving prices from amounts, discount limits,
 * direct and indirect local currency, and the VMI supplier F7. Each test starts with supplierRow,
 * which sets the tax and input modes before it adds a row of 10 boxes of material 201, so the row
 * is computed in that mode. assertRow also checks that the bill total equals the single row's
 * tax-inclusive amount.
 */
package kd.mpscmm.mspur.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: amounts by price or by amount, discounts, local currency, F7 branches. */
class PurTplRulesTest extends BillFormTestBase {
    private int row;

    private void supplierRow(boolean isTax, boolean isInputAmount) {
        set("supplier", 1L);
        set("istax", isTax);
        set("inputamount", isInputAmount);
        row = form.createNewEntryRow("billentry");
        set("material", 201L, row);
        set("qty", "10", row);
    }

    private void assertRow(String price, String priceAndTax, String amount, String tax, String amountAndTax) {
        assertAmount(price, "price", row);
        assertAmount(priceAndTax, "priceandtax", row);
        assertAmount(amount, "amount", row);
        assertAmount(tax, "taxamount", row);
        assertAmount(amountAndTax, "amountandtax", row);
        assertAmount(amountAndTax, "totalallamount", -1);
    }

    @Test
    void entryByAmountDerivesThePrices() {
        supplierRow(true, true);
        set("amountandtax", "113", row);
        assertRow("10", "11.30", "100", "13", "113");
        set("istax", false);
        set("amount", "200", row);
        assertRow("20", "22.60", "200", "26", "226");
    }

    @Test
    void unitDiscountAboveTheTaxExcludedPriceRollsBack() {
        supplierRow(false, false);
        set("price", "10", row);
        set("discounttype", "B", row);
        set("discountrate", "12", row);
        assertEquals(List.of("折扣方式为单位折扣额时，单位折扣(率)不能大于单价。"), form.tips);
        assertAmount("0", "discountrate", row);
        set("discountrate", "1", row);
        // (10 − 1) × 10 = 90 net plus 13% tax of 11.70 gives 101.70, while the tax-inclusive price
        // stays 11.30.
        assertRow("10", "11.30", "90", "11.70", "101.70");
    }

    @Test
    void indirectRateDividesAndTaxExcludedConvertsTheNetAmount() {
        supplierRow(true, false);
        set("priceandtax", "11.30", row);
        set("exchangetype", "1");
        set("exchangerate", "2");
        // Exchange type 1 divides: 113 / 2 = 56.50 and 13 / 2 = 6.50.
        assertAmount("56.50", "curamountandtax", row);
        assertAmount("6.50", "curtaxamount", row);
        assertAmount("50", "curamount", row);
        set("istax", false);
        set("exchangetype", "0");
        set("exchangerate", "7");
        // Without tax, the net 100 is converted first (× 7 = 700), and 13% of it gives the 91 tax.
        assertAmount("700", "curamount", row);
        assertAmount("91", "curtaxamount", row);
        assertAmount("791", "curamountandtax", row);
    }

    @Test
    void vmiBizTypeListsOnlyVmiSuppliers() {
        set("biztype", 2L);
        // Business type 2 lists only supplier 3, the VMI supplier.
        form.answer(true);
        assertEquals(List.of(3L), f7("supplier", 0));
    }
}
