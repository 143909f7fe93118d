/*
 * Converts the resources of unpacked Android library archives into a form the older aapt tool
 * accepts, packages them with the app resources and writes one R class per library package. The
 * passes share static state, so their order matters. loadFrameworkPublic fills fwPublic first. One
 * scan of every library's values files then fills macros and renamedAttrs, and only after that
 * does prepareRes rewrite each library file into an in-memory DOM held in docs. cascade recomputes
 * the defined resources from docs plus the files on disk and strips dangling references until a
 * round drops nothing; the documents are then serialized, aapt runs, and its R.txt is read back so
 * writeLibraryR can give each library's symbols their final values.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Android resources and AAR classes for a Maven build, with Debian's aapt (v1, Android 10) linking
 * against /usr/share/android-framework-res/framework-res.apk (API 29).
 *
 * 0. Unpacks target/aar-files/*.aar (put there by maven-dependency-plugin:copy-dependencies) to
 *    target/aars/NAME/ and copies the classes of their classes.jar and libs/*.jar into target/classes;
 *    the classes of target/test-aar-files/*.aar go to target/test-classes. (Maven puts no AAR on a class path.)
 * 1. Copies every AAR's res/ to target/aapt/res/NAME/, rewriting what aapt v1 cannot read (aapt2-only
 *    syntax, and references to framework resources newer than API 29). Every change is listed in
 *    target/aapt/prep.log:
 *      - <id name="x"/>                      -> <item type="id" name="x"/>
 *      - <macro name="m">v</macro>           -> dropped; every @macro/m is replaced by v
 *      - <dimen>30%</dimen>                  -> <item type="dimen" format="fraction">30%</item>
 *      - <aapt:attr name="android:a">CHILD   -> CHILD written to its own file, referenced as android:a="@type/file__inlineN"
 *      - @id/x used before @+id/x in a file  -> @+id/x at first use
 *      - <overlayable>, <staging-public-group*>, <public> of libraries -> dropped
 *      - duplicate <attr> children of a <declare-styleable>, format= on android: attrs there -> dropped
 *      - an android: attr newer than API 29 named in a <declare-styleable> (only android:lStar here) is renamed
 *        to the app attr aapt1_android_NAME everywhere, so the styleable indices the library code uses still exist
 *      - other android: names absent from (or private in) framework-res.apk: style items, XML attributes and
 *        values that name them are dropped; then, to a fixpoint, whatever referred to a dropped resource,
 *        and color state lists left with an <item> without android:color
 * 2. Runs aapt package once: app res (highest priority), the prepared library res dirs, --auto-add-overlay,
 *    -A src/main/assets, writing R.java (constant ids) for the app package, target/aapt/R.txt and
 *    target/aapt/resources.ap_ (what Robolectric's binary resource mode loads).
 * 3. Writes an R class for every library package that has an R.txt, with exactly the symbols of its R.txt and
 *    the values of the final R.txt (symbols that no longer exist get 0 and are logged). aapt's own
 *    --extra-packages would write the whole table into every package (130 MB of source for this library set).
 *
 * Skips all of it when target/aapt/stamp is newer than every input.
 * Usage: java AaptBuild.java BASEDIR BUILD_DIR FRAMEWORK_RES_APK
 */
public class AaptBuild {
  /**
   * Namespace URIs are compared with getNamespaceURI() of parsed nodes, so the prefix a file
   * happens to bind them to does not matter.
   */
  static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
  static final String AAPT_NS = "http://schemas.android.com/aapt";
  static final String AUTO_NS = "http://schemas.android.com/apk/res-auto";
  // @android:type/name, ?android:attr/name, ?android:name, @type/android:name, ?attr/android:name
  static final Pattern ANDROID_REF =
      Pattern.compile("[@?]\\+?(\\*?android:(?:([a-z]+)/)?|([a-z]+)/\\*?android:)([A-Za-z0-9_.]+)");
  /**
   * Prefix that turns a framework attr name missing from fwPublic into an app attr name, e.g.
   * lStar becomes aapt1_android_lStar.
   */
  static final String RENAME_PREFIX = "aapt1_android_";
  /**
   * Bare names, without "android:", of non-public framework attrs listed in some library's
   * declare-styleable; main fills it completely before prepareRes, so every file sees the same
   * set.
   */
  static Set<String> renamedAttrs = new HashSet<>();
  /**
   * Group 1 is the macro name looked up in macros.
   */
  static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");

  /**
   * Filled only by loadFrameworkPublic; refsOk, prepareValues and prepareXmlFile all read it, so
   * it must be loaded before they run.
   */
  static Set<String> fwPublic = new HashSet<>(); // "attr/lStar", "style/Theme.Material", ...
  /**
   * Macro name to its trimmed text; the first definition seen wins, with libraries visited in
   * sorted directory order.
   */
  static Map<String, String> macros = new HashMap<>();
  /**
   * Lines written to prep.log, one per change made to a resource.
   */
  static List<String> log = new ArrayList<>();
  /**
   * Count of removed constructs; cascade compares it before and after a round to detect that
   * nothing more was dropped.
   */
  static int dropped = 0;

