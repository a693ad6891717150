// Stand-in for the host platform's loading of what the installed applications ship: resources read from the classpath.
package kd.bos.entity.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/** The resources of one name that the jars on the classpath ship (registries, parameter defaults, preset data). */
public final class ClasspathResources {

    private ClasspathResources() {
    }

    /** The text (UTF-8) of every resource of that name on the classpath. */
    public static List<String> texts(String name) {
        List<String> texts = new ArrayList<>();
        try {
            for (URL url : Collections.list(Thread.currentThread().getContextClassLoader().getResources(name))) {
                try (InputStream in = url.openStream()) {
                    texts.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + name, e);
        }
        return texts;
    }

    /** Every resource of that name read as properties, into one. */
    public static Properties properties(String name) {
        Properties p = new Properties();
        for (String text : texts(name)) {
            try {
                p.load(new StringReader(text));
            } catch (IOException e) {
                throw new UncheckedIOException("cannot read " + name, e);
            }
        }
        return p;
    }
}
