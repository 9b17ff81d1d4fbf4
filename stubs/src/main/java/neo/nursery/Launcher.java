// Stand-in for the content engine's host start: loads a component configuration directory and runs its services.
package neo.nursery;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import neo.xredsys.api.IOAPI;
import neo.xredsys.api.Repository;

/**
 * The host's part of starting the plug-in. Every <code>*.properties</code> file below the
 * configuration directory is a component whose path names it on the {@link GlobalBus}
 * (<code>a/b/C.properties</code> is <code>/a/b/C</code>): <code>$class</code> names its class,
 * <code>key=value</code> calls <code>setKey</code>, a value naming another component's path refers
 * to that component, and <code>name.key=value</code> calls <code>addName(key, value)</code> or the
 * keyed <code>setName(key, value)</code>. <code>${config.dir}</code> in a value is the configuration
 * directory. <code>engine.xml</code> holds the engine's data and <code>log4j.properties</code> the
 * log settings. Services start as their classes expect: <code>doStartService()</code> first, then
 * <code>start()</code>, then the executors' <code>startService()</code>, each after the components it
 * refers to.
 */
public final class Launcher {
    private static final String CLASS_KEY = "$class";
    private static final String[] START_METHODS = {"doStartService", "start", "startService"};
    private static final String[] STOP_METHODS = {"doStopService", "stop", "stopService"};

    private final Logger mLogger = Logger.getLogger(getClass());
    private final File mConfigDirectory;
    private final Map<String, Object> mComponents = new TreeMap<String, Object>();
    private final Map<String, Map<String, String>> mProperties = new TreeMap<String, Map<String, String>>();
    private final List<Object> mStarted = new ArrayList<Object>();

    /**
     * Creates a launcher for the given configuration directory.
     *
     * @param pConfigDirectory the component configuration directory
     */
    public Launcher(File pConfigDirectory) {
        Validate.isTrue(pConfigDirectory != null && pConfigDirectory.isDirectory(),
                "Not a configuration directory: " + pConfigDirectory);
        mConfigDirectory = pConfigDirectory.getAbsoluteFile();
    }

