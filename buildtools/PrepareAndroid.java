// Build step run by exec-maven-plugin (generate-sources), from the project root:
// unpacks each AAR's classes.jar and libs/*.jar into target/classes, copies its res patched for
// Debian's aapt 1, runs aapt (R java into target/generated-sources/r, resources into target/resources.ap_),
// adds src/main/assets to the .ap_ and writes Robolectric's target/test-classes/com/android/tools/test_config.properties.
// R is generated for the app package and each library package whose classes use their R (found by scanning them).
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class PrepareAndroid {
    /**
     * Resolved against the working directory, which must be the project root; it is made absolute
     * so the paths written into aapt.args and the properties file don't depend on where they are
     * later read.
     */
    static final Path T = Paths.get("target").toAbsolutePath();
    static final String APP = "com.lanrania.module_custom";

    public static void main(String[] a) throws Exception {
        List<Path> aars;
        try (Stream<Path> s = Files.walk(T.resolve("aars"))) {
            // Sorted so that the list's string form, which serves as the stamp, comes out the same
            // on every run for the same set of AARs.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        Path classes = T.resolve("classes"), stamp = classes.resolve(".aars"), args = T.resolve("android/aapt.args");
        String list = aars.toString();
        // Unpacking is redone only when the AAR set changes or aapt.args is gone; adding one AAR
        // changes the list string and so redoes all of it, while aapt below runs on every build.
        if (!Files.exists(stamp) || !Files.readString(stamp).equals(list) || !Files.exists(args)) {
            List<String> res = new ArrayList<>();
            Set<String> pkgs = new TreeSet<>();
            Set<String> refs = new HashSet<>();
            // Finds internal class names such as a/b/R$string in class bytes; group 1 "a/b"
            // becomes the package a.b.
            Pattern rRef = Pattern.compile("([A-Za-z0-9_/]+)/R\\$");
            for (Path aar : aars) {
                String name = aar.getFileName().toString().replace(".aar", "");
                Path resDir = T.resolve("android/res/" + name);
                boolean hasRes = false;
                try (ZipFile z = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : Collections.list(z.entries())) {
                        String n = e.getName();
                        if (e.isDirectory()) continue;
                        if (n.equals("classes.jar") || n.startsWith("libs/") && n.endsWith(".jar")) {
                            try (ZipInputStream in = new ZipInputStream(z.getInputStream(e))) {
                                for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
                                    String cn = c.getName();
                                    // Directories, jar manifests and module-info classes are
                                    // skipped; otherwise each jar's copy would overwrite the
                                    // previous one at the same path in target/classes.
                                    if (c.isDirectory() || cn.equals("META-INF/MANIFEST.MF") || cn.endsWith("module-info.class")) continue;
                                    byte[] b = in.readAllBytes();
                                    if (cn.endsWith(".class")) {
                                        // ISO-8859-1 maps each byte to one char, so any class
                                        // bytes decode without error and ASCII names inside them
                                        // match the pattern.
                                        Matcher m = rRef.matcher(new String(b, StandardCharsets.ISO_8859_1));
                                        while (m.find()) refs.add(m.group(1).replace('/', '.'));
                                    }
                                    // Classes at the same path in a later AAR, in sorted order,
                                    // overwrite earlier ones.
                                    write(classes.resolve(cn), b);
                                }
                            }
                        } else if (n.startsWith("res/")) {
                            hasRes = true;
                            byte[] b = z.getInputStream(e).readAllBytes();
                            // Only res/values*.xml is patched; all other resources are copied byte
                            // for byte, and substring(4) strips "res/".
                            if (n.startsWith("res/values") && n.endsWith(".xml")) b = patch(new String(b, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                            write(resDir.resolve(n.substring(4)), b);
                        } else if (n.equals("AndroidManifest.xml")) {
                            // The first package="..." in the AAR's manifest names the library
                            // package.
                            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                            if (m.find()) pkgs.add(m.group(1));
                        }
                    }
                }
                if (hasRes) res.add(resDir.toString());
            }
            // Keeps packages both declared by an AAR manifest and referenced as pkg/R$ by some
            // unpacked class; with pkgs {a.b, c.d} and refs {a.b}, the value is "a.b", and it is
            // empty when none match.
            String extra = pkgs.stream().filter(refs::contains).collect(Collectors.joining(":"));
            res.add(0, extra);
            Files.createDirectories(args.getParent());
            Files.write(args, res);
            // The stamp is written last, so a failure earlier leaves the next run to redo the
            // unpacking.
            Files.writeString(stamp, list);
        }
        List<String> lines = Files.readAllLines(args);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"));
        for (String r : lines.subList(1, lines.size())) { cmd.add("-S"); cmd.add(r); }
        Path gen = T.resolve("generated-sources/r");
        Files.createDirectories(gen);
        cmd.addAll(List.of("-I", "/usr/share/android-framework-res/framework-res.apk", "-J", gen.toString(),
                "-F", T.resolve("resources.ap_").toString()));
        // An empty first line means no library needs its own R, and the option is then left out.
        if (!lines.get(0).isEmpty()) { cmd.add("--extra-packages"); cmd.add(lines.get(0)); }
        // inheritIO puts aapt's messages in the build output; any nonzero exit stops the build.
        int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        if (rc != 0) throw new IllegalStateException("aapt failed: " + rc);
        // aapt 1 refuses non-ASCII asset names (汽修知识大全), so the assets are added to the .ap_ here.
        Path assets = Paths.get("src/main/assets");
        if (Files.isDirectory(assets)) {
            // The existing .ap_ is opened as a zip file system; the added entries are written into
            // the archive when it closes at the end of the try block.
            try (FileSystem fs = FileSystems.newFileSystem(T.resolve("resources.ap_"), (ClassLoader) null);
                 Stream<Path> s = Files.walk(assets)) {
                for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                    // Backslashes become slashes so entry names come out the same when the build
                    // runs on Windows.
                    write(fs.getPath("assets/" + assets.relativize(p).toString().replace('\\', '/')), Files.readAllBytes(p));
                }
            }
        }
        Path root = Paths.get("").toAbsolutePath();
        // Rewritten on every run; the trailing empty string makes the file end with a newline.
        write(T.resolve("test-classes/com/android/tools/test_config.properties"), String.join("\n",
                "android_merged_manifest=" + root.resolve("src/main/AndroidManifest.xml"),
                "android_resource_apk=" + T.resolve("resources.ap_"),
                "android_merged_assets=" + root.resolve("src/main/assets"),
                "android_custom_package=" + APP, "").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Creates any missing parent directories and replaces an existing file's contents.
     */
    static void write(Path p, byte[] b) throws IOException {
        Files.createDirectories(p.getParent());
        Files.write(p, b);
    }

    // aapt 1 wants <item type="id">, no repeated attr in a declare-styleable and no format on android:* attrs.
    static String patch(String x) {
        x = x.replaceAll("<id\\s+name=", "<item type=\"id\" name=").replace("</id>", "</item>");
        // (?s) lets . cross line breaks, and the lazy match takes each declare-styleable block on
        // its own.
        Matcher ds = Pattern.compile("(?s)<declare-styleable\\b.*?</declare-styleable>").matcher(x);
        StringBuilder out = new StringBuilder();
        while (ds.find()) {
            Set<String> seen = new HashSet<>();
            // Matches both a self-closing attr and one with a body up to its closing tag.
            Matcher at = Pattern.compile("(?s)<attr\\b[^>]*?name=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)").matcher(ds.group());
            StringBuilder blk = new StringBuilder();
            while (at.find()) {
                // A repeated name becomes empty, keeping the first one; on android: attrs the
                // format is removed, so <attr name="android:textColor" format="color"/> becomes
                // <attr name="android:textColor"/>.
                String n = at.group(1), s = !seen.add(n) ? ""
                        : n.startsWith("android:") ? at.group().replaceAll("\\s+format=\"[^\"]*\"", "") : at.group();
                // quoteReplacement stops $ or \ in the XML from being read as group references.
                at.appendReplacement(blk, Matcher.quoteReplacement(s));
            }
            at.appendTail(blk);
            ds.appendReplacement(out, Matcher.quoteReplacement(blk.toString()));
        }
        ds.appendTail(out);
        return out.toString();
    }
}
