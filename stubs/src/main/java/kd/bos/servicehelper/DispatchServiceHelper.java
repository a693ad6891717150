// Stand-in for the host platform's kd.bos.servicehelper.DispatchServiceHelper: not the platform itself, only the members this project calls.
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import kd.bos.entity.impl.ClasspathResources;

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
        String className = registry().getProperty(cloud + "/" + app + "/" + service, registry().getProperty(service));
        if (className == null) {
            throw new IllegalStateException("no service registered as " + cloud + "/" + app + "/" + service);
        }
        try {
            return invoke(Class.forName(className.trim(), true, Thread.currentThread().getContextClassLoader()), new Object[0], method, args);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("cannot call " + className + "." + method, e);
        }
    }

    /**
     * Calls the public method of that name: a static one as it is, any other on a new instance made with the public
     * constructor that takes {@code newArgs} (none: the no-argument one). Both argument lists are converted as a
     * service call's are.
     */
    public static Object invoke(Class<?> cls, Object[] newArgs, String method, Object... args) {
        Object[] a = args == null ? new Object[0] : args;
        try {
            Method m = (Method) find(cls, cls.getMethods(), method, a);
            Constructor<?> c = Modifier.isStatic(m.getModifiers()) ? null : (Constructor<?>) find(cls, cls.getConstructors(), null, newArgs);
            return m.invoke(c == null ? null : c.newInstance(convert(c, newArgs)), convert(m, a));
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
            throw new IllegalStateException("cannot call " + cls.getName() + "." + method, e);
        }
    }

    /** A method of that name (a constructor: null) and argument count: first one whose parameters take the arguments. */
    private static Executable find(Class<?> cls, Executable[] all, String name, Object[] args) {
        for (boolean anyTypes : new boolean[] {false, true}) {
            for (Executable e : all) {
                if ((name == null || e.getName().equals(name)) && e.getParameterCount() == args.length && (anyTypes || fits(e.getParameterTypes(), args))) {
                    return e;
                }
            }
        }
        throw new IllegalStateException("no " + (name == null ? "constructor" : "method " + name) + " taking " + args.length + " arguments in " + cls.getName());
    }

    /** The arguments as they are when the parameters take them; else converted to the parameter types. */
    private static Object[] convert(Executable m, Object[] a) {
        if (fits(m.getParameterTypes(), a)) {
            return a;
        }
        Type[] types = m.getGenericParameterTypes();
        Object[] call = new Object[a.length];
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
        return call;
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
            registry = ClasspathResources.properties("META-INF/kd-services.properties");
        }
        return registry;
    }
}