  public static void main(String[] args) throws Exception {
    Path base = Paths.get(args[0]);
    Path build = Paths.get(args[1]);
    String fw = args[2];
    Path aars = build.resolve("aars");
    Path out = build.resolve("aapt");
    Path prepRoot = out.resolve("res");
    Path genDir = build.resolve("generated-sources/r");
    // up to date? (inputs: the AAR files, app res/assets/manifest, this tool, the framework apk)
    Path stamp = out.resolve("stamp");
    // Directories count too: a file added or deleted updates its directory's modification time,
    // which Files.walk includes.
    long newest = newest(build.resolve("aar-files"), build.resolve("test-aar-files"), base.resolve("src/main/res"),
        base.resolve("src/main/assets"), base.resolve("src/main/AndroidManifest.xml"), base.resolve("src/build"), Paths.get(fw));
    // The stamp must be strictly newer than every input, and the marker file in classes must still
    // exist, because the classes directory can be wiped on its own while the stamp survives and
    // the unpacked AAR classes would then be missing.
    if (Files.exists(stamp) && Files.getLastModifiedTime(stamp).toMillis() > newest
        && Files.exists(build.resolve("classes/" + STAMP_CLASS)) && Files.isDirectory(genDir)) {
      System.out.println("[aapt] up to date");
      return;
    }
    // Old prepared files and generated R sources are removed so that resources gone from the
    // inputs do not linger.
    deleteTree(out);
    deleteTree(genDir);
    // Main AARs go first, because the test pass checks their file names in aar-files to skip
    // duplicates.
    unpackAars(build.resolve("aar-files"), aars, build.resolve("classes"), null);
    // copy-dependencies cannot select test scope alone: skip AARs that main already has
    unpackAars(build.resolve("test-aar-files"), build.resolve("test-aars"), build.resolve("test-classes"), build.resolve("aar-files"));
    Files.createDirectories(prepRoot);
    Files.createDirectories(genDir);

    // Must precede the macro scan and prepareRes, both of which consult fwPublic.
    loadFrameworkPublic(fw);

    List<Path> libs = new ArrayList<>();
    if (Files.isDirectory(aars)) {
      try (Stream<Path> s = Files.list(aars)) {
        // Only unpacked directories with a manifest count as libraries; sorting gives a stable
        // order for macros, resDirs and the log.
        s.filter(p -> Files.exists(p.resolve("AndroidManifest.xml"))).sorted().forEach(libs::add);
      }
    }
    // Overlay priority: app res first, then the libraries in name order. (For this library set no
    // resource is defined by two libraries, so the order does not change the result.)

    // collect macros of all libraries first (they may be used across libraries)
    for (Path lib : libs) {
      // Libraries without res take part in R generation below but contribute no macros or renamed
      // attrs.
      Path res = lib.resolve("res");
      if (!Files.isDirectory(res)) continue;
      try (Stream<Path> s = Files.walk(res)) {
        // Only files directly inside a values or values-qualifier directory are scanned for macros
        // and styleable attrs.
        for (Path f : s.filter(p -> p.toString().endsWith(".xml")
            && p.getParent().getFileName().toString().startsWith("values")).collect(Collectors.toList())) {
          Document d = parse(f);
          NodeList ds = d.getDocumentElement().getElementsByTagName("declare-styleable");
          for (int i = 0; i < ds.getLength(); i++) {
            for (Element a : children((Element) ds.item(i))) {
              String an = a.getAttribute("name");
              // substring(8) strips "android:", so an entry android:lStar absent from fwPublic
              // records "lStar" for renaming.
              if (a.getTagName().equals("attr") && an.startsWith("android:") && !fwPublic.contains("attr/" + an.substring(8))) {
                renamedAttrs.add(an.substring(8));
              }
            }
          }
          NodeList nl = d.getDocumentElement().getElementsByTagName("macro");
          for (int i = 0; i < nl.getLength(); i++) {
            Element m = (Element) nl.item(i);
            // putIfAbsent keeps the first definition, so a later library cannot redefine a macro
            // already seen.
            macros.putIfAbsent(m.getAttribute("name"), m.getTextContent().trim());
          }
        }
      }
    }

    List<String> resDirs = new ArrayList<>();
    Map<String, List<Path>> libSymbols = new TreeMap<>();
    // Null when the manifest is missing or has no package attribute; the comparison below then
    // never matches the app.
    String appPackage = manifestPackage(base.resolve("src/main/AndroidManifest.xml"));
    for (Path lib : libs) {
      String pkg = manifestPackage(lib.resolve("AndroidManifest.xml"));
      Path res = lib.resolve("res");
      // A res directory holding only empty subdirectories counts as no resources.
      boolean hasRes = Files.isDirectory(res) && hasFiles(res);
      boolean hasSymbols = Files.exists(lib.resolve("R.txt")) && Files.size(lib.resolve("R.txt")) > 0;
      // Several AARs may share one package, so the R.txt paths are collected in a list and merged
      // later; the app package is excluded because aapt writes its R.java itself.
      if (pkg != null && !pkg.equals(appPackage) && hasSymbols) {
        libSymbols.computeIfAbsent(pkg, k -> new ArrayList<>()).add(lib.resolve("R.txt"));
      }
      if (!hasRes) continue;
      // Each library's prepared res lives under its own directory name, which becomes one -S
      // argument.
      Path dst = prepRoot.resolve(lib.getFileName());
      prepareRes(res, dst);
      resDirs.add(dst.toString());
    }
    if (!renamedAttrs.isEmpty()) {
      // the renamed framework attrs need one definition, with a format aapt v1 can parse values for
      Path gen = prepRoot.resolve("zz-renamed-framework-attrs/values/attrs.xml");
      Files.createDirectories(gen.getParent());
      StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
      for (String a : new TreeSet<>(renamedAttrs)) {
        // lStar gets float; any other renamed attr gets a format broad enough to accept most
        // literal and reference values.
        String format = Map.of("lStar", "float").getOrDefault(a, "reference|string|color|dimension|boolean|integer|float|fraction");
        sb.append("  <attr name=\"").append(RENAME_PREFIX).append(a).append("\" format=\"").append(format).append("\"/>\n");
      }
      Files.writeString(gen, sb.append("</resources>\n"));
      // The generated directory is added last, so it has the lowest priority of all -S inputs.
      resDirs.add(gen.getParent().getParent().toString());
    }
    List<Path> roots = new ArrayList<>();
    roots.add(base.resolve("src/main/res"));
    roots.add(prepRoot);
    // App res is read for definitions only; its documents are never changed.
    cascade(roots);
    // Documents that cascade removed from docs, such as dropped color state lists, are never
    // written, so aapt does not see them.
    for (Map.Entry<Path, Document> en : docs.entrySet()) {
      Files.createDirectories(en.getKey().getParent());
      write(en.getValue(), en.getKey());
    }
    System.out.println("[aapt] libraries with res: " + resDirs.size() + ", R packages: " + libSymbols.size()
        + ", dropped constructs: " + dropped);
    // Written before aapt runs so the list of changes exists even when aapt fails.
    Files.write(out.resolve("prep.log"), log);

    // -m creates package directories under the -J output, -I links against the framework apk, -F
    // writes the resource package, and --output-text-symbols writes R.txt into out.
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
        "--no-version-vectors", "-m", "-J", genDir.toString(),
        "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
        "-I", fw, "-F", out.resolve("resources.ap_").toString(),
        "--output-text-symbols", out.toString()));
    Path appRes = base.resolve("src/main/res");
    if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
    for (String d : resDirs) { cmd.add("-S"); cmd.add(d); }
    Path assets = base.resolve("src/main/assets");
    if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
    // The command line is saved so the aapt run can be repeated by hand.
    Files.write(out.resolve("aapt-command.txt"), List.of(String.join(" ", cmd)));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // The merged output is read fully before waitFor, so a full pipe buffer cannot block aapt.
    String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = p.waitFor();
    Files.writeString(out.resolve("aapt.log"), output);
    if (rc != 0) {
      // The console shows at most 20000 characters; aapt.log keeps the whole output.
      System.err.println(output.length() > 20000 ? output.substring(0, 20000) : output);
      throw new IllegalStateException("aapt failed with exit code " + rc + " (see " + out.resolve("aapt.log") + ")");
    }
    // The marker is written only after aapt succeeds, so a failed run is never taken as up to
    // date.
    Files.writeString(build.resolve("classes/" + STAMP_CLASS), "AAR classes unpacked by AaptBuild\n");
    Map<String, String[]> fin = readSymbols(out.resolve("R.txt"));
    int missing = 0;
    // Sums the symbols each library R class had to set to 0.
    for (Map.Entry<String, List<Path>> e : libSymbols.entrySet()) missing += writeLibraryR(e.getKey(), e.getValue(), fin, genDir);
    // Rewritten because writeLibraryR added lines for missing symbols.
    Files.write(out.resolve("prep.log"), log);
    System.out.println("[aapt] wrote " + out.resolve("resources.ap_") + ", R.java for " + appPackage + " and "
        + libSymbols.size() + " library packages (" + missing + " library symbols absent, set to 0; see target/aapt/prep.log)");
    // Written last, so any exception above leaves no stamp and forces a full rebuild.
    Files.writeString(stamp, "ok\n");
  }

  /** Unzips each AAR to aarsDir/NAME and the classes of its classes.jar and libs/*.jar to classesDir. */
  static void unpackAars(Path aarFiles, Path aarsDir, Path classesDir, Path skipIfIn) throws IOException {
    // The unpacked tree is rebuilt from scratch; classesDir is not cleared, and extracted classes
    // overwrite existing files.
    deleteTree(aarsDir);
    if (!Files.isDirectory(aarFiles)) return;
    Files.createDirectories(classesDir);
    List<Path> aarList;
    try (Stream<Path> s = Files.list(aarFiles)) {
      // With skipIfIn set, an AAR whose file name also exists in that directory is skipped, e.g. a
      // test AAR already among the main ones.
      aarList = s.filter(p -> p.toString().endsWith(".aar"))
          .filter(p -> skipIfIn == null || !Files.exists(skipIfIn.resolve(p.getFileName())))
          .sorted().collect(Collectors.toList());
    }
    int classes = 0;
    for (Path aar : aarList) {
      // foo-1.0.aar unpacks to aarsDir/foo-1.0.
      Path dir = aarsDir.resolve(aar.getFileName().toString().replaceFirst("\\.aar$", ""));
      unzip(Files.newInputStream(aar), dir, n -> true);
      List<Path> jars = new ArrayList<>();
      if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
      if (Files.isDirectory(dir.resolve("libs"))) {
        try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add); }
      }
      // Jars from META-INF are excluded; classes.jar is extracted before the libs jars, so on a
      // name clash the later jar's file wins.
      for (Path jar : jars) classes += unzip(Files.newInputStream(jar), classesDir, n -> !n.startsWith("META-INF/"));
    }
    System.out.println("[aapt] unpacked " + aarList.size() + " AARs from " + aarFiles.getFileName() + " (" + classes + " files to " + classesDir.getFileName() + ")");
  }

  /**
   * Copies each non-directory entry accepted by filter to the same relative path under dest,
   * replacing existing files, and returns the number written; closing the ZipInputStream also
   * closes in.
   */
  static int unzip(InputStream in, Path dest, java.util.function.Predicate<String> filter) throws IOException {
    int n = 0;
    try (java.util.zip.ZipInputStream z = new java.util.zip.ZipInputStream(new BufferedInputStream(in))) {
      for (java.util.zip.ZipEntry e; (e = z.getNextEntry()) != null; ) {
        if (e.isDirectory() || !filter.test(e.getName())) continue;
        // After normalization, an entry such as ../x resolves outside dest and is rejected with an
        // IOException.
        Path t = dest.resolve(e.getName()).toAbsolutePath().normalize();
        if (!t.startsWith(dest.toAbsolutePath().normalize())) throw new IOException("bad zip entry " + e.getName());
        Files.createDirectories(t.getParent());
        Files.copy(z, t, StandardCopyOption.REPLACE_EXISTING);
        n++;
      }
    }
    return n;
  }

  /**
   * File name, relative to the classes directory, of the marker that main checks and writes.
   */
  static final String STAMP_CLASS = "aapt-build.stamp";

  /**
   * Returns the latest modification time in milliseconds of any file or directory under the given
   * paths; missing paths are skipped, so 0 means none exists.
   */
  static long newest(Path... paths) throws IOException {
    long t = 0;
    for (Path p : paths) {
      if (!Files.exists(p)) continue;
      try (Stream<Path> s = Files.walk(p)) {
        for (Path f : s.collect(Collectors.toList())) t = Math.max(t, Files.getLastModifiedTime(f).toMillis());
      }
    }
    return t;
  }

  /**
   * True when some regular file exists at any depth below dir.
   */
  static boolean hasFiles(Path dir) throws IOException {
    try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
  }

  /**
   * Runs aapt dump on the framework apk and keeps "type/name" for every spec entry whose flags
   * have the 0x40000000 bit set.
   */
  static void loadFrameworkPublic(String fw) throws Exception {
    Process p = new ProcessBuilder("aapt", "dump", "resources", fw).redirectErrorStream(true).start();
    // For a line naming android:attr/lStar with flags=0x40000000, group 1 is "attr", group 2
    // "lStar" and group 3 the flags in hex.
    Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z]+)/([^:]+): flags=0x([0-9a-f]+)");
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
      String line;
      while ((line = r.readLine()) != null) {
        Matcher m = spec.matcher(line);
        if (m.find() && (Long.parseLong(m.group(3), 16) & 0x40000000L) != 0) {
          fwPublic.add(m.group(1) + "/" + m.group(2));
        }
      }
    }
    // An empty set also counts as failure; otherwise every android: reference would look
    // non-public and be dropped.
    if (p.waitFor() != 0 || fwPublic.isEmpty()) throw new IllegalStateException("cannot read " + fw);
  }

  /**
   * Returns the manifest's package attribute, or null when the file is missing or the attribute is
   * empty.
   */
  static String manifestPackage(Path manifest) throws Exception {
    if (!Files.exists(manifest)) return null;
    String pkg = parse(manifest).getDocumentElement().getAttribute("package");
    return pkg.isEmpty() ? null : pkg;
  }

  /** true if every android: reference in s names a public framework resource. */
  static boolean refsOk(String s, String defaultType) {
    if (s == null) return true;
    Matcher m = ANDROID_REF.matcher(s);
    while (m.find()) {
      if (m.group(0).contains("*")) continue; // explicit private reference, leave to aapt
      // "?android:attr/textColor" takes "attr" from group 2, "@color/android:x" takes "color" from
      // group 3, and "?android:textColor" falls back to "attr"; "@android:Theme" uses defaultType,
      // and is skipped when that is null.
      String type = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3)
          : (m.group(0).startsWith("?") ? "attr" : defaultType);
      if (type == null) continue;
      if (!fwPublic.contains(type + "/" + m.group(4))) return false;
    }
    return true;
  }

  static String expandMacros(String s) {
    if (s == null || !s.contains("@macro/")) return s;
    // At most 10 passes let macros refer to macros: with a -> "@macro/b" and b -> "8dp",
    // "@macro/a" becomes "@macro/b", then "8dp"; deeper chains keep the remaining reference.
    for (int i = 0; i < 10 && s.contains("@macro/"); i++) {
      Matcher m = MACRO_REF.matcher(s);
      StringBuilder sb = new StringBuilder();
      while (m.find()) {
        String v = macros.get(m.group(1));
        if (v == null) throw new IllegalStateException("unknown macro " + m.group(0));
        // quoteReplacement keeps $ and \ in a macro value from being read as group references.
        m.appendReplacement(sb, Matcher.quoteReplacement(v));
      }
      m.appendTail(sb);
      s = sb.toString();
    }
    return s;
  }

  /**
   * Copies non-XML files and anything under raw* unchanged; every other XML file is parsed,
   * rewritten in memory and registered in docs under its target path, not written yet.
   */
  static void prepareRes(Path src, Path dst) throws Exception {
    List<Path> files;
    // Sorted so that files, inline-resource names and log lines come out in a stable order.
    try (Stream<Path> s = Files.walk(src)) { files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
    for (Path f : files) {
      Path rel = src.relativize(f);
      Path target = dst.resolve(rel.toString());
      Files.createDirectories(target.getParent());
      String dir = rel.getName(0).toString();
      // rel.getName(0) is the resource directory, e.g. "drawable-v21" or "raw".
      if (!f.toString().endsWith(".xml") || dir.startsWith("raw")) {
        Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
        continue;
      }
      Document d = parse(f);
      // values files get structural rewrites; layouts, drawables and other XML files get
      // attribute-level ones.
      if (dir.startsWith("values")) prepareValues(d, f);
      else prepareXmlFile(d, f, target);
      docs.put(target, d);
    }
  }

  /**
   * Prepared library documents keyed by output path; insertion order fixes the order cascade
   * visits them and main writes them.
   */
  static Map<Path, Document> docs = new LinkedHashMap<>();
  /**
   * Group 1 is @ or ?, group 2 a package before the type, group 3 the type, group 4 a package
   * after the type, and group 5 the name.
   */
  static final Pattern LOCAL_REF = Pattern.compile("([@?])\\+?(?:\\*?([A-Za-z0-9_.]+):)?(?:([a-z]+)/)?(?:\\*?([A-Za-z0-9_.]+):)?([A-Za-z_][A-Za-z0-9_.]*)");

  /**
   * Resource type of the file's directory with qualifiers removed, e.g. values-v21/x.xml gives
   * "values".
   */
  static String dirType(Path file) {
    String dir = file.getParent().getFileName().toString();
    return dir.contains("-") ? dir.substring(0, dir.indexOf('-')) : dir;
  }

  /** Resources defined by the documents and plain files under the given roots, "type/name" -> count. */
  static Map<String, Integer> definitions(List<Path> roots) throws Exception {
    Map<String, Integer> defs = new HashMap<>();
    // In-memory documents come first, so a file represented in docs is counted through that
    // document and not again from disk.
    for (Map.Entry<Path, Document> en : docs.entrySet()) addDefs(defs, en.getKey(), en.getValue());
    for (Path root : roots) {
      if (!Files.isDirectory(root)) continue;
      try (Stream<Path> s = Files.walk(root)) {
        for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
          if (docs.containsKey(f)) continue;
          // Files on disk that are not in docs, i.e. app res and the generated attrs file, are
          // parsed once through appDoc; raw and non-XML files define only their file-name
          // resource.
          Document d = f.toString().endsWith(".xml") && !dirType(f).equals("raw") ? appDoc(f) : null;
          addDefs(defs, f, d);
        }
      }
    }
    return defs;
  }

  /**
   * Parses each on-disk file at most once, since cascade recomputes definitions every round and
   * these files are never changed.
   */
  static Map<Path, Document> appDocs = new HashMap<>();
  static Document appDoc(Path f) throws Exception {
    Document d = appDocs.get(f);
    if (d == null) { d = parse(f); appDocs.put(f, d); }
    return d;
  }

  /**
   * Adds one count per definition in f to defs, keyed "type/name".
   */
  static void addDefs(Map<String, Integer> defs, Path f, Document d) {
    String type = dirType(f);
    if (!type.equals("values")) {
      String n = f.getFileName().toString();
      // drawable-hdpi/btn.9.png counts as "drawable/btn", and layout/main.xml as "layout/main".
      n = n.endsWith(".9.png") ? n.substring(0, n.length() - 6) : n.contains(".") ? n.substring(0, n.indexOf('.')) : n;
      defs.merge(type + "/" + n, 1, Integer::sum);
    }
    if (d == null) return;
    for (Element e : descendants(d.getDocumentElement())) {
      // Any attribute value starting with @+id/ declares an id, in values files as well as
      // layouts.
      for (Attr a : attrs(e)) if (a.getValue().startsWith("@+id/")) defs.merge("id/" + a.getValue().substring(5), 1, Integer::sum);
    }
    // Only values files define more through their top-level elements.
    if (!type.equals("values")) return;
    for (Element e : children(d.getDocumentElement())) {
      String k = valueKey(e);
      if (k != null) defs.merge(k, 1, Integer::sum);
      if (e.getTagName().equals("declare-styleable")) {
        // Non-framework styleable attrs define app attrs; renamed ones already carry the
        // aapt1_android_ name by now, so they count.
        for (Element a : children(e)) if (!a.getAttribute("name").startsWith("android:")) defs.merge("attr/" + a.getAttribute("name"), 1, Integer::sum);
      }
      if (e.getTagName().equals("attr")) {
        // Each enum or flag value of an attr also counts as an id, the same way aapt defines them.
        for (Element c : children(e)) if (c.getTagName().equals("enum") || c.getTagName().equals("flag")) defs.merge("id/" + c.getAttribute("name"), 1, Integer::sum);
      }
    }
  }

  /**
   * Returns the "type/name" key a top-level values element defines, or null for unnamed and
   * non-defining elements.
   */
  static String valueKey(Element e) {
    String tag = e.getTagName();
    String name = e.getAttribute("name");
    if (name.isEmpty()) return null;
    switch (tag) {
      // After the rewrites, <item type="id" name="x"/> yields "id/x" and a converted fraction
      // yields "dimen/NAME".
      case "item": return e.getAttribute("type") + "/" + name;
      case "string-array": case "integer-array": return "array/" + name;
      case "declare-styleable": return "styleable/" + name;
      case "eat-comment": case "skip": return null;
      default: return tag + "/" + name;
    }
  }

  /** First local (non-android) resource reference in s that is not defined, or null. */
  static String undefinedRef(String s, Map<String, Integer> defs, String defaultType) {
    if (s == null || (s.indexOf('@') < 0 && s.indexOf('?') < 0)) return null;
    Matcher m = LOCAL_REF.matcher(s.trim());
    if (!m.lookingAt()) return null;
    // "@android:color/x" and "@color/android:x" both yield the android package and are left to
    // refsOk.
    String pkg = m.group(2) != null ? m.group(2) : m.group(4);
    if ("android".equals(pkg)) return null;
    String type = m.group(3);
    // "?colorAccent" is looked up as "attr/colorAccent"; "@style/Base" as "style/Base".
    if (m.group(1).equals("?")) type = "attr";
    if (type == null) type = defaultType;
    String name = m.group(5);
    // @null, @empty and references without a derivable type are never reported.
    if (type == null || name.equals("null") || name.equals("empty")) return null;
    return defs.getOrDefault(type + "/" + name, 0) > 0 ? null : type + "/" + name;
  }

  /** Drops values, style items and XML attributes that refer to resources no longer defined (e.g. after an API-31-only color went). */
  static void cascade(List<Path> roots) throws Exception {
    // At most 20 rounds; the loop ends early in the first round that drops nothing.
    for (int round = 0; round < 20; round++) {
      Map<String, Integer> defs = definitions(roots);
      int before = dropped;
      for (Map.Entry<Path, Document> en : docs.entrySet()) {
        Path f = en.getKey();
        Element root = en.getValue().getDocumentElement();
        if (dirType(f).equals("values")) {
          for (Element e : children(root)) {
            String tag = e.getTagName();
            // Declarations are kept as they are; only values that use other resources are checked.
            if (tag.equals("declare-styleable") || tag.equals("attr") || tag.equals("eat-comment")) continue;
            if (tag.equals("style")) {
              String parent = e.getAttribute("parent");
              // A parent without @, such as "Base.Theme", is checked as "@style/Base.Theme";
              // framework parents were already handled by prepareValues.
              String u = parent.isEmpty() || parent.startsWith("android:") ? null
                  : undefinedRef(parent.startsWith("@") ? parent : "@style/" + parent, defs, "style");
              if (u != null) { drop(e, "style " + e.getAttribute("name") + " parent undefined " + u, f); continue; }
              for (Element item : children(e)) {
                String in = item.getAttribute("name");
                // An item name without a namespace must be a defined app attr; any name containing
                // ':' is left alone.
                String u1 = in.startsWith("android:") || in.contains(":") ? null : (defs.getOrDefault("attr/" + in, 0) > 0 ? null : "attr/" + in);
                // The item text is checked as well, e.g. an item whose value names a color that
                // was dropped earlier.
                String u2 = undefinedRef(item.getTextContent(), defs, null);
                if (u1 != null || u2 != null) drop(item, "style " + e.getAttribute("name") + " item " + in + " undefined " + (u1 != null ? u1 : u2), f);
              }
              continue;
            }
            String u = null;
            // A leaf value checks its own text; an array or plurals is dropped whole when any
            // child's text is undefined.
            if (children(e).isEmpty()) u = undefinedRef(e.getTextContent(), defs, null);
            else for (Element c : children(e)) if (u == null) u = undefinedRef(c.getTextContent(), defs, null);
            if (u != null) drop(e, "<" + tag + " " + e.getAttribute("name") + "> undefined " + u, f);
          }
        } else {
          for (Element e : descendants(root)) {
            for (Attr a : attrs(e)) {
              // @+id/ values declare ids themselves, so they are not checked as references.
              String u = a.getValue().startsWith("@+id/") ? null : undefinedRef(a.getValue(), defs, null);
              if (u != null) { dropped++; log.add(f + ": attribute " + a.getName() + " undefined " + u); e.removeAttributeNode(a); }
            }
          }
        }
      }
      // a color state list whose <item> lost its android:color (an API 31+ system color) cannot inflate: drop the file
      for (Iterator<Map.Entry<Path, Document>> it = docs.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry<Path, Document> en = it.next();
        if (!dirType(en.getKey()).equals("color")) continue;
        for (Element item : descendants(en.getValue().getDocumentElement())) {
          if (item.getTagName().equals("item") && !item.hasAttributeNS(ANDROID_NS, "color")) {
            dropped++; log.add(en.getKey() + ": color state list dropped, an <item> has no android:color left");
            // Removing the document from docs also removes its file-name definition in the next
            // round, so references to the color are dropped too.
            it.remove();
            break;
          }
        }
      }
      // Equality means this round dropped nothing, so the documents are stable.
      if (dropped == before) return;
    }
  }

  /**
   * Removes n from its parent, counts it and logs the reason against the file.
   */
  static void drop(Node n, String why, Path f) {
    dropped++;
    log.add(f + ": " + why);
    n.getParentNode().removeChild(n);
  }

  /**
   * Rewrites the top-level elements of one values document in place; children() returns a
   * snapshot, so replacing or removing elements while looping is allowed.
   */
  static void prepareValues(Document d, Path f) {
    Element root = d.getDocumentElement();
    for (Element e : children(root)) {
      String tag = e.getTagName();
      String name = e.getAttribute("name");
      switch (tag) {
        // These declare visibility, grouping or macros rather than values; macros are already in
        // the macros map and are expanded wherever used.
        case "macro": case "overlayable": case "staging-public-group": case "staging-public-group-final":
        case "public": case "public-group": case "java-symbol":
          drop(e, "<" + tag + " " + name + ">", f);
          continue;
        // The replacement keeps the name, so a later <item type="id" name="x"/> maps to the same
        // "id/x" definition.
        case "id": {
          Element item = d.createElement("item");
          item.setAttribute("type", "id");
          item.setAttribute("name", name);
          root.replaceChild(item, e);
          continue;
        }
        // Non-attr children are skipped; for attrs, the first occurrence of a name is kept and
        // later duplicates are dropped.
        case "declare-styleable": {
          Set<String> seen = new HashSet<>();
          for (Element a : children(e)) {
            String an = a.getAttribute("name");
            if (!a.getTagName().equals("attr")) continue;
            if (!seen.add(an)) { drop(a, "duplicate styleable attr " + name + "." + an, f); continue; }
            if (an.startsWith("android:")) {
              // A non-public framework attr is renamed, keeping its position in the styleable
              // array, so indices in the library's R.txt still line up.
              if (!fwPublic.contains("attr/" + an.substring(8))) {
                // keep the styleable index: a framework attr newer than API 29 becomes an app attr
                a.setAttribute("name", RENAME_PREFIX + an.substring(8));
                log.add(f + ": styleable " + name + " attr " + an + " renamed " + RENAME_PREFIX + an.substring(8));
              } else if (a.hasAttribute("format") || a.hasChildNodes()) {
                // a framework attr can only be referenced, not (re)defined, in aapt v1
                a.removeAttribute("format");
                while (a.getFirstChild() != null) a.removeChild(a.getFirstChild());
                log.add(f + ": styleable " + name + " attr " + an + " format dropped");
              }
            }
          }
          continue;
        }
        case "style": {
          String parent = e.getAttribute("parent");
          // A framework parent such as "android:Theme.Material" is checked as
          // "@android:Theme.Material" with type style.
          if (!parent.isEmpty() && !refsOk(parent.startsWith("android:") ? "@" + parent : parent, "style")) {
            drop(e, "style " + name + " parent " + parent, f);
            continue;
          }
          for (Element item : children(e)) {
            String in = item.getAttribute("name");
            // Macros are expanded before checking, so a macro that resolves to a framework
            // reference is judged by its value.
            String text = expandMacros(item.getTextContent());
            if (in.startsWith("android:") && !fwPublic.contains("attr/" + in.substring(8))) {
              // A renamed attr keeps its value under the new app attr name, as long as the value
              // itself names only public framework resources.
              if (renamedAttrs.contains(in.substring(8)) && refsOk(text, null)) {
                item.setAttribute("name", RENAME_PREFIX + in.substring(8));
                log.add(f + ": style " + name + " item " + in + " renamed");
              } else {
                drop(item, "style " + name + " item " + in, f);
              }
            } else if (!refsOk(text, null)) {
              drop(item, "style " + name + " item " + in + " = " + text, f);
            } else if (!text.equals(item.getTextContent())) {
              item.setTextContent(text);
            }
          }
          continue;
        }
        // A non-fraction dimen falls through to the default checks below.
        case "dimen": {
          if (e.getTextContent().trim().endsWith("%")) {
            // aapt2 accepts a fraction in <dimen>; aapt v1 only in an <item> whose format allows it
            Element item = d.createElement("item");
            item.setAttribute("type", "dimen");
            item.setAttribute("name", name);
            item.setAttribute("format", "fraction");
            item.setTextContent(e.getTextContent().trim());
            root.replaceChild(item, e);
            log.add(f + ": dimen " + name + " fraction as <item format=fraction>");
            continue;
          }
        }
        // fall through
        default: {
          // plain values (color, dimen, string, array, item, attr, ...)
          boolean ok = true;
          // Any attribute, of the element or of any descendant, naming a non-public framework
          // resource causes the whole element to be dropped.
          for (Element c : descendants(e)) {
            for (Attr a : attrs(c)) if (!refsOk(a.getValue(), null)) ok = false;
          }
          // getTextContent joins the text of all descendants, so refsOk sees every child's text at
          // once.
          String text = expandMacros(e.getTextContent());
          if (!ok || !refsOk(text, null)) { drop(e, "<" + tag + " " + name + "> refers to " + text.trim(), f); continue; }
          // A leaf gets its expanded text directly; for elements with children, only leaf
          // descendants still containing @macro/ are expanded, so their structure is kept.
          if (children(e).isEmpty() && !text.equals(e.getTextContent())) e.setTextContent(text);
          else if (e.getTextContent().contains("@macro/")) {
            for (Element c : descendants(e)) {
              if (children(c).isEmpty() && c.getTextContent().contains("@macro/")) c.setTextContent(expandMacros(c.getTextContent()));
            }
          }
        }
      }
    }
  }

  /**
   * Extracts inline aapt:attr children into their own documents, then fixes id forward references
   * and framework attributes; target only supplies the names of extracted files.
   */
  static void prepareXmlFile(Document d, Path f, Path target) throws Exception {
    Element root = d.getDocumentElement();
    // 1. inline resources <aapt:attr name="android:drawable">CHILD</aapt:attr>
    List<Element> inline = new ArrayList<>();
    // The element test needs namespace-aware parsing; matching is by namespace and local name, not
    // by prefix.
    for (Element e : descendants(root)) if (AAPT_NS.equals(e.getNamespaceURI()) && "attr".equals(e.getLocalName())) inline.add(e);
    String base = target.getFileName().toString().replaceFirst("\\.xml$", "");
    String dirName = target.getParent().getFileName().toString();
    // Qualifiers are carried over: with target drawable-v21/ic.xml, an inline vector goes to
    // drawable-v21/ic__inline0.xml and an objectAnimator to animator-v21/ic__inline1.xml.
    String qualifiers = dirName.contains("-") ? dirName.substring(dirName.indexOf('-')) : "";
    int n = 0;
    for (Element a : inline) {
      Element child = children(a).get(0);
      String tag = child.getTagName();
      // Animator tags go to animator, any tag ending in Interpolator to interpolator, and
      // everything else to drawable.
      String type = Set.of("objectAnimator", "animator", "set", "propertyValuesHolder").contains(tag) ? "animator"
          : tag.endsWith("Interpolator") ? "interpolator" : "drawable";
      // n counts across all inline resources of the file, so names stay unique even when types
      // differ.
      String newName = base + "__inline" + (n++);
      Document nd = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      nd.setXmlStandalone(true);
      Element copy = (Element) nd.importNode(child, true);
      nd.appendChild(copy);
      NamedNodeMap rootAttrs = root.getAttributes();
      for (int i = 0; i < rootAttrs.getLength(); i++) {
        Attr ra = (Attr) rootAttrs.item(i);
        // Namespace declarations of the source root are copied onto the new root, so prefixed
        // attributes stay bound once the document stands alone.
        if (ra.getName().startsWith("xmlns:") && !copy.hasAttribute(ra.getName())) {
          copy.setAttributeNS("http://www.w3.org/2000/xmlns/", ra.getName(), ra.getValue());
        }
      }
      // Recursion applies the same id and attribute rules to the extracted document, with its own
      // base name for any further inline names.
      prepareXmlFile(nd, f, target.getParent().getParent().resolve(type + qualifiers).resolve(newName + ".xml"));
      Path np = target.getParent().getParent().resolve(type + qualifiers).resolve(newName + ".xml");
      docs.put(np, nd);
      Element parent = (Element) a.getParentNode();
      String an = a.getAttribute("name");
      // The parent now references the new file; android: names are set in the android namespace so
      // that the checks in step 3 still see them.
      if (an.startsWith("android:")) parent.setAttributeNS(ANDROID_NS, an, "@" + type + "/" + newName);
      else parent.setAttribute(an, "@" + type + "/" + newName);
      parent.removeChild(a);
      log.add(f + ": inline " + an + " -> @" + type + "/" + newName);
    }
    // 2. forward references to ids declared later in the same file: aapt v1 wants @+id at first use
    Set<String> newIds = new HashSet<>();
    // Collects every id this file declares with @+id/, wherever it appears.
    for (Element e : descendants(root))
      for (Attr a : attrs(e)) if (a.getValue().startsWith("@+id/")) newIds.add(a.getValue().substring(5));
    // layout_below="@id/title" ahead of the view with android:id="@+id/title" becomes
    // "@+id/title", which aapt accepts at the first use.
    for (Element e : descendants(root))
      for (Attr a : attrs(e))
        if (a.getValue().startsWith("@id/") && newIds.contains(a.getValue().substring(4))) a.setValue("@+id/" + a.getValue().substring(4));
    // 3. attributes
    for (Element e : descendants(root)) {
      for (Attr a : attrs(e)) {
        String v = a.getValue();
        String ev = expandMacros(v);
        if (!ev.equals(v)) a.setValue(ev);
        // Non-public framework attributes are always removed; the renamed ones are added back in
        // the res-auto namespace.
        if (ANDROID_NS.equals(a.getNamespaceURI()) && !fwPublic.contains("attr/" + a.getLocalName())) {
          e.removeAttributeNode(a);
          if (renamedAttrs.contains(a.getLocalName()) && refsOk(ev, null)) {
            // android:lStar="0.5" becomes PREFIX:aapt1_android_lStar="0.5", under the root's
            // res-auto prefix.
            e.setAttributeNS(AUTO_NS, autoPrefix(root) + ":" + RENAME_PREFIX + a.getLocalName(), ev);
            log.add(f + ": attribute android:" + a.getLocalName() + " renamed");
          } else {
            dropped++; log.add(f + ": attribute android:" + a.getLocalName());
          }
        } else if (!refsOk(ev, null)) {
          dropped++; log.add(f + ": attribute " + a.getName() + "=" + ev);
          // Any other attribute whose value names a non-public framework resource is removed.
          e.removeAttributeNode(a);
        }
      }
    }
  }

  /**
   * Returns the prefix the root already binds to res-auto, or declares xmlns:aapt1auto on the root
   * and returns that.
   */
  static String autoPrefix(Element root) {
    NamedNodeMap m = root.getAttributes();
    for (int i = 0; i < m.getLength(); i++) {
      Attr a = (Attr) m.item(i);
      if (a.getName().startsWith("xmlns:") && AUTO_NS.equals(a.getValue())) return a.getName().substring(6);
    }
    root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:aapt1auto", AUTO_NS);
    return "aapt1auto";
  }

  // ---- R classes of the libraries ----
  static final Pattern SYMBOL = Pattern.compile("^(int(?:\\[\\])?) (\\w+) (\\w+) (.*)$");

  /**
   * Maps "type/name" to {kind, type, name, value}; a line "int color primary 0x7f010000" yields
   * key "color/primary" and value "0x7f010000", and lines that do not match are skipped.
   */
  static Map<String, String[]> readSymbols(Path rtxt) throws IOException {
    Map<String, String[]> m = new LinkedHashMap<>();
    for (String line : Files.readAllLines(rtxt)) {
      Matcher x = SYMBOL.matcher(line.trim());
      if (x.matches()) m.put(x.group(2) + "/" + x.group(3), new String[] {x.group(1), x.group(2), x.group(3), x.group(4).trim()});
    }
    return m;
  }

  /** R.java for a library package: the symbols of its R.txt with the values of the final R.txt. */
  static int writeLibraryR(String pkg, List<Path> libRtxts, Map<String, String[]> fin, Path genDir) throws IOException {
    Map<String, String[]> lib = new LinkedHashMap<>();
    // Merging several R.txt files of one package lets a later file override an earlier one on the
    // same key.
    for (Path r : libRtxts) lib.putAll(readSymbols(r));
    // TreeMap orders the nested classes by type name; within each, symbols keep the R.txt order.
    Map<String, StringBuilder> byType = new TreeMap<>();
    int missing = 0;
    for (String[] sym : lib.values()) {
      String key = sym[1] + "/" + sym[2];
      String[] f = fin.get(key);
      // A styleable index for a renamed attr is looked up under its new name: Foo_android_lStar
      // becomes Foo_aapt1_android_lStar.
      if (f == null && sym[1].equals("styleable") && sym[2].contains("_android_")) {
        f = fin.get(key.replace("_android_", "_" + RENAME_PREFIX));
      }
      String value;
      if (f != null) value = f[3];
      else { missing++; log.add("R " + pkg + ": " + key + " not in the final resources, set to 0"); value = sym[0].equals("int") ? "0" : "{ }"; }
      StringBuilder sb = byType.computeIfAbsent(sym[1], k -> new StringBuilder());
      if (sym[0].equals("int")) sb.append("    public static final int ").append(sym[2]).append(" = ").append(value).append(";\n");
      else sb.append("    public static final int[] ").append(sym[2]).append(" = ").append(value).append(";\n");
    }
    StringBuilder out = new StringBuilder("/* generated by AaptBuild from R.txt */\npackage " + pkg + ";\n\npublic final class R {\n  private R() {}\n");
    for (Map.Entry<String, StringBuilder> e : byType.entrySet()) {
      out.append("  public static final class ").append(e.getKey()).append(" {\n    private ").append(e.getKey()).append("() {}\n")
          .append(e.getValue()).append("  }\n");
    }
    out.append("}\n");
    // Package com.example.lib is written to genDir/com/example/lib/R.java.
    Path file = genDir.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(file.getParent());
    Files.writeString(file, out);
    return missing;
  }

  // ---- DOM helpers ----
  static List<Element> children(Element e) {
    // Direct element children only, as a snapshot that stays valid when the caller removes or
    // replaces nodes.
    List<Element> l = new ArrayList<>();
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) l.add((Element) c);
    return l;
  }

  /**
   * Breadth-first list of e and all its element descendants; since the list is built up front,
   * removing nodes during iteration cannot skip any.
   */
  static List<Element> descendants(Element e) {
    List<Element> l = new ArrayList<>();
    l.add(e);
    for (int i = 0; i < l.size(); i++) l.addAll(children(l.get(i)));
    return l;
  }

  /**
   * Snapshot of e's attributes without xmlns declarations, so callers can remove attributes while
   * looping.
   */
  static List<Attr> attrs(Element e) {
    List<Attr> l = new ArrayList<>();
    NamedNodeMap m = e.getAttributes();
    for (int i = 0; i < m.getLength(); i++) {
      Attr a = (Attr) m.item(i);
      if (!a.getName().startsWith("xmlns")) l.add(a);
    }
    return l;
  }

  static Document parse(Path f) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Namespace awareness is needed for getNamespaceURI and getLocalName, which the android and
    // aapt checks rely on.
    dbf.setNamespaceAware(true);
    return dbf.newDocumentBuilder().parse(f.toFile());
  }

  /**
   * Serializes d to f as UTF-8 with the default Transformer.
   */
  static void write(Document d, Path f) throws Exception {
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    try (OutputStream os = Files.newOutputStream(f)) { t.transform(new DOMSource(d), new StreamResult(os)); }
  }

  /**
   * Deletes a file or tree; reverse path order removes children before their directory.
   */
  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
    }
  }
}
