/*
 * Prepares Android resources and library classes so the app can be compiled and tested on a plain
 * JVM. main walks the AARs in target/aars/main: it unpacks their jars into target/classes and
 * their res trees into target/aar-res/<aar name>, and collects each manifest's package. AARs found
 * only in target/aars/all get just their jars, unpacked into target/test-classes. aapt then runs
 * once over the app's res and every unpacked res directory. It writes Java sources to
 * target/generated-sources/r and the packed resources to target/resources.ap_, and a nonzero exit
 * fails the build.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build helper, run by Maven with the JDK's source launcher: unpacks the AARs that
 * maven-dependency-plugin copied (classes into the class directories, resources into target/aar-res)
 * and runs Debian's aapt to make R.java for the app and every library and the resource apk that
 * Robolectric loads.
 * Arguments: project dir, target dir, framework-res.apk.
 */
public class AndroidBuild {
    /**
     * Captures the first package attribute of a manifest; for example, package="a.b" gives a.b.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        final Path base = Path.of(args[0]);
        final Path target = Path.of(args[1]);
        final Path resDir = target.resolve("aar-res");
        // -f overwrites earlier output, -m writes sources into package directories under -J, and
        // --auto-add-overlay lets library res directories add resources the app lacks. The app's
        // res is the first -S, and aapt takes the first match from left to right, so app resources
        // win over library ones.
        final List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m",
                "--auto-add-overlay", "--custom-package", "com.crystalmissions.ltradio",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[2],
                "-S", base.resolve("src/main/res").toString()));
        final List<String> packages = new ArrayList<>();
        // list sorts the paths, so the -S order, and with it which library wins a clash, is the
        // same on every run.
        final List<Path> mainAars = list(target.resolve("aars/main"));
        for (Path aar : mainAars) {
            final Path out = resDir.resolve(aar.getFileName().toString());
            String manifest = unpack(aar, target.resolve("classes"), out);
            final Matcher m = PACKAGE.matcher(manifest);
            if (Files.isDirectory(out.resolve("res"))) {
                command.add("-S");
                command.add(out.resolve("res").toString());
            }
            // Each package is kept once, in first-seen order; --extra-packages makes aapt write
            // the generated id class into each of these packages too.
            if (m.find() && !packages.contains(m.group(1))) {
                packages.add(m.group(1));
            }
        }
        for (Path aar : list(target.resolve("aars/all"))) {
            // Compared by file name, so an AAR already handled as main is not unpacked again; a
            // null resOut skips its resources.
            if (!Files.exists(target.resolve("aars/main").resolve(aar.getFileName()))) {
                unpack(aar, target.resolve("test-classes"), null);
            }
        }
        final Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        // Packages are joined with ':', for example a.b:c.d.
        command.addAll(List.of("--extra-packages", String.join(":", packages), "-J", gen.toString(),
                "-F", target.resolve("resources.ap_").toString()));
        final Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
    }

    private static List<Path> list(Path dir) throws IOException {
        // A missing directory yields no AARs rather than an error; Files.list keeps the directory
        // open until its stream is closed.
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(f -> f.toString().endsWith(".aar")).sorted().toList();
        }
    }

    /** Unpacks classes.jar and libs/*.jar into classes and, with resOut, res/; returns the manifest. */
    private static String unpack(Path aar, Path classes, Path resOut) throws IOException {
        String manifest = "";
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                final String name = e.getName();
                if (name.equals("AndroidManifest.xml")) {
                    manifest = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                } else if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    // The nested jar is read through a second ZipInputStream over the current
                    // entry's bytes. It is not closed, because closing it would also close zip and
                    // end the walk.
                    unjar(new ZipInputStream(zip), classes);
                } else if (resOut != null && name.startsWith("res/") && !e.isDirectory()) {
                    final Path file = resOut.resolve(name);
                    Files.createDirectories(file.getParent());
                    // values XML goes through fixValues, and every other file is copied byte for
                    // byte; REPLACE_EXISTING lets a rerun overwrite the last build's files.
                    if (name.startsWith("res/values") && name.endsWith(".xml")) {
                        Files.writeString(file, fixValues(new String(zip.readAllBytes(), StandardCharsets.UTF_8)));
                    } else {
                        Files.copy(zip, file, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        return manifest;
    }

    /** aapt 1 reads neither a bare id element nor the lStar attribute of newer platforms. */
    private static String fixValues(String xml) {
        // For example, <id name="x"/> becomes <item type="id" name="x"/> and <attr
        // name="android:lStar"/> is dropped; only these self-closing forms match.
        return xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
    }

    private static void unjar(ZipInputStream jar, Path classes) throws IOException {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            // Skipped because every jar has its own META-INF, and the copies would overwrite each
            // other in the shared class directory.
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) {
                continue;
            }
            final Path file = classes.resolve(e.getName());
            Files.createDirectories(file.getParent());
            // Reads to the end of the current entry only; a class in a later jar replaces one of
            // the same name.
            Files.copy((InputStream) jar, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
