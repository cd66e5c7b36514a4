// The start: seeds the store from a JSON file, opens a form through the host stand-in, performs
// the user's actions in order and prints what the view showed after each.
//   args: <data.json> <formId | billFormId.list> [pk | key=value ...] [action ...]
//   actions: click:KEY item:KEY op:KEY set:FIELD=VALUE tab:TAB=PAGE row:ENTRY=ROW cell:ENTRY=ROW
//            select:ROW[,ROW] link:FIELD confirm:yes|no close upload:download download:PANEL[=FILE] f7:FILTERFIELD filter:FIELD=VALUE
//            search:FILTER=FIELD:VALUE[,FIELD:FROM~TO] progress:BAR attach:PANEL=FILE page:CONTAINER parent
//            return:VALUE (the shown form returns VALUE to its parent and closes) stored:ENTITY (prints the stored rows of that entity)
// After an action that shows a form, the next actions go to that form; after close, to its parent.
// page:CONTAINER goes to the form shown inside that container (a tab page), parent back to the parent (left open).

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.Store;

public class Example {

    public static void main(String[] args) throws IOException {
        // The store is seeded from the UTF-8 JSON file before any form opens, so the form's first
        // load already sees those rows.
        Store.get().seedJson(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        FormShowParameter parameter;
        // A second argument ending in ".list" opens the list of that bill form. For example,
        // "abc.list" gives the bill form id "abc".
        if (args[1].endsWith(".list")) {
            parameter = new ListShowParameter();
            ((ListShowParameter) parameter).setBillFormId(args[1].substring(0, args[1].length() - ".list".length()));
        } else {
            parameter = new BillShowParameter();
            parameter.setFormId(args[1]);
        }
        int i = 2;
        // Open arguments run up to the first action, which is any "word:..." or the bare "close".
        // A key=value pair becomes a custom param; a lone value is the pk.
        for (; i < args.length && !args[i].matches("\\w+:.*|close"); i++) {
            String[] param = args[i].split("=", 2);
            if (param.length == 2) {
                parameter.setCustomParam(param[0], value(param[1]));
            } else {
                ((BillShowParameter) parameter).setPkId(value(args[i]));
            }
        }
        FormView view = FormView.open(parameter);
        System.out.println("open " + args[1] + ":\n" + view);
        for (; i < args.length; i++) {
            // page: and parent only change which view the next actions go to. They perform nothing
            // and leave every form open.
            if (args[i].startsWith("page:") || "parent".equals(args[i])) {
                view = "parent".equals(args[i]) ? (FormView) view.getParentView() : view.getPage(args[i].substring(5));
                System.out.println("\nin " + args[i] + ":\n" + view);
                continue;
            }
            if (args[i].startsWith("stored:")) {
                System.out.println("\n" + args[i] + ":");
                // substring(7) strips "stored:", leaving the entity name.
                for (DynamicObject row : Store.get().find(args[i].substring(7), null, null, -1)) {
                    System.out.println("  " + stored(row));
                }
                continue;
            }
            // Counting the shown forms before the action tells whether the action opened one. The
            // newest form, the last in the list, then takes the following actions.
            int shown = view.getShownForms().size();
            act(view, args[i]);
            System.out.println("\nafter " + args[i] + ":\n" + view);
            if (view.getShownForms().size() > shown) {
                FormView child = (FormView) view.getView(view.getShownForms().get(view.getShownForms().size() - 1).getPageId());
                // If the new form's view is not found, the current view keeps taking the actions.
                if (child != null) {
                    System.out.println("\nshown form:\n" + child);
                    view = child;
                }
            } else if (view.isClosed() && view.getParentView() != null) {
                view = (FormView) view.getParentView();
                System.out.println("\nback in:\n" + view);
            }
        }
    }

    /** A stored row with its entry rows; a reference as its entity and pk. */
    private static String stored(DynamicObject row) {
        // Entry collections are printed recursively. A reference is cut to entity#pk so a row does
        // not print the whole referenced object.
        List<String> values = new ArrayList<>();
        for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
            Object shown = value.getValue();
            if (shown instanceof DynamicObjectCollection) {
                List<String> rows = new ArrayList<>();
                for (DynamicObject entryRow : (DynamicObjectCollection) shown) {
                    rows.add(stored(entryRow));
                }
                shown = rows;
            } else if (shown instanceof DynamicObject) {
                shown = ((DynamicObject) shown).getDataEntityType().getName() + "#" + ((DynamicObject) shown).getPkValue();
            }
            values.add(value.getKey() + "=" + shown);
        }
        return row.getDataEntityType().getName() + "{" + String.join(", ", values) + "}";
    }

