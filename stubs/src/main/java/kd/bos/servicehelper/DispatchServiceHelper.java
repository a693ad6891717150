// Stand-in for the host platform's kd.bos.servicehelper.DispatchServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Calls a business service of an application ("cloud", "app") by service name.
 * <p>Registry: every {@code META-INF/kd-services.properties} on the classpath (several modules ship one), one line per
 * service, {@code <cloud>/<app>/<ServiceName>=<class name>} or {@code <ServiceName>=<class name>}; the qualified key is
 * looked up first. A call makes a new instance of the class (public no-argument constructor) and invokes the public
 * method of that name whose parameters take the arguments; arguments that fit no overload as they are (e.g. JSON
 * numbers, maps or lists; a JSON map or list fits only a parameter of its own type) are converted to the parameter
 * types (values inside that are no JSON, such as loaded objects or filters, stay as they are; an array for a collection
 * parameter is passed as a list). The method's own exception is thrown as it is.
 */
public class DispatchServiceHelper {
    private static Properties registry;

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Object[] a = args == null ? new Object[0] : args;
        String className = registry().getProperty(cloud + "/" + app + "/" + service, registry().getProperty(service));
        if (className == null) {
            throw new IllegalStateException("no service registered as " + cloud + "/" + app + "/" + service);
        }
        try {
            Class<?> cls = Class.forName(className.trim(), true, Thread.currentThread().getContextClassLoader());
            Object target = cls.getConstructor().newInstance();
            Method m = find(cls, method, a, false);
            Object[] call = a;
            if (m == null) {
                m = find(cls, method, a, true);
                if (m == null) {
                    throw new IllegalStateException("no method " + method + " taking " + a.length + " arguments in " + className);
                }
                Type[] types = m.getGenericParameterTypes();
                call = new Object[a.length];
                for (int i = 0; i < a.length; i++) {
                    // an array for a collection parameter (such as List<DynamicObject>) is passed as a list
                    Object v = a[i] instanceof Object[] && m.getParameterTypes()[i].isAssignableFrom(ArrayList.class)
                            ? new ArrayList<>(Arrays.asList((Object[]) a[i])) : a[i];
                    // a raw (non-generic) parameter that takes the argument gets it as it is, inner sets included
                    // (and so does any other that is no JSON); inside JSON, values that are no JSON (loaded objects,
                    // filters) stay
                    call[i] = v == null || (types[i] instanceof Class || !(v instanceof JSON))
                            && m.getParameterTypes()[i].isInstance(v) ? v : TypeUtils.cast(v, types[i], ParserConfig.getGlobalInstance());
                }
            }
            return m.invoke(target, call);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            throw new IllegalStateException(t);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot call " + className + "." + method, e);
        }
    }

    /** A public method of that name and argument count; unless {@code anyTypes}, one whose parameters take the arguments. */
    private static Method find(Class<?> cls, String name, Object[] args, boolean anyTypes) {
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length && (anyTypes || fits(m.getParameterTypes(), args))) {
                return m;
            }
        }
        return null;
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            Class<?> t = types[i].isPrimitive() ? java.lang.invoke.MethodType.methodType(types[i]).wrap().returnType() : types[i];
            // JSON containers from a caller's text fit only a parameter typed as such; others take them converted
            if (args[i] == null ? types[i].isPrimitive() : !t.isInstance(args[i]) || args[i] instanceof JSON && !t.isAssignableFrom(JSON.class)) {
                return false;
            }
        }
        return true;
    }

    private static synchronized Properties registry() {
        if (registry == null) {
            Properties p = new Properties();
            try {
                Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources("META-INF/kd-services.properties");
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        p.load(in);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read META-INF/kd-services.properties", e);
            }
            registry = p;
        }
        return registry;
    }
}