    /**
     * Starts the engine stand-in and the components, and runs until the process is stopped.
     *
     * @param pArgs the configuration directory
     * @throws Exception when the configuration can't be started
     */
    public static void main(String[] pArgs) throws Exception {
        if (pArgs.length != 1) {
            System.err.println("Usage: Launcher <configuration directory>");
            System.exit(1);
        }
        final Launcher launcher = new Launcher(new File(pArgs[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(launcher::stop));
        launcher.start();
        Thread.currentThread().join();
    }

    /**
     * Resets the engine, loads its data and the components, wires and starts them.
     *
     * @throws Exception when a component can't be created, configured or started
     */
    public void start() throws Exception {
        File log4j = new File(mConfigDirectory, "log4j.properties");
        if (log4j.isFile()) {
            PropertyConfigurator.configure(log4j.getPath());
        }
        GlobalBus.clear();
        Repository.reset();
        GlobalBus.register("/io/api/ObjectLoader", IOAPI.getAPI().getObjectLoader());

        for (File file : FileUtils.listFiles(mConfigDirectory, new String[] {"properties"}, true)) {
            String path = file.getAbsolutePath().substring(mConfigDirectory.getPath().length());
            path = path.substring(0, path.length() - ".properties".length()).replace(File.separatorChar, '/');
            if (!"/log4j".equals(path)) {
                mProperties.put(path, load(file));
            }
        }
        for (Map.Entry<String, Map<String, String>> entry : mProperties.entrySet()) {
            Object component = create(entry.getValue().get(CLASS_KEY), entry.getKey());
            mComponents.put(entry.getKey(), component);
            GlobalBus.register(entry.getKey(), component);
        }
        // After the components exist, so the engine data can reach the engine's own components.
        File engine = new File(mConfigDirectory, "engine.xml");
        if (engine.isFile()) {
            new EngineData(engine).load();
        }
        for (Map.Entry<String, Map<String, String>> entry : mProperties.entrySet()) {
            configure(mComponents.get(entry.getKey()), entry.getValue());
        }
        for (String phase : START_METHODS) {
            Set<String> visited = new HashSet<String>();
            for (String path : mComponents.keySet()) {
                startAfterReferences(path, phase, visited);
            }
        }
        mLogger.info("Started " + mComponents.size() + " components from " + mConfigDirectory);
    }

    /**
     * Stops the started components, last started first.
     */
    public synchronized void stop() {
        for (int i = mStarted.size() - 1; i >= 0; i--) {
            Object component = mStarted.get(i);
            Method method = findLifecycleMethod(component, STOP_METHODS);
            if (method != null) {
                try {
                    method.invoke(component);
                } catch (Exception e) {
                    mLogger.warn("Could not stop " + component, e);
                }
            }
        }
        mStarted.clear();
    }

    /**
     * Gives the component registered under a path of this configuration.
     *
     * @param pPath the component's path, e.g. <code>/com/drasatia/import/XMLImportService</code>
     * @return the component, or <code>null</code>
     */
    public Object getComponent(String pPath) {
        return mComponents.get(pPath);
    }

    private Map<String, String> load(File pFile) throws IOException {
        final Map<String, String> ordered = new LinkedHashMap<String, String>();
        Properties properties = new Properties() {
            @Override
            public synchronized Object put(Object pKey, Object pValue) {
                ordered.put((String) pKey, (String) pValue);
                return super.put(pKey, pValue);
            }
        };
        try (InputStream in = new FileInputStream(pFile)) {
            properties.load(in);
        }
        for (Map.Entry<String, String> entry : ordered.entrySet()) {
            entry.setValue(entry.getValue().replace("${config.dir}", mConfigDirectory.getPath()).trim());
        }
        return ordered;
    }

    private Object create(String pClassName, String pPath) throws Exception {
        Validate.notEmpty(pClassName, "No " + CLASS_KEY + " in component " + pPath);
        Class<?> type = Class.forName(pClassName.trim());
        try {
            return type.getConstructor().newInstance();
        } catch (NoSuchMethodException e) {
            // Singletons are reached through their static accessor.
            return type.getMethod("getInstance").invoke(null);
        }
    }

    private void configure(Object pComponent, Map<String, String> pProperties) throws Exception {
        for (Map.Entry<String, String> entry : pProperties.entrySet()) {
            String key = entry.getKey();
            if (CLASS_KEY.equals(key)) {
                continue;
            }
            int dot = key.indexOf('.');
            boolean done;
            if (dot < 0) {
                done = invoke(pComponent, "set" + capitalize(key), null, entry.getValue());
            } else {
                String name = capitalize(key.substring(0, dot));
                String subKey = key.substring(dot + 1);
                done = invoke(pComponent, "add" + name, subKey, entry.getValue())
                        || invoke(pComponent, "set" + name, subKey, entry.getValue());
            }
            if (!done) {
                throw new IllegalArgumentException(String.format("%s can't take property %s=%s",
                        pComponent.getClass().getName(), key, entry.getValue()));
            }
        }
    }

    private boolean invoke(Object pComponent, String pMethodName, String pKey, String pValue) throws Exception {
        int arity = pKey == null ? 1 : 2;
        for (Method method : pComponent.getClass().getMethods()) {
            if (!method.getName().equals(pMethodName) || method.getParameterCount() != arity
                    || (pKey != null && method.getParameterTypes()[0] != String.class)) {
                continue;
            }
            Object value;
            try {
                value = convert(method.getParameterTypes()[arity - 1], pValue);
            } catch (IllegalArgumentException notThisOne) {
                continue;
            }
            try {
                if (pKey == null) {
                    method.invoke(pComponent, value);
                } else {
                    method.invoke(pComponent, pKey, value);
                }
            } catch (InvocationTargetException e) {
                // A setter's refusal names the component and keeps the setter's own message.
                throw new IllegalArgumentException(String.format("%s refused %s: %s",
                        pComponent.getClass().getName(), pValue, e.getCause().getMessage()), e.getCause());
            }
            return true;
        }
        return false;
    }

    private Object convert(Class<?> pType, String pValue) {
        if (pType == String.class) {
            return pValue;
        } else if (pType == int.class || pType == Integer.class) {
            return Integer.valueOf(pValue);
        } else if (pType == long.class || pType == Long.class) {
            return Long.valueOf(pValue);
        } else if (pType == boolean.class || pType == Boolean.class) {
            return Boolean.valueOf(pValue);
        } else if (pType == double.class || pType == Double.class) {
            return Double.valueOf(pValue);
        } else if (pType.isArray()) {
            String[] parts = pValue.isEmpty() ? new String[0] : pValue.split("\\s*,\\s*");
            Object array = Array.newInstance(pType.getComponentType(), parts.length);
            for (int i = 0; i < parts.length; i++) {
                Array.set(array, i, convert(pType.getComponentType(), parts[i]));
            }
            return array;
        }
        Object component = mComponents.containsKey(pValue) ? mComponents.get(pValue) : GlobalBus.lookupSafe(pValue);
        if (component == null || !pType.isInstance(component)) {
            throw new IllegalArgumentException("No component " + pValue + " of " + pType.getName());
        }
        return component;
    }

    private void startAfterReferences(String pPath, String pPhase, Set<String> pVisited) throws Exception {
        Object component = mComponents.get(pPath);
        if (!pVisited.add(pPath) || mStarted.contains(component)) {
            return;
        }
        Method method = findLifecycleMethod(component, START_METHODS);
        if (method == null || !method.getName().equals(pPhase)) {
            return;
        }
        for (String value : references(mProperties.get(pPath).values())) {
            startAfterReferences(value, pPhase, pVisited);
        }
        mLogger.info("Starting " + pPath);
        method.invoke(component);
        mStarted.add(component);
    }

    private Collection<String> references(Collection<String> pValues) {
        List<String> references = new ArrayList<String>();
        for (String value : pValues) {
            for (String part : value.split("\\s*,\\s*")) {
                if (mComponents.containsKey(part)) {
                    references.add(part);
                }
            }
        }
        return references;
    }

    private static Method findLifecycleMethod(Object pComponent, String[] pNames) {
        for (String name : pNames) {
            try {
                Method method = pComponent.getClass().getMethod(name);
                if (Modifier.isPublic(method.getModifiers())) {
                    return method;
                }
            } catch (NoSuchMethodException e) {
                // try the next name
            }
        }
        return null;
    }

    private static String capitalize(String pName) {
        return Character.toUpperCase(pName.charAt(0)) + pName.substring(1);
    }
}
