// Stand-in of the host platform: the program's start. It reads a scenario (today, user, data, the form to
// open with its params, the steps), does the host's part on the in-memory stand-in, and prints what the
// plug-ins did, the page's data and the records saved.
package kd.bos.standin;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public final class Runner {

    /** One run: its sections of printed lines, the page it opened, and the records saved. */
    public static final class Run {
        public final List<String> titles = new ArrayList<>();
        public final List<List<String>> sections = new ArrayList<>();
        public FormView root;

        /** Every line the run recorded, in order. */
        public List<String> lines() {
            List<String> all = new ArrayList<>();
            sections.forEach(all::addAll);
            return all;
        }

        /** The lines of section i (0 is the opening, then one per step). */
        public List<String> section(int i) {
            return sections.get(i);
        }

        public void print(PrintStream out) {
            for (int i = 0; i < sections.size(); i++) {
                out.println("== " + titles.get(i));
                sections.get(i).forEach(line -> out.println("  " + line));
            }
        }
    }

    private Runner() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("usage: Runner <scenario.json> ...");
            System.exit(2);
        }
        for (String arg : args) {
            System.out.println("### " + arg);
            run(Paths.get(arg)).print(System.out);
        }
    }

    public static Run run(Path file) throws IOException {
        return run(read(file), file.toAbsolutePath().getParent());
    }

    private static JSONObject read(Path file) throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    public static Run run(JSONObject scenario, Path base) throws IOException {
        Journal.clear();
        Store.reset();
        Pages.reset();
        Clock.fix(scenario.containsKey("today") ? Values.toDate(scenario.getString("today")) : null);
        JSONObject user = scenario.getJSONObject("user");
        RequestContext.get().setUp(user == null ? 1L : user.getLongValue("id"), user == null ? 100L : user.getLongValue("org"));
        Object data = scenario.get("data");
        if (data instanceof String) {
            data = read(base.resolve((String) data));
        }
        loadData((JSONObject) data);
        // links of bills built by conversions: [source entity, source pk, target entity, target pk]
        JSONArray links = scenario.getJSONArray("links");
        for (int i = 0; links != null && i < links.size(); i++) {
            JSONArray link = links.getJSONArray(i);
            Store.link(link.getString(0), link.get(1), link.getString(2), link.get(3));
        }
        Map<String, List<Map<String, Object>>> tables = new java.util.LinkedHashMap<>();
        JSONObject tableData = scenario.getJSONObject("tables");
        if (tableData != null) {
            tableData.forEach((k, v) -> {
                List<Map<String, Object>> rows = new ArrayList<>();
                ((JSONArray) v).forEach(r -> rows.add((JSONObject) r));
                tables.put(k, rows);
            });
        }
        Sql.reset(tables);
        Grants.reset(scenario.getJSONArray("denied"));
        Attachments.reset(scenario.getJSONArray("attachments"));
        Pages.fillNextNew(scenario.getJSONObject("newData"));
        Run run = new Run();
        int mark = 0;
        if (scenario.containsKey("import")) {
            JSONArray rows = scenario.getJSONArray("import");
            for (int i = 0; i < rows.size(); i++) {
                Imports.row(scenario.getString("form"), rows.getJSONObject(i), i + 1);
                mark = section(run, "import row " + (i + 1), mark);
            }
        } else if (scenario.containsKey("convert")) {
            // a conversion the caller starts (rule, source pks, options), as a settlement does
            try {
                Convert.run(scenario.getJSONObject("convert"));
            } catch (RuntimeException e) {
                Journal.log("convert", "exception " + describe(e));
            }
            mark = section(run, "convert " + scenario.getJSONObject("convert").getString("rule"), mark);
        } else if (scenario.containsKey("earlywarn")) {
            try {
                EarlyWarn.run(scenario.getJSONObject("earlywarn"));
            } catch (RuntimeException e) {
                Journal.log("earlywarn", "exception " + describe(e));
            }
            mark = section(run, "early warning", mark);
        } else {
            try {
                run.root = Pages.open(parameter(scenario), null);
            } catch (RuntimeException e) {
                Journal.log(scenario.getString("form"), "exception " + describe(e));
            }
            mark = section(run, "open " + scenario.getString("form"), mark);
        }
        JSONArray steps = scenario.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            RequestContext.get().nextTrace();
            try {
                Steps.play(run, step);
            } catch (RuntimeException e) {
                Journal.log(step.getString("page") != null ? step.getString("page") : scenario.getString("form"), "exception " + describe(e));
            }
            mark = section(run, "step " + (i + 1) + ": " + step.toJSONString(), mark);
        }
        run.titles.add("data");
        run.sections.add(dump(run.root));
        run.titles.add("saved");
        run.sections.add(saved());
        return run;
    }

    private static void loadData(JSONObject data) {
        if (data == null) {
            return;
        }
        for (Map.Entry<String, Object> e : data.entrySet()) {
            for (Object record : (JSONArray) e.getValue()) {
                Store.put(e.getKey(), (JSONObject) record);
            }
        }
    }

    private static FormShowParameter parameter(JSONObject scenario) {
        String form = scenario.getString("form");
        if (scenario.getBooleanValue("list")) {
            ListShowParameter list = new ListShowParameter();
            list.setFormId(form);
            Meta meta = Meta.require(form);
            list.setBillFormId(meta.json.containsKey("billFormId") ? meta.json.getString("billFormId") : form);
            list.setCustomParams(params(scenario));
            return list;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(form);
        Object pk = scenario.get("pk");
        parameter.setPkId(pk);
        String status = scenario.getString("status");
        parameter.setStatus(status != null ? OperationStatus.valueOf(status) : pk != null ? OperationStatus.EDIT : OperationStatus.ADDNEW);
        parameter.setCaption(scenario.getString("caption"));
        parameter.setCustomParams(params(scenario));
        parameter.setAppId(scenario.getString("appId"));
        return parameter;
    }

    /** The scenario's custom params; whole numbers arrive as Long, as the host's ids do. */
    private static Map<String, Object> params(JSONObject scenario) {
        Map<String, Object> params = new java.util.LinkedHashMap<>();
        JSONObject given = scenario.getJSONObject("params");
        if (given != null) {
            given.forEach((k, v) -> params.put(k, v instanceof Integer ? Long.valueOf((Integer) v) : v));
        }
        return params;
    }

    private static int section(Run run, String title, int mark) {
        List<String> lines = Journal.lines();
        run.titles.add(title);
        run.sections.add(new ArrayList<>(lines.subList(mark, lines.size())));
        return lines.size();
    }

    static String describe(Throwable e) {
        Throwable cause = e;
        while (cause.getCause() != null && cause.getMessage() == null) {
            cause = cause.getCause();
        }
        StackTraceElement at = cause.getStackTrace().length > 0 ? cause.getStackTrace()[0] : null;
        return cause.getClass().getSimpleName() + ": " + cause.getMessage()
                + (cause instanceof kd.bos.exception.KDBizException || at == null ? "" : " (at " + at + ")");
    }

    private static List<String> dump(FormView view) {
        List<String> lines = new ArrayList<>();
        if (view == null) {
            return lines;
        }
        DynamicObject data = view.getModel().getDataEntity();
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            Object value = data.get(p);
            if (p instanceof EntryProp && !(p instanceof kd.bos.entity.property.MulBasedataProp)) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                for (int i = 0; i < rows.size(); i++) {
                    lines.add(p.getName() + "[" + i + "] " + row(rows.get(i)));
                }
            } else if (!isDefault(value)) {
                lines.add(p.getName() + " = " + Values.format(value instanceof DynamicObjectCollection ? pks((DynamicObjectCollection) value) : value));
            }
        }
        if (!view.getPageCache().getAll().isEmpty()) {
            lines.add("page cache " + Values.format(view.getPageCache().getAll()));
        }
        return lines;
    }

    private static boolean isDefault(Object value) {
        return value == null || "".equals(value) || Boolean.FALSE.equals(value)
                || (value instanceof Number && new java.math.BigDecimal(value.toString()).signum() == 0)
                || (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).isEmpty());
    }

    private static List<Object> pks(DynamicObjectCollection rows) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : rows) {
            pks.add(row.get("fbasedataid"));
        }
        return pks;
    }

    private static String row(DynamicObject row) {
        StringBuilder b = new StringBuilder("{");
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            Object value = row.get(p);
            if (!isDefault(value) && !"id".equals(p.getName())) {
                b.append(b.length() > 1 ? ", " : "").append(p.getName()).append('=').append(Values.format(value));
            }
        }
        return b.append('}').toString();
    }

    private static List<String> saved() {
        List<String> lines = new ArrayList<>();
        for (String key : new java.util.LinkedHashSet<>(Store.SAVED)) {
            String entity = key.substring(0, key.indexOf('#'));
            DynamicObject record = Store.load(entity, key.substring(key.indexOf('#') + 1));
            lines.add(key + " " + (record == null ? "(deleted)" : row(record)));
            // and the rows of its entries
            for (IDataEntityProperty p : record == null ? new ArrayList<IDataEntityProperty>() : record.getDataEntityType().getProperties()) {
                if (p instanceof EntryProp && !(p instanceof kd.bos.entity.property.MulBasedataProp)) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) record.get(p);
                    for (int i = 0; i < rows.size(); i++) {
                        lines.add("  " + p.getName() + "[" + i + "] " + row(rows.get(i)));
                    }
                }
            }
        }
        return lines;
    }
}
