package gr.cyravio.plus4u;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Every layout of the app inflates, every findViewById(R.id.x) of the code finds its view in a layout, and
 * each typed lookup (a cast, or a variable of a view type) gets a view of its type from the layout it reads:
 * the one named last before it in its file that holds R.id.x (with those named on the same line), else
 * every layout that holds R.id.x. The lookups are read from the code itself.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /** Ids looked up outside the layouts (the window's content frame) or only "if present", null-checked
     *  (SwipeMenu's tap forwarding to a home banner, Views.isInSubfragment's subfragment container). */
    private static final Set<String> NOT_IN_LAYOUTS = Set.of("android:content", "home_banner", "subfragment_container");
    /** The receiver: a chain of names and calls without arguments; the id: R.id.name or android.R.id.name. */
    private static final String FIND = "\\(?\\s*(?:\\w+(?:\\(\\))?\\s*\\.\\s*)*findViewById\\(\\s*([\\w.]*?)R\\.id\\.(\\w+)\\s*\\)";
    /** "(Type) receiver.findViewById(R.id.name)", not "(Type) receiver.findViewById(R.id.name).member". */
    private static final Pattern CAST = Pattern.compile("\\(\\s*([A-Za-z][\\w.]*)\\s*\\)\\s*" + FIND + "(?!\\s*\\.)");
    /** "variable = receiver.findViewById(R.id.name);" without a cast: the variable's declared type. */
    private static final Pattern ASSIGN = Pattern.compile("(\\w+)\\s*=\\s*" + FIND + "\\s*;");

    @Test
    public void everyLayoutInflatesAndHoldsTheViewsTheCodeLooksUp() throws Exception {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.create().get();
        Map<String, Map<String, View>> layouts = new HashMap<>(); // layout -> id -> view
        for (Field layout : R.layout.class.getFields()) {
            if (!Files.exists(Paths.get("src/main/res/layout", layout.getName() + ".xml"))) {
                continue; // a library's layout
            }
            FrameLayout parent = new FrameLayout(activity);
            try {
                activity.getLayoutInflater().inflate(layout.getInt(null), parent, true);
            } catch (RuntimeException e) {
                throw new AssertionError("layout " + layout.getName() + " does not inflate", e);
            }
            collect(parent, layouts.computeIfAbsent(layout.getName(), k -> new HashMap<>()));
        }
        Map<String, String> sources = new LinkedHashMap<>();
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                sources.put(file.getFileName().toString(), new String(Files.readAllBytes(file), "UTF-8"));
            }
        }
        // Nothing starts the old search screen (nor so its adapter): they only compile.
        sources.keySet().removeAll(Set.of("QuickSearchFragmentOld.java", "QuickSearchAdapter.java"));
        List<String> wrong = new ArrayList<>();
        int typed = 0;
        for (Map.Entry<String, String> source : sources.entrySet()) {
            String code = source.getValue();
            Matcher find = Pattern.compile(FIND).matcher(code);
            while (find.find()) {
                String id = id(find.group(1), find.group(2));
                if (!NOT_IN_LAYOUTS.contains(id) && layouts.values().stream().noneMatch(l -> l.containsKey(id))) {
                    wrong.add(source.getKey() + ": no layout holds " + id);
                }
            }
            for (Matcher lookup : new Matcher[] {CAST.matcher(code), ASSIGN.matcher(code)}) {
                while (lookup.find()) {
                    typed++;
                    String id = id(lookup.group(2), lookup.group(3));
                    Class<?> type = lookup.pattern() == CAST ? resolve(lookup.group(1), code)
                            : declared(lookup.group(1), code, lookup.start(), sources);
                    assertNotNull(source.getKey() + ": the type of " + lookup.group(), type);
                    for (String layout : layoutsRead(code, lookup.start(), id, layouts)) {
                        View view = layouts.get(layout).get(id);
                        if (!type.isInstance(view)) {
                            wrong.add(source.getKey() + ": " + id + " in " + layout + " is a "
                                    + view.getClass().getSimpleName() + ", not a " + type.getSimpleName());
                        }
                    }
                }
            }
        }
        assertTrue("typed lookups read from the code: " + typed, typed > 350);
        if (!wrong.isEmpty()) {
            fail(String.join("\n", wrong));
        }
    }

    private static void collect(View view, Map<String, View> ids) {
        if (view.getId() != View.NO_ID) {
            String pkg = view.getResources().getResourcePackageName(view.getId());
            ids.put(id(pkg + ".", view.getResources().getResourceEntryName(view.getId())), view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), ids);
            }
        }
    }

    /** An id's key: "name" for the app's R.id.name, "android:name" for android.R.id.name. */
    private static String id(String prefix, String name) {
        return (prefix.equals("android.") ? "android:" : "") + name;
    }

    /** The layouts holding the id named on the last line before pos that names one, else all holding it. */
    private static List<String> layoutsRead(String code, int pos, String id, Map<String, Map<String, View>> layouts) {
        List<String> read = new ArrayList<>();
        int line = -1;
        Matcher named = Pattern.compile("R\\.layout\\.(\\w+)").matcher(code);
        while (named.find() && named.start() < pos) {
            if (layouts.containsKey(named.group(1)) && layouts.get(named.group(1)).containsKey(id)) {
                if (code.lastIndexOf('\n', named.start()) != line) {
                    read.clear();
                    line = code.lastIndexOf('\n', named.start());
                }
                read.add(named.group(1));
            }
        }
        if (read.isEmpty()) {
            layouts.forEach((layout, ids) -> {
                if (ids.containsKey(id)) {
                    read.add(layout);
                }
            });
        }
        return read;
    }

    /** The view type of a variable or field: its last declaration before pos in the file, else another file's. */
    private static Class<?> declared(String variable, String code, int pos, Map<String, String> sources) {
        Class<?> found = null;
        Matcher declaration = Pattern.compile("\\b([A-Za-z]\\w*)\\s+(?:\\w+\\s*,\\s*)*" + variable + "\\s*[,;=]").matcher(code);
        while (declaration.find() && (found == null || declaration.start() < pos)) {
            Class<?> type = resolve(declaration.group(1), code);
            found = type != null && View.class.isAssignableFrom(type) ? type : found;
        }
        for (String other : sources.values()) {
            found = found == null ? declared(variable, other, Integer.MAX_VALUE, Map.of()) : found;
        }
        return found;
    }

    /** The class a simple or full name stands for in a file: its imports, its package, android's widgets. */
    private static Class<?> resolve(String type, String code) {
        Matcher imported = Pattern.compile("import\\s+([\\w.]+\\." + Pattern.quote(type) + ")\\s*;").matcher(code);
        Matcher pkg = Pattern.compile("package\\s+([\\w.]+)\\s*;").matcher(code);
        List<String> names = new ArrayList<>();
        if (imported.find()) {
            names.add(imported.group(1));
        }
        if (pkg.find()) {
            names.add(pkg.group(1) + "." + type);
        }
        for (String p : new String[] {"", "android.widget.", "android.view.", "android.webkit."}) {
            names.add(p + type);
        }
        for (String name : names) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // the next place
            }
        }
        return null;
    }
}
