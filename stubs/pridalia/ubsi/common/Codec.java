// Stand-in for the service container's Codec (the container library is not to be had): hands on to Jackson.
package pridalia.ubsi.common;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.lang.reflect.Type;

public class Codec {

    // shared with the stand-in container for its JSON
    public static final ObjectMapper Mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    static JavaType javaType(Class cls, Type[] typeArgs) {
        TypeFactory tf = Mapper.getTypeFactory();
        if (typeArgs == null || typeArgs.length == 0) return tf.constructType(cls);
        JavaType[] args = new JavaType[typeArgs.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = tf.constructType(typeArgs[i]);
        }
        return tf.constructParametricType(cls, args);
    }

    // turns decoded JSON or BSON values (maps, lists, scalars) into an object of the given type
    public static <T> T toType(Object value, Class<T> cls, Type... typeArgs) {
        return Mapper.convertValue(value, javaType(cls, typeArgs));
    }

}
