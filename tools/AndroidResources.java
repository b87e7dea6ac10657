/*
 * Runs as one pass in `main`, in a fixed order. First it unpacks the AARs and gathers macro bodies
 * from every library before any library file is rewritten, since `rewrite` strips the macro
 * definitions out of those files. Then it collects ids from the app and libraries into a generated
 * overlay and builds one aapt command over all resource folders. Finally it reads the symbols file
 * aapt wrote and turns it into R classes for each library package. The static `base`, `target` and
 * `work` paths are set by `main` before any helper runs, and every helper resolves against them.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven at generate-sources (java tools/AndroidResources.java BASEDIR).
 * Unpacks the AARs that Maven copied to target/aars (classes into target/classes, test-only ones
 * into target/test-classes), rewrites their resources for Debian's aapt (v1), runs aapt over the
 * app's and the libraries' resources, and writes R.java for the app and for every library package.
 */
public class AndroidResources {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Set once at the start of `main`; the helpers that resolve against `work` or `target` assume
     * it has already run.
     */
    static Path base, target, work;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        work = target.resolve("aar-work");
        Files.createDirectories(work);
        // A `TreeMap` keyed by AAR file name, so libraries are unpacked, rewritten and handed to
        // aapt as `-S` folders in name order on every run.
        Map<String, Path> libs = new TreeMap<>();
        Set<String> mainNames = new HashSet<>();
        for (Path aar : list(target.resolve("aars/main"))) {
            mainNames.add(aar.getFileName().toString());
            libs.put(aar.getFileName().toString(), unpack(aar, target.resolve("classes")));
        }
        // A test AAR whose file name also appears under `main` is skipped, and test-only AARs
        // never enter `libs`, so their resources are neither compiled nor given an R class.
        for (Path aar : list(target.resolve("aars/test"))) {
            if (!mainNames.contains(aar.getFileName().toString())) unpack(aar, target.resolve("test-classes"));
        }
        // One map for all libraries; when two libraries define the same macro name, the later
        // library in name order wins.
        Map<String, String> macros = new HashMap<>();
        for (Path lib : libs.values()) collectMacros(lib.resolve("res"), macros);
        Set<String> ids = new TreeSet<>();
        List<Path> resDirs = new ArrayList<>();
        resDirs.add(base.resolve("src/main/res"));
        // The app's own res folder is scanned for ids but never passed to `rewrite`.
        collectIds(base.resolve("src/main/res"), ids);
        for (Path lib : libs.values()) {
            Path res = lib.resolve("res");
            if (!Files.isDirectory(res)) continue;
            rewrite(res, macros);
            collectIds(res, ids);
            resDirs.add(res);
        }
        // Every collected id gets an `<item type="id">` entry in a generated values folder, added
        // as the last `-S`, so each name exists as an id resource in the merged table.
        Path overlay = work.resolve("ids/res/values");
        Files.createDirectories(overlay);
        StringBuilder idXml = new StringBuilder("<resources>\n");
        for (String id : ids) idXml.append("<item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.writeString(overlay.resolve("ids.xml"), idXml.append("</resources>\n"));
        resDirs.add(work.resolve("ids/res"));

        Path gen = target.resolve("generated-sources/r");
        // Cleared on each run because `writeLibraryR` keeps any R.java it finds, so files left
        // from an earlier build would otherwise survive.
        deleteTree(gen);
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--max-res-version", "30", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK, "-I", lStarPackage().toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        for (Path lib : libs.values()) {
            if (Files.isDirectory(lib.resolve("assets"))) { cmd.add("-A"); cmd.add(lib.resolve("assets").toString()); }
        }
        // `--output-text-symbols` makes aapt write R.txt into `work`, which is read back just
        // below.
        cmd.addAll(List.of("-J", gen.toString(), "--output-text-symbols", work.toString(),
                "-F", target.resolve("resources.ap_").toString()));
        run(cmd);

        Map<String, String> values = new HashMap<>();
        // Each line has the form "type class name value", for example "int id toolbar 0x7f080001",
        // which gives the key "id toolbar". The split limit of 4 keeps an `int[]` value that
        // contains spaces whole.
        for (String line : Files.readAllLines(work.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);
            values.put(p[1] + " " + p[2], p[3]);
        }
        // Library R classes take their numbers from the app's single build, so every package
        // agrees on each resource id.
        for (Path lib : libs.values()) writeLibraryR(lib, values, gen);
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing folder gives an empty list, so an absent `aars/test` is not an error.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    /** Unzips the AAR into the work folder and its classes.jar and libs/*.jar into classes. */
    static Path unpack(Path aar, Path classes) throws IOException {
        Path dir = work.resolve(aar.getFileName().toString());
        // On a rerun, an existing work folder and classes folder are reused as they are, including
        // resources already rewritten.
        if (Files.isDirectory(dir) && Files.isDirectory(classes)) return dir;
        unzip(Files.newInputStream(aar), dir, null);
        Files.createDirectories(classes);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        Path libsDir = dir.resolve("libs");
        if (Files.isDirectory(libsDir)) try (Stream<Path> s = Files.list(libsDir)) {
            s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
        }
        // `module-info.class` is left out of every jar. Other entries overwrite existing files, so
        // when two jars hold the same path, the later jar wins.
        for (Path jar : jars) unzip(Files.newInputStream(jar), classes, "module-info.class");
        return dir;
    }

