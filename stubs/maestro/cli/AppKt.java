// Stand-in for the Maestro CLI and the device or browser it drives, which these machines lack.
// It takes the arguments MaestroPilot passes, reads the flow, prints each step as it performs it
// and writes a JUnit report; it drives no real device. Java with no dependency, so its jar runs alone.
package maestro.cli;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppKt {
    private static final Pattern TIMEOUT = Pattern.compile("timeout:\\s*(\\d+)");

    public static void main(String[] args) throws Exception {
        String device = null, output = null, name = null;
        for (int i = 0; i < args.length - 1; i++) {
            switch (args[i]) {
                case "--device": case "--platform": device = args[++i]; break;
                case "--output": output = args[++i]; break;
                case "--debug-output": case "--test-output-dir": Files.createDirectories(Path.of(args[++i])); break;
                default: break;
            }
        }
        // Only the last argument is read, and only as one flow file; the Maestro CLI also accepts
        // a folder of flows.
        Path flow = Path.of(args[args.length - 1]);
        // The header runs up to the first "---"; each "- " line after it starts a step, and the
        // indented lines under it belong to that step.
        List<String> steps = new ArrayList<>();
        boolean header = true;
        for (String line : Files.readAllLines(flow)) {
            if (header) {
                if (line.trim().equals("---")) header = false;
                else if (line.startsWith("name:")) name = line.substring(5).trim();
            } else if (line.trim().startsWith("- ")) {
                steps.add(line.trim().substring(2).trim());
            } else if (!line.isBlank() && !steps.isEmpty()) {
                steps.set(steps.size() - 1, steps.get(steps.size() - 1) + " " + line.trim());
            }
        }
        if (name == null) name = flow.getFileName().toString().replaceFirst("\\.[^.]*$", "");
        for (String step : steps) {
            System.out.println("Maestro on " + device + ": " + step);
            Matcher timeout = TIMEOUT.matcher(step);
            // This stub sleeps the whole timeout, in milliseconds; Maestro waits only until
            // animations end, with the timeout as the upper bound.
            if (step.startsWith("waitForAnimationToEnd") && timeout.find()) Thread.sleep(Long.parseLong(timeout.group(1)));
        }
        String failure = steps.isEmpty() ? "<failure message=\"The flow has no steps.\"/>" : "";
        String report = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<testsuites>\n"
            + "<testsuite name=\"Test Suite\" device=\"" + xml(device) + "\" tests=\"1\" failures=\"" + (steps.isEmpty() ? 1 : 0) + "\">\n"
            + "<testcase name=\"" + xml(name) + "\" steps=\"" + steps.size() + "\">" + failure + "</testcase>\n"
            + "</testsuite>\n</testsuites>\n";
        Path out = Path.of(output);
        Files.createDirectories(out.toAbsolutePath().getParent());
        Files.writeString(out, report);
        System.exit(steps.isEmpty() ? 1 : 0);
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
