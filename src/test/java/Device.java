/*
 * Test helper: puts the spectrometer stand-in (stubs/device) on a pseudo-terminal with socat,
 * from a copy of its shipped data file with some values changed, or opens a pseudo-terminal where
 * nothing answers.
 */
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

class Device {
    static final Path BASE = Paths.get(System.getProperty("basedir", "../.."));
    static final List<Device> started = new ArrayList<>();

    final Path link;
    final Process socat;

    /** A spectrometer whose white calibration is recent; changes are "key=value" lines. */
    Device(String name, String... changes) throws Exception {
        this(name, true, changes);
    }

    /** A port where nothing answers. */
    static Device silent(String name) throws Exception {
        return new Device(name, false);
    }

    private Device(String name, boolean answers, String... changes) throws Exception {
        link = Paths.get(name).toAbsolutePath();
        Files.deleteIfExists(link);
        String command = "sleep 600";
        if (answers) {
            Path data = Paths.get(name + ".properties").toAbsolutePath();
            Files.copy(BASE.resolve("stubs/device/spectrometer.properties"), data, StandardCopyOption.REPLACE_EXISTING);
            Files.write(data, ("\nwhiteCalibration=" + Instant.now().minusSeconds(86400) + "\n"
                    + String.join("\n", changes) + "\n").getBytes(), StandardOpenOption.APPEND);
            command = "java " + BASE.resolve("stubs/device/Spectrometer.java") + " " + data;
        }
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "EXEC:\"" + command + "\"")
                .inheritIO().start();
        started.add(this);
        while (!Files.exists(link))
            Thread.sleep(50);
        if (answers) {
            // waits until the stand-in answers, so the driver's timeout is not spent on its start
            try (RandomAccessFile port = new RandomAccessFile(link.toFile(), "rw")) {
                port.write("ID\n".getBytes());
                while (port.read() != '\n')
                    ;
            }
        }
    }

    public String toString() {
        return link.toString();
    }

    /** Names the given ports, in order, as the first ports of the list. */
    static void ports(Device... devices) {
        StringBuilder names = new StringBuilder();
        for (Device d : devices)
            names.append(d).append(',');
        System.setProperty("Serialio.ports", names.toString());
    }

    /** Stops every device started, after the test has closed the port. */
    static void stopAll() throws Exception {
        for (Device d : started) {
            d.socat.descendants().forEach(ProcessHandle::destroy);
            d.socat.destroy();
            d.socat.waitFor();
        }
        started.clear();
    }
}
