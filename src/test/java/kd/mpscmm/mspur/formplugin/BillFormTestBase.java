package kd.mpscmm.mspur.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.host.BillForm;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;

/** Opens a new purchase bill in the form host, on the shipped metadata and the sample data. */
abstract class BillFormTestBase {
    protected BillForm form;

    @BeforeEach
    void openBill() throws Exception {
        Store.load("stubs/data/sample.json");
        form = new BillForm(new MainEntityType("src/main/resources/pm_purorderbill.json"));
        form.newBill();
    }

    /** A value as the host shows it: base data as "id number". */
    protected String value(String field) {
        return BillForm.text(form.getValue(field));
    }

    protected String value(String field, int row) {
        return BillForm.text(form.getValue(field, row));
    }

    protected void set(String field, Object value) {
        form.setValue(field, value);
    }

    protected void set(String field, Object value, int row) {
        form.setValue(field, value, row);
    }

    protected void assertAmount(String expected, String field, int row) {
        BigDecimal actual = (BigDecimal) (row < 0 ? form.getValue(field) : form.getValue(field, row));
        assertEquals(0, new BigDecimal(expected).compareTo(actual), field + " was " + actual);
    }

    protected DynamicObjectCollection rows(String entry) {
        return form.getDataEntity(true).getDynamicObjectCollection(entry);
    }

    /** The ids an F7 lists, or null when it was cancelled. */
    protected List<Object> f7(String field, int row) {
        ListShowParameter parameter = form.openF7(field, row);
        return parameter == null ? null : form.records(field, row, parameter.getListFilterParameter().getQFilters())
                .stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /** A new row of material 201 (boxes of 12 pieces) with its quantity and tax-inclusive price. */
    protected int materialRow(String qty, String priceAndTax) {
        int row = form.createNewEntryRow("billentry");
        set("material", 201L, row);
        set("qty", qty, row);
        set("priceandtax", priceAndTax, row);
        return row;
    }
}
