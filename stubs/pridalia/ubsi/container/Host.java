// Stand-in for the service container (not to be had): loads a service class, calls its @USInit, then serves the
// requests typed on standard input, one a line: ENTRY [PARAMS] [HEADERS], e.g.
//   addUser [{"name":"tom","domain":"app"}] {"data_owner":"acme"}
// printing each result as one line of JSON, or "ERROR " and the message; at the end of the input it calls @USClose.
// Arguments: the service class, and its data folder (default "data").
package pridalia.ubsi.container;

import com.fasterxml.jackson.core.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pridalia.ubsi.annotation.USBefore;
import pridalia.ubsi.annotation.USClose;
import pridalia.ubsi.annotation.USConfigGet;
import pridalia.ubsi.annotation.USConfigSet;
import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USInfo;
import pridalia.ubsi.annotation.USInit;
import pridalia.ubsi.annotation.UService;
import pridalia.ubsi.common.Codec;

public class Host {

    public static void main(String[] args) throws Exception {
        Class cls = Class.forName(args[0]);
        File dataDir = new File(args.length > 1 ? args[1] : "data");
        find(cls, USInit.class).invoke(null, new ServiceContext(dataDir, null));
        UService service = (UService) cls.getAnnotation(UService.class);
        System.out.println(service.name() + " " + service.version());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            try {
                System.out.println(Codec.Mapper.writeValueAsString(serve(cls, dataDir, line.trim())));
            } catch (Exception e) {
                Throwable error = e instanceof InvocationTargetException ? e.getCause() : e;
                System.out.println("ERROR " + String.valueOf(error.getMessage()).replace('\n', ' '));
            }
        }
        find(cls, USClose.class).invoke(null, new ServiceContext(dataDir, null));
    }

    static Method find(Class cls, Class<? extends Annotation> annotation) {
        for (Method method : cls.getMethods()) {
            if (method.isAnnotationPresent(annotation)) return method;
        }
        return null;
    }

    static Object serve(Class cls, File dataDir, String line) throws Exception {
        String[] parts = line.split("\\s+", 2);
        List<Object> values = new ArrayList<>();
        if (parts.length > 1) {
            JsonParser parser = Codec.Mapper.createParser(parts[1]);
            while (parser.nextToken() != null) values.add(Codec.Mapper.readValue(parser, Object.class));
        }
        List params = values.isEmpty() || values.get(0) == null ? List.of() : (List) values.get(0);
        ServiceContext ctx = new ServiceContext(dataDir, values.size() > 1 ? (Map) values.get(1) : null);

        Method entry = null;
        for (Method method : cls.getMethods()) {
            if (method.getName().equals(parts[0]) && (method.isAnnotationPresent(USEntry.class) || method.isAnnotationPresent(USInfo.class)
                    || method.isAnnotationPresent(USConfigGet.class) || method.isAnnotationPresent(USConfigSet.class))) entry = method;
        }
        if (entry == null) throw new Exception("no entry " + parts[0]);
        Type[] types = entry.getGenericParameterTypes();
        Object[] args = new Object[types.length];
        args[0] = ctx;
        for (int i = 1; i < types.length; i++) {
            Object value = i <= params.size() ? params.get(i - 1) : null;
            args[i] = types[i] instanceof ParameterizedType type
                    ? Codec.toType(value, (Class) type.getRawType(), type.getActualTypeArguments())
                    : Codec.toType(value, (Class) types[i]);
        }

        Object instance = null;
        if (!Modifier.isStatic(entry.getModifiers())) {
            instance = cls.getDeclaredConstructor().newInstance();
            Method before = find(cls, USBefore.class);
            if (before != null) before.invoke(instance, ctx);
        }
        return entry.invoke(instance, args);
    }

}
