// Stand-in of the kd.bos host platform, which can't be had here.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    /** The filters the list applies to its records. */
    public static class ListFilterParameter {
        private final List<kd.bos.orm.query.QFilter> qFilters = new ArrayList<>();

        public List<kd.bos.orm.query.QFilter> getQFilters() {
            return qFilters;
        }
    }

    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
