package kd.fi.cal.report;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import kd.bos.start.HostStart;

/** Runs data and steps through the start program for the report tests and gives back what it printed, a line each. */
public final class HostRun {

    private HostRun() {
    }

    public static List<String> run(String sql, List<String> steps) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The stream autoflushes and uses UTF-8 on both sides, so the Chinese labels come back
        // unchanged.
        HostStart start = new HostStart(new PrintStream(buf, true, StandardCharsets.UTF_8));
        start.runSql(sql);
        start.runSteps(steps);
        // Splits on any kind of line break.
        return Arrays.asList(buf.toString(StandardCharsets.UTF_8).split("\\R"));
    }

    public static List<String> run(String sql, String... steps) {
        return run(sql, Arrays.asList(steps));
    }

    /** The text of a file of examples/. */
    public static String example(String name) throws IOException {
        // The path is relative to the working directory: examples/ sits one level above it.
        return Files.readString(Paths.get("../examples/" + name));
    }

    /** The lines of a steps file of examples/. */
    public static List<String> steps(String name) throws IOException {
        return Files.readAllLines(Paths.get("../examples/" + name));
    }

    /** The first printed line holding all the parts. */
    public static String row(List<String> out, String... parts) {
        // Fails with the whole output when no line holds every part.
        return out.stream().filter(l -> Arrays.stream(parts).allMatch(l::contains)).findFirst()
                .orElseThrow(() -> new AssertionError(Arrays.toString(parts) + " not in " + out));
    }
}
