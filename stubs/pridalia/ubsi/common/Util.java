// Stand-in for the service container's Util (the container library is not to be had).
package pridalia.ubsi.common;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.bson.Document;

import pridalia.ubsi.annotation.USNote;

public class Util {

    public static List toList(Object... items) {
        return new ArrayList(Arrays.asList(items));
    }

    public static Set toSet(Object... items) {
        return new LinkedHashSet(Arrays.asList(items));
    }

    // { k1: v1, k2: v2, ... }
    public static Document toBson(Object... kvs) {
        Document res = new Document();
        for (int i = 0; i < kvs.length - 1; i += 2) {
            res.append((String) kvs[i], kvs[i + 1]);
        }
        return res;
    }

    // null for null or blank, else the trimmed text
    public static String checkEmpty(String s) {
        if (s == null) return null;
        s = s.trim();
        return s.isEmpty() ? null : s;
    }

    // true when s holds any of chars
    public static boolean checkString(String s, String chars) {
        for (char c : chars.toCharArray()) {
            if (s.indexOf(c) >= 0) return true;
        }
        return false;
    }

    // one or more non-empty parts joined by "."
    public static boolean checkPath(String path) {
        return path != null && path.matches("[^.]+(\\.[^.]+)*");
    }

    // matches the paths below path, not path itself
    public static Pattern childPath(String path) {
        return Pattern.compile("^" + Pattern.quote(path + ".") + ".+$");
    }

    // the paths, plus their ancestors when parent is true, plus the childPath of each when child is true
    public static Set tracePath(Set<String> paths, boolean parent, boolean child) {
        Set res = new LinkedHashSet(paths);
        for (String path : paths) {
            if (parent) {
                for (int i = path.lastIndexOf('.'); i > 0; i = path.lastIndexOf('.', i - 1)) {
                    res.add(path.substring(0, i));
                }
            }
            if (child) res.add(childPath(path));
        }
        return res;
    }

    public static <T> T json2Type(String json, Class<T> cls, Type... typeArgs) throws Exception {
        return Codec.Mapper.readValue(json, Codec.javaType(cls, typeArgs));
    }

    // { class name: { field name: note } }
    public static Map<String, Map<String, String>> getUSNotes(Class[] classes) {
        Map<String, Map<String, String>> res = new LinkedHashMap<>();
        for (Class cls : classes) {
            Map<String, String> fields = new LinkedHashMap<>();
            for (Field field : cls.getFields()) {
                USNote note = field.getAnnotation(USNote.class);
                if (note != null) fields.put(field.getName(), note.value());
            }
            res.put(cls.getSimpleName(), fields);
        }
        return res;
    }

}
