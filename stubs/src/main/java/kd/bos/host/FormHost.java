// Stand-in of the kd.bos host platform, which can't be had here.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * The start: opens the bill form of the metadata on the data file, then reads commands from
 * standard input, one a line, and prints what the form shows after each:
 * new | set FIELD VALUE|null [ROW] | f7 FIELD [ROW] | pick ID[,ID...] | addrow | delrow ROW |
 * yes | no | op KEY | import {JSON} | show
 */
public final class FormHost {
    private static String f7Key;
    private static int f7Row;

    private FormHost() {
    }

    public static void main(String[] args) throws Exception {
        Store.load(args[1]);
        BillForm form = new BillForm(new MainEntityType(args[0]));
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        run(form, "new", out);
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                out.println("> " + line);
                run(form, line, out);
            }
        }
    }

    @SuppressWarnings("unchecked")
    static void run(BillForm form, String line, PrintStream out) {
        Map<String, String> before = form.snapshot();
        String[] w = line.split("\\s+");
        try {
            switch (w[0]) {
                case "new" -> form.newBill();
                case "set" -> form.setValue(w[1], "null".equals(w[2]) ? null : w[2], row(w, 3));
                case "f7" -> {
                    f7Key = w[1];
                    f7Row = row(w, 2);
                    ListShowParameter parameter = form.openF7(f7Key, f7Row);
                    if (parameter == null) {
                        out.println("  f7 cancelled");
                    } else {
                        List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
                        filters.forEach(f -> out.println("  filter: " + f));
                        for (DynamicObject record : form.records(f7Key, f7Row, filters)) {
                            out.println("  list: " + BillForm.text(record));
                        }
                    }
                }
                case "pick" -> form.pick(f7Key, f7Row, new ArrayList<>(List.of((Object[]) w[1].split(","))));
                case "addrow" -> form.createNewEntryRow("billentry");
                case "delrow" -> form.deleteEntryRow("billentry", row(w, 1));
                case "yes", "no" -> form.answer("yes".equals(w[0]));
                case "op" -> form.runOperation(w[1]).forEach(m -> out.println("  " + m));
                case "import" -> form.importRow(Store.JSON.readValue(line.substring(6), Map.class))
                        .forEach(m -> out.println("  " + m));
                case "show" -> {
                    form.snapshot().forEach((k, v) -> out.println("  " + k + " = " + v));
                    out.println("  locked: " + form.locked);
                }
                default -> out.println("  unknown command");
            }
        } catch (Exception e) {
            out.println("  error: " + e);
        }
        Map<String, String> after = form.snapshot();
        for (String key : after.keySet()) {
            // a new row shows only the values that differ from a blank row's
            boolean blank = !before.containsKey(key) && List.of("", "0", "false").contains(after.get(key));
            if (!blank && !Objects.equals(Objects.toString(before.get(key), ""), after.get(key))) {
                out.println("  " + key + ": " + Objects.toString(before.get(key), "") + " -> " + after.get(key));
            }
        }
        form.tips.forEach(t -> out.println("  tip: " + t));
        form.tips.clear();
        if (form.confirm != null) {
            out.println("  confirm: " + form.confirm + " (yes/no)");
        }
    }

    private static int row(String[] w, int i) {
        return w.length > i ? Integer.parseInt(w[i]) : 0;
    }
}