    private static void act(FormView view, String action) throws IOException {
        String[] verb = action.split(":", 2);
        // The target is split on the first "=" only, so a value may itself hold "=". It is empty
        // when there is no colon, which is what lets "close" through. Actions that read target[1]
        // need the "=".
        String[] target = verb.length > 1 ? verb[1].split("=", 2) : new String[0];
        switch (verb[0]) {
            case "click": ((Button) view.getControl(verb[1])).click(); break;
            case "item": view.itemClick(verb[1]); break;
            case "op": view.invokeOperation(verb[1]); break;
            case "set": view.getModel().setValue(target[0], value(target[1])); break;
            case "tab": ((Tab) view.getControl(target[0])).select(target[1]); break;
            case "row": ((EntryGrid) view.getControl(target[0])).rowClick(Integer.parseInt(target[1])); break;
            case "cell": ((EntryGrid) view.getControl(target[0])).cellClick(Integer.parseInt(target[1])); break;
            // The rows are given as comma-separated ints, e.g. "select:0,2".
            case "select": ((ListView) view).selectRows(Arrays.stream(verb[1].split(",")).mapToInt(Integer::parseInt).toArray()); break;
            case "link": ((ListView) view).hyperLinkClick(verb[1]); break;
            case "confirm": view.confirm("yes".equals(verb[1])); break;
            case "close": view.close(); break;
            // The value is handed to the parent before the close, as a child form does itself.
            case "return": view.returnDataToParent(value(verb[1])); view.close(); break;
            case "f7": ((ListView) view).filterF7Select(verb[1]); break;
            case "filter": ((ListView) view).chooseFilter(target[0], value(target[1])); break;
            // Without "=FILE", the first file (index 0) is downloaded.
            case "download": ((AttachmentPanel) view.getControl(target[0])).download(target.length > 1 ? Integer.parseInt(target[1]) : 0); break;
            case "search": ((FilterContainer) view.getControl(target[0])).search(target[1]); break;
            case "progress": view.progress(verb[1]); break;
            case "upload": upload(view); break;
            case "attach": ((AttachmentPanel) view.getControl(target[0])).upload(target[1]); break;
            default: throw new IllegalArgumentException("action not known: " + action);
        }
    }

    /** upload:download, in an upload form: the user uploads the file the parent view last downloaded and confirms. */
    private static void upload(FormView view) throws IOException {
        // The parent view must exist and must have downloaded at least once; otherwise get(-1)
        // throws.
        List<String> downloads = ((FormView) view.getParentView()).getDownloads();
        String url = downloads.get(downloads.size() - 1);
        Map<String, Object> file = new HashMap<>();
        file.put("fileUrl", url);
        // The file name is the URL text after the first "name=", decoded. For example,
        // "...?name=a%20b.pdf" gives "a b.pdf".
        file.put("fileName", URLDecoder.decode(url.substring(url.indexOf("name=") + 5), "UTF-8"));
        view.returnDataToParent(file);
        view.close();
    }

    /** Digits give a Long (as the store keeps pks), digits with a decimal point a BigDecimal, yyyy-MM-dd a date, anything else the text. */
    private static Object value(String text) {
        // Only digits with a point and digits on both sides give a BigDecimal, and the scale is
        // kept: "12.50" stays 12.50. ".5" and "1e3" stay text, and "007" gives the Long 7.
        if (text.matches("-?\\d+\\.\\d+")) {
            return new BigDecimal(text);
        }
        if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return java.sql.Date.valueOf(text);
        }
        return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : text;
    }
}
