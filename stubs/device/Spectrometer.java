/*
 * Stand-in for the hand-held spectrometer itself: a single-file program that answers the native
 * driver stand-in's line protocol (see stubs/native/SpectralMouse_JNI.c) on standard input and
 * output, CR-LF terminated. Its memory is the properties file named as the argument: the
 * answers are computed from it, and every change (samples read or cleared, a stored white
 * calibration) is written back to it. socat puts it on a pseudo-terminal (see the README).
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Spectrometer {
    static final int DATA_LENGTH = 46;

    final String file;
    final Properties memory = new Properties();
    final List<String> samples = new ArrayList<>();
    String pendingWhite;   // set by SETWHITE, kept by STORE
    String pendingTime;
    double pendingDrift;

    Spectrometer(String file) throws IOException {
        this.file = file;
        try (FileReader in = new FileReader(file)) {
            memory.load(in);
        }
        for (int i = 1; memory.getProperty("sample." + i) != null; i++)
            samples.add(memory.getProperty("sample." + i).trim());
    }

    public static void main(String[] args) throws IOException {
        Spectrometer device = new Spectrometer(args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String answer = device.answer(line.trim().split("\\s+"));
            if (answer != null) {
                System.out.print(answer + "\r\n");
                System.out.flush();
            }
        }
    }

    String get(String key) {
        return memory.getProperty(key, "").trim();
    }

    static long millis(String time) {
        return Instant.parse(time).toEpochMilli();
    }

    String answer(String[] request) throws IOException {
        switch (request[0]) {
            case "ID":
                return "ID " + String.join(";", get("product"), get("model"), get("serialNumber"),
                        get("hardwareVersion"), get("firmwareVersion"), "" + millis(get("factoryCalibration")),
                        get("batterySamples"), get("lifetimeSamples"), "" + samples.size(), get("batteryCondition"));
            case "WHITE":
                return "WHITE " + millis(get("whiteCalibration")) + " " + get("white") + " "
                        + get("factoryWhite") + " " + get("drift");
            case "SETWHITE":
                return "SETWHITE " + setWhite(request);
            case "STORE":
                if (pendingWhite != null) {
                    memory.setProperty("white", pendingWhite);
                    memory.setProperty("whiteCalibration", pendingTime);
                    memory.setProperty("drift", "" + pendingDrift);
                    pendingWhite = null;
                    save();
                }
                return "STORE OK";
            case "CAL":
                return "CAL OK";
            case "COUNT":
                return "COUNT " + samples.size();
            case "NEXT":
                if (samples.isEmpty())
                    return "NEXT NONE";
                String sample = samples.remove(0);
                save();
                return "NEXT " + get("batteryCondition") + " " + sample;
            case "CLEAR":
                samples.clear();
                save();
                return "CLEAR OK";
            default:
                return null;
        }
    }

    // takes the new white calibration and answers its drift from the factory white: the largest
    // relative difference of the five values
    double setWhite(String[] request) {
        String[] factory = get("factoryWhite").split("\\s+");
        double drift = 0;
        for (int i = 0; i < 5; i++) {
            double f = Double.parseDouble(factory[i]);
            drift = Math.max(drift, Math.abs(Double.parseDouble(request[2 + i]) - f) / f);
        }
        pendingTime = Instant.ofEpochMilli(Long.parseLong(request[1])).toString();
        pendingWhite = String.join(" ", List.of(request).subList(2, 7));
        pendingDrift = drift;
        return drift;
    }

    void save() throws IOException {
        memory.keySet().removeIf(key -> key.toString().startsWith("sample."));
        for (int i = 0; i < samples.size(); i++)
            memory.setProperty("sample." + (i + 1), samples.get(i));
        try (FileWriter out = new FileWriter(file)) {
            memory.store(out, "spectrometer memory");
        }
    }
}
