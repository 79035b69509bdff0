/* Stand-in for the kd.bos platform: calls another app's service, here the class of that name in package standin. */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {

    /**
     * This stub finds the service by its name alone, and cloud and app only appear in the error
     * text. The platform uses them to locate the service. The first public method with that name
     * and argument count is called.
     */
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        try {
            Class<?> type = Class.forName("standin." + Character.toUpperCase(service.charAt(0)) + service.substring(1));
            for (Method candidate : type.getMethods()) {
                if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                    return candidate.invoke(type.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new IllegalArgumentException("no method " + method + " on service " + service);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no service " + cloud + "/" + app + "/" + service, e);
        }
    }
}
