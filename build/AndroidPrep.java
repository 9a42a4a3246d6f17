import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Maven build step (run by exec-maven-plugin with `java build/AndroidPrep.java`, JDK 11+ source launch):
 *  1. unpacks every AAR the build depends on: res/, AndroidManifest.xml, R.txt under target/aar/NAME/,
 *     and the classes of classes.jar and libs/*.jar straight into the class output dir,
 *     so that kotlinc, javac and surefire see them (Maven puts no AAR on a class path);
 *  2. runs Debian's aapt on the app's res plus every library's res, writing R.java for the app package
 *     and for each library package, and the resource package Robolectric loads (binary resources).
 *
 * Options (--key=value): manifest, res, assets (optional), target, classes, test-classes, framework, main-aars, test-aars
 * (the last two are path lists as printed by dependency:build-classpath).
 */
public class AndroidPrep {
    public static void main(String[] args) throws Exception {
        Map<String, String> o = new HashMap<>();
        for (String a : args) {
            int eq = a.indexOf('=');
            if (!a.startsWith("--") || eq < 0) throw new IllegalArgumentException("bad option: " + a);
            o.put(a.substring(2, eq), a.substring(eq + 1));
        }
        Path target = Paths.get(req(o, "target"));
        Path classes = Paths.get(req(o, "classes"));
        Path testClasses = Paths.get(req(o, "test-classes"));
        Path aarClasses = Paths.get(req(o, "aar-classes"));
        Path aarRoot = target.resolve("aar");

        List<Path> resDirs = new ArrayList<>();
        Set<String> libPackages = new LinkedHashSet<>();
        for (Path aar : paths(o.get("main-aars"))) {
            Path dir = unpack(aar, aarRoot, aarClasses, classes);
            if (Files.isDirectory(dir.resolve("res"))) {
                try (var s = Files.list(dir.resolve("res"))) {
                    if (s.findAny().isPresent()) resDirs.add(dir.resolve("res"));
                }
            }
            Path rTxt = dir.resolve("R.txt");
            if (Files.isRegularFile(rTxt) && Files.size(rTxt) > 0) {
                libPackages.add(manifestPackage(dir.resolve("AndroidManifest.xml")));
            }
        }
        for (Path aar : paths(o.get("test-aars"))) {
            unpack(aar, aarRoot, testClasses);
        }

        Path gen = target.resolve("generated-sources/r");
        deleteTree(gen);
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(Arrays.asList(
                "aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", req(o, "manifest"),
                "-I", req(o, "framework"),
                "-S", req(o, "res")));
        String assets = o.get("assets");
        if (assets != null && Files.isDirectory(Paths.get(assets))) {
            // assets reach Robolectric only inside the resource package
            cmd.add("-A");
            cmd.add(assets);
        }
        for (Path r : resDirs) {
            cmd.add("-S");
            cmd.add(r.toString());
        }
        cmd.addAll(Arrays.asList("-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        libPackages.remove(manifestPackage(Paths.get(req(o, "manifest"))));
        if (!libPackages.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", libPackages));
        }
        System.out.println("[AndroidPrep] " + String.join(" ", cmd));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        if (rc != 0) {
            System.err.println("[AndroidPrep] aapt failed (rc=" + rc + "). Is it installed? apt-get install -y aapt android-framework-res");
            System.exit(rc);
        }
        System.out.println("[AndroidPrep] " + (resDirs.size()) + " library res dirs, R classes for "
                + (libPackages.size() + 1) + " packages");
    }

    /** Unpacks one AAR (once) and returns its directory under target/aar. */
    static Path unpack(Path aar, Path aarRoot, Path... classesOut) throws IOException {
        // .../repository/<group path>/<artifactId>/<version>/<artifactId>-<version>.aar
        Path versionDir = aar.getParent();
        String group = versionDir.getParent().getParent().getFileName().toString();
        String name = group + "_" + aar.getFileName().toString().replaceFirst("\\.aar$", "");
        Path dir = aarRoot.resolve(name);
        Path marker = dir.resolve(".unpacked");
        if (Files.exists(marker) && Files.getLastModifiedTime(marker).compareTo(Files.getLastModifiedTime(aar)) >= 0) {
            return dir;
        }
        deleteTree(dir);
        Files.createDirectories(dir);
        for (Path c : classesOut) Files.createDirectories(c);
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    extractClasses(new ByteArrayInputStream(zin.readAllBytes()), classesOut);
                } else if (n.startsWith("res/") || n.equals("AndroidManifest.xml") || n.equals("R.txt")) {
                    Path out = dir.resolve(n).normalize();
                    if (!out.startsWith(dir)) throw new IOException("bad entry " + n + " in " + aar);
                    Files.createDirectories(out.getParent());
                    if (n.matches("res/values[^/]*/[^/]+\\.xml")) {
                        Files.writeString(out, aapt1Compatible(new String(zin.readAllBytes(), StandardCharsets.UTF_8)));
                    } else if (n.matches("res/[^/]+/[^/]+\\.xml")) {
                        // aapt2 accepts forward references to ids declared later in the file; aapt (v1) wants @+id
                        String xml = new String(zin.readAllBytes(), StandardCharsets.UTF_8);
                        Files.writeString(out, xml.replace("=\"@id/", "=\"@+id/"));
                    } else {
                        Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        Files.writeString(marker, aar.toString());
        return dir;
    }

    /**
     * aapt2-era value syntax that Debian's aapt (v1) rejects, rewritten to the v1 equivalent:
     * {@code <id name="x"/>} becomes {@code <item type="id" name="x"/>}, and a framework attribute
     * re-declared with a format inside a declare-styleable loses the format (the framework owns it).
     */
    static String aapt1Compatible(String xml) {
        xml = xml.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        xml = xml.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
        xml = xml.replaceAll("<attr\\s+format=\"[^\"]*\"\\s+name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
        xml = xml.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
        return xml;
    }

    static void extractClasses(InputStream jar, Path... outs) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(jar)) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory() || n.startsWith("META-INF/") || n.equals("module-info.class")) continue;
                byte[] bytes = zin.readAllBytes();
                for (Path out : outs) {
                    Path f = out.resolve(n).normalize();
                    if (!f.startsWith(out)) throw new IOException("bad entry " + n);
                    Files.createDirectories(f.getParent());
                    Files.write(f, bytes);
                }
            }
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"")
                .matcher(new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8));
        if (!m.find()) throw new IOException("no package in " + manifest);
        return m.group(1);
    }

    static List<Path> paths(String list) {
        List<Path> r = new ArrayList<>();
        if (list == null) return r;
        for (String s : list.split(java.io.File.pathSeparator)) {
            if (!s.isBlank()) r.add(Paths.get(s.trim()));
        }
        return r;
    }

    static String req(Map<String, String> o, String k) {
        String v = o.get(k);
        if (v == null) throw new IllegalArgumentException("missing --" + k + "=");
        return v;
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var s = Files.walk(p)) {
            s.sorted((a, b) -> b.getNameCount() - a.getNameCount()).forEach(x -> x.toFile().delete());
        }
    }
}
