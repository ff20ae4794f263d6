// Stand-in for the service container's annotation of the same name (the container library is not to be had).
package pridalia.ubsi.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface USParam {
    String name();

    String tips() default "";
}