    static void unzip(InputStream in, Path dest, String skip) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // With `skip` null the test compares against "\0", which no entry name ends with,
                // so nothing is skipped.
                if (e.getName().endsWith(skip == null ? "\0" : skip)) continue;
                Path out = dest.resolve(e.getName()).normalize();
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * `DOTALL` plus the lazy body lets a macro span lines. The leading `\s*` makes the removal in
     * `rewrite` take the indentation with it.
     */
    static final Pattern MACRO = Pattern.compile("\\s*<macro name=\"([^\"]+)\">(.*?)</macro>", Pattern.DOTALL);

    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        for (Path f : xmlFiles(res)) {
            Matcher m = MACRO.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
    }

    static final Pattern ID = Pattern.compile("@\\+?id/([A-Za-z0-9_.]+)");

    static void collectIds(Path res, Set<String> ids) throws IOException {
        for (Path f : xmlFiles(res)) {
            Matcher m = ID.matcher(Files.readString(f));
            while (m.find()) ids.add(m.group(1).replace('.', '_'));
        }
    }

    /** The aapt2-only forms that aapt v1 refuses, written in forms it takes. */
    static void rewrite(Path res, Map<String, String> macros) throws IOException {
        Pattern macroRef = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
        for (Path f : xmlFiles(res)) {
            String s = Files.readString(f), t = MACRO.matcher(s).replaceAll("");
            // The matcher is rebuilt each time because `t` changes, and the loop ends only when no
            // `@macro/` reference remains. A macro body that itself holds a reference is therefore
            // expanded too. A name missing from `macros` is replaced by the text "null".
            for (Matcher m; (m = macroRef.matcher(t)).find(); ) {
                t = t.substring(0, m.start()) + macros.get(m.group(1)) + t.substring(m.end());
            }
            // For example, `<id name="x"/>` becomes `<item type="id" name="x"/>`. A `format`
            // attribute is dropped from `android:` attrs whether it comes before or after the
            // name. `<dimen name="w">50%</dimen>` becomes `<item name="w"
            // type="dimen">50%</item>`.
            t = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                 .replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1")
                 .replaceAll("(<attr name=\"android:[A-Za-z]+\") format=\"[^\"]*\"", "$1")
                 .replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>");
            // Only changed files are written back.
            if (!t.equals(s)) Files.writeString(f, t);
        }
    }

    static List<Path> xmlFiles(Path res) throws IOException {
        if (!Files.isDirectory(res)) return List.of();
        try (Stream<Path> s = Files.walk(res)) {
            return s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
    }

    /** framework-res (API 29) lacks android:lStar, which androidx.core names: a package that holds it. */
    static Path lStarPackage() throws Exception {
        Path dir = work.resolve("lstar");
        Files.createDirectories(dir.resolve("res/values"));
        // The package is named "android", so `android:lStar` references can resolve against it
        // alongside framework-res. It is rebuilt on every run.
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Files.writeString(dir.resolve("res/values/attrs.xml"), "<resources><attr name=\"lStar\" format=\"float\"/>"
                + "<public type=\"attr\" name=\"lStar\" id=\"0x01010647\"/></resources>\n");
        Path apk = dir.resolve("lstar.apk");
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    /** R.java for a library package: its own R.txt names, with the ids the app's build gave. */
    static void writeLibraryR(Path lib, Map<String, String> values, Path gen) throws IOException {
        Path rTxt = lib.resolve("R.txt");
        // Libraries with no R.txt, an empty R.txt, or a manifest without a `package` attribute get
        // no R class.
        if (!Files.exists(rTxt) || Files.size(rTxt) == 0) return;
        Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(lib.resolve("AndroidManifest.xml")));
        if (!pm.find()) return;
        String pkg = pm.group(1);
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        // An R.java already in place is kept, whether aapt wrote it for the app's package or an
        // earlier library shared the package. For a package used by several libraries, the first
        // in name order therefore decides the fields.
        if (Files.exists(out)) return;
        Map<String, StringBuilder> classes = new TreeMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] p = line.split(" ", 4);
            if (p.length < 4) continue;
            String value = values.get(p[1] + " " + p[2]);
            // Names the app's build did not produce are dropped rather than given a guessed value.
            if (value == null) continue;
            // Grouped per resource type in a `TreeMap`, so the inner classes come out sorted by
            // type name.
            classes.computeIfAbsent(p[1], k -> new StringBuilder())
                   .append("    public static ").append(p[0]).append(' ').append(p[2]).append(" = ")
                   .append(p[0].equals("int[]") ? "new int[]" + value : value).append(";\n");
        }
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        classes.forEach((type, body) -> java.append("  public static final class ").append(type).append(" {\n")
                .append(body).append("  }\n"));
        Files.createDirectories(out.getParent());
        Files.writeString(out, java.append("}\n"));
    }

    static void run(List<String> cmd) throws Exception {
        // `inheritIO` sends aapt's output to the calling console. A nonzero exit throws, which
        // stops the build step.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each folder is empty when it is
            // deleted. A failed delete is not reported.
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
