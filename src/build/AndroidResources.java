// Android resource step for a Maven-only build (no Gradle, no Android SDK, no AGP).
// Run by exec-maven-plugin as a single-file Java program: java src/build/AndroidResources.java key=value...
// 1. unzips every AAR that maven-dependency-plugin copied (main and test scope),
// 2. puts each AAR's classes.jar (and libs/*.jar) into target/classes or target/test-classes,
// 3. rewrites the AARs' res/ so that aapt v1 (Android 10) accepts it,
// 4. runs aapt: R.java for the library package, R.java for every AAR package (ids of the merged table),
//    and a resources .ap_ built from the test manifest (and the example's) for Robolectric,
// 5. writes com/android/tools/test_config.properties, which Robolectric reads from the test class path,
// 6. copies the sources less the pom's exclude list (files not yet in the build) to where both compilers read them.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * All shared state is the static opt map, which main fills from the arguments before anything
 * calls path; the other methods get their inputs as parameters.
 */
public class AndroidResources {
  /**
   * Keyed by the text before an argument's first '='; a key given twice keeps its last value.
   */
  static Map<String, String> opt = new HashMap<>();

  /**
   * Resolves against the working directory; the key must be present, because Paths.get receives
   * the map's value directly.
   */
  static Path path(String k) { return Paths.get(opt.get(k)).toAbsolutePath(); }

  public static void main(String[] args) throws Exception {
    // Every argument must contain '='; only the first one splits, so "excludes=a=b" yields key
    // "excludes" and value "a=b".
    for (String a : args) { int i = a.indexOf('='); opt.put(a.substring(0, i), a.substring(i + 1)); }
    Path work = path("work"), gen = path("gen");
    String pkg = opt.get("package");
    Path framework = path("framework");
    // Resource folders qualified with -vN above this level are left out in rewriteRes, so with the
    // default 29 a values-v31 folder is skipped.
    int frameworkApi = Integer.parseInt(opt.getOrDefault("frameworkApi", "29"));
    String aapt = opt.getOrDefault("aapt", "aapt");
    // Clearing the rewritten res and the generated sources first keeps files from an earlier run
    // away from aapt and the compilers; the per-AAR folders are cleared one by one below.
    deleteTree(work.resolve("res")); deleteTree(gen);
    Files.createDirectories(gen);
    if (opt.containsKey("sources")) copySources(path("sources"), path("sourcesOut"), opt.getOrDefault("excludes", ""));

    // 1 + 2: unzip AARs, copy their classes
    List<Path> aars = new ArrayList<>();
    // Each pair names the folder of AARs and the class-path key its classes go to; main AARs come
    // first, and a scope whose folder is absent is skipped.
    for (String[] scope : new String[][] {{"aars", "classes"}, {"testAars", "testClasses"}}) {
      Path dir = path(scope[0]);
      if (!Files.isDirectory(dir)) continue;
      List<Path> files;
      // Sorting by file name keeps the AAR order, and with it the later -S order, the same from
      // run to run.
      try (Stream<Path> s = Files.list(dir)) { files = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
      for (Path aar : files) {
        // For example foo.aar unpacks into work/aar/foo.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path out = work.resolve("aar").resolve(name);
        deleteTree(out);
        unzip(aar, out, e -> true);
        Path classes = path(scope[1]);
        // keep META-INF/*.kotlin_module: kotlinc finds top-level functions (bundleOf, viewModelScope, ...) through them
        Predicate<String> keep = e -> (!e.startsWith("META-INF/") || e.endsWith(".kotlin_module")) && !e.endsWith("module-info.class");
        // All AARs of one scope unpack into the same folder with replace, so a class present in
        // two AARs ends up as the copy from the later file in sort order.
        if (Files.exists(out.resolve("classes.jar"))) unzip(out.resolve("classes.jar"), classes, keep::test);
        Path libs = out.resolve("libs");
        if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) {
          for (Path j : s.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList())) unzip(j, classes, keep::test);
        }
        aars.add(out);
      }
    }

    // 3: rewrite AAR resources for aapt v1
    Set<String> frameworkAttrs = frameworkAttrs(aapt, framework);
    // Macros are gathered from every AAR before any file is rewritten, so a reference in one AAR
    // resolves against a definition in another; when two AARs define the same name, the later one
    // in list order wins.
    Map<String, String> macros = new HashMap<>();
    for (Path aar : aars) for (Path f : valuesFiles(aar.resolve("res")))
      collect(Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>"), read(f), m -> macros.put(m.group(1), m.group(2).trim()));
    List<Path> resDirs = new ArrayList<>();
    Path ownRes = path("res");
    // The library's own res, when present, is the first -S folder, ahead of the AARs.
    if (Files.isDirectory(ownRes)) resDirs.add(ownRes);
    List<String[]> rPackages = new ArrayList<>(); // {package, R.txt}
    for (Path aar : aars) {
      Path res = aar.resolve("res");
      // An AAR whose res holds only empty folders adds no -S folder, yet its R.txt below is still
      // used.
      if (Files.isDirectory(res) && hasFiles(res)) {
        Path dst = work.resolve("res").resolve(aar.getFileName());
        rewriteRes(res, dst, macros, frameworkAttrs, frameworkApi);
        resDirs.add(dst);
      }
      Path rtxt = aar.resolve("R.txt");
      // Only AARs with a non-empty R.txt and a package attribute in their manifest get an R class;
      // the first package="..." match in the manifest text is taken.
      if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(aar.resolve("AndroidManifest.xml")));
        if (m.find()) rPackages.add(new String[] {m.group(1), rtxt.toString()});
      }
    }

    // 4: aapt. First R for the library (main manifest), then the .ap_ from the test manifest.
    List<String> common = new ArrayList<>(List.of("--auto-add-overlay", "--no-version-vectors", "-I", framework.toString()));
    for (Path d : resDirs) { common.add("-S"); common.add(d.toString()); }
    Path assets = opt.containsKey("assets") ? path("assets") : null;
    if (assets != null && Files.isDirectory(assets)) { common.add("-A"); common.add(assets.toString()); }
    Path mainManifest = path("manifest");
    Path testManifest = mainManifest;
    // Merges chain: main plus the test manifest gives work/testManifest/AndroidManifest.xml, and
    // that plus the example's gives work/exampleManifest/AndroidManifest.xml; with neither present
    // the main manifest is used as is.
    for (String k : List.of("testManifest", "exampleManifest")) // the tests', then the example host's
      if (opt.containsKey(k) && Files.exists(path(k)))
        testManifest = mergeManifests(testManifest, path(k), work.resolve(k + "/AndroidManifest.xml"));
    // Providers go only into a merged copy under work, so the main manifest file itself is not
    // rewritten.
    if (testManifest != mainManifest) mergeProviders(testManifest, aars, pkg);
    Path symMain = work.resolve("symbols-main"), symTest = work.resolve("symbols-test");
    Files.createDirectories(symMain); Files.createDirectories(symTest);
    // This run writes the R.java that gets compiled, into gen, for the library package and any
    // extraPackages, plus the symbol list symbols-main/R.txt.
    List<String> c1 = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--non-constant-id", "-M", mainManifest.toString(),
        "--custom-package", pkg, "-J", gen.toString(), "--output-text-symbols", symMain.toString()));
    if (!opt.getOrDefault("extraPackages", "").isEmpty()) { c1.add("--extra-packages"); c1.add(opt.get("extraPackages")); }
    c1.addAll(common);
    run(c1);
    Path apk = work.resolve("resources.ap_");
    // This run writes the .ap_ for Robolectric; its R.java goes to symbols-test next to its R.txt,
    // away from gen, so only the first run's R sources are compiled.
    List<String> c2 = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--non-constant-id", "-M", testManifest.toString(),
        "--custom-package", pkg, "-F", apk.toString(), "-J", symTest.toString(), "--output-text-symbols", symTest.toString()));
    c2.addAll(common);
    run(c2);
    String rMain = read(symMain.resolve("R.txt")), rTest = read(symTest.resolve("R.txt"));
    // The compiled R classes take their values from the main run while Robolectric loads the test
    // run's package, so any difference in the symbol text means ids would not match, and the build
    // stops.
    if (!rMain.equals(rTest)) throw new IllegalStateException("resource ids differ between main and test manifest runs");

    // R classes for the AAR packages: names from each AAR's R.txt, values from the merged table
    Map<String, String> merged = new HashMap<>();
    // A line such as "int id foo 0x7f0a0001" becomes key "id foo" with value "int 0x7f0a0001"; the
    // limit of 4 keeps a styleable's "{ 0x..., 0x... }" whole in the last part.
    for (String line : rMain.split("\n")) {
      String[] p = line.split(" ", 4);
      if (p.length == 4) merged.put(p[1] + " " + p[2], p[0] + " " + p[3]);
    }
    // The library package already has its R from the first run; a package seen before is written
    // once, from the first AAR in list order.
    Set<String> done = new HashSet<>(Set.of(pkg));
    for (String[] rp : rPackages) if (done.add(rp[0])) writeR(gen, rp[0], read(Paths.get(rp[1])), merged);

    // kotlin-parcelize-compiler is built for the shaded kotlin-compiler-embeddable (Gradle);
    // kotlin-maven-plugin runs the unshaded kotlin-compiler: relocate its few references back.
    if (opt.containsKey("parcelize")) {
      Path in = path("parcelize");
      unshade(in, in.resolveSibling(in.getFileName().toString().replace(".jar", "-unshaded.jar")));
    }

    // 5: Robolectric's build-system properties
    Path props = path("testClasses").resolve("com/android/tools/test_config.properties");
    Files.createDirectories(props.getParent());
    Files.writeString(props, "android_resource_apk=" + apk + "\nandroid_merged_manifest=" + testManifest
        + "\nandroid_custom_package=" + pkg + "\n");
    System.out.println("[android-resources] " + aars.size() + " AARs, " + resDirs.size() + " res dirs, "
        + rPackages.size() + " R packages -> " + apk);
  }

  // ---- the sources, less the files (or folders, ending in /) of the exclude list ----
  static void copySources(Path src, Path out, String excludes) throws IOException {
    // Entries split on whitespace and empty ones are dropped, so an empty list excludes nothing;
    // "a/b/" drops a/b/C.kt and all else under a/b, while "a/B.kt" drops only that file.
    List<String> ex = Arrays.stream(excludes.split("\\s+")).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    // The target is emptied first, so a file newly excluded or deleted from the sources does not
    // linger from an earlier copy.
    deleteTree(out);
    List<Path> files;
    try (Stream<Path> s = Files.walk(src)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
    for (Path f : files) {
      // Backslashes become slashes so the same exclude entries also match Windows paths.
      String rel = src.relativize(f).toString().replace('\\', '/');
      if (ex.stream().anyMatch(e -> e.endsWith("/") ? rel.startsWith(e) : rel.equals(e))) continue;
      Files.createDirectories(out.resolve(rel).getParent());
      Files.copy(f, out.resolve(rel));
    }
  }

  // ---- resource rewriting: what aapt2-era AARs contain and aapt v1 rejects ----
  static void rewriteRes(Path src, Path dst, Map<String, String> macros, Set<String> fwAttrs, int fwApi) throws IOException {
    // Matches a -vN qualifier at the end of a folder name or followed by another qualifier:
    // values-v31 and values-night-v31 give 31, drawable gives no match.
    Pattern ver = Pattern.compile("-v(\\d+)(?:-|$)");
    List<Path> files;
    try (Stream<Path> s = Files.walk(src)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
    for (Path f : files) {
      Path rel = src.relativize(f);
      // A file directly under res has no parent folder and gets the empty name, which matches
      // neither the version pattern nor values.
      String dir = rel.getParent() == null ? "" : rel.getParent().toString();
      Matcher v = ver.matcher(dir);
      if (v.find() && Integer.parseInt(v.group(1)) > fwApi) continue; // qualifiers newer than the framework we link against
      Path out = dst.resolve(rel);
      Files.createDirectories(out.getParent());
      // Non-XML files such as images are copied byte for byte.
      if (!f.toString().endsWith(".xml")) { Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING); continue; }
      String t = read(f);
      t = t.replaceAll("\\s*<macro name=\"[^\"]+\">[^<]*</macro>", "");
      // Each pass replaces the references the previous one produced, so a macro naming another
      // macro resolves up to five levels deep; an unknown name stays as written and the loop runs
      // out its five passes.
      for (int i = 0; i < 5 && t.contains("@macro/"); i++)
        t = replace(Pattern.compile("@macro/([A-Za-z0-9_.]+)"), t, m -> macros.getOrDefault(m.group(1), m.group(0)));
      // Both the self-closing and the empty-bodied <id> become <item type="id" name="..."/>, the
      // form aapt v1 takes.
      t = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
      t = t.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
      // Only a value ending in % is rewritten: <dimen name="a">50%</dimen> becomes <item name="a"
      // type="dimen">50%</item>; plain dimensions keep their element.
      t = t.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>");
      // framework attrs may not be redeclared with a format
      t = t.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
      t = t.replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", "<attr name=\"$1\"");
      // drop framework attrs that the linked framework does not have (e.g. android:lStar, API 31)
      t = replace(Pattern.compile("\\s*<attr name=\"android:([A-Za-z0-9_]+)\"\\s*/>"), t,
          m -> fwAttrs.contains(m.group(1)) ? m.group(0) : "");
      // Style items that set a framework attr absent from the set are dropped the same way.
      t = replace(Pattern.compile("\\s*<item name=\"android:([A-Za-z0-9_]+)\">[^<]*</item>"), t,
          m -> fwAttrs.contains(m.group(1)) ? m.group(0) : "");
      // Outside values (layouts, drawables and the like) any android: attribute absent from the
      // framework set is removed from its element.
      if (!dir.startsWith("values")) {
        t = replace(Pattern.compile("\\s+android:([A-Za-z0-9_]+)=\"[^\"]*\""), t,
            m -> fwAttrs.contains(m.group(1)) ? m.group(0) : "");
        // Every quoted @id/ reference becomes @+id/, which declares the id wherever it is first
        // used.
        t = t.replace("\"@id/", "\"@+id/"); // aapt v1 wants an id declared before it is referenced
      } else {
        // DOTALL lets a styleable span lines and the lazy match takes each styleable on its own,
        // so duplicates are removed only within one styleable.
        t = replace(Pattern.compile("<declare-styleable.*?</declare-styleable>", Pattern.DOTALL), t, m -> dedupeAttrs(m.group(0)));
      }
      Files.writeString(out, t);
    }
  }

  /**
   * Keeps the first self-closing <attr> of each name and drops later ones, so two <attr name="a"/>
   * become one; "android:a" and "a" count as different names.
   */
  static String dedupeAttrs(String styleable) {
    Set<String> seen = new HashSet<>();
    return replace(Pattern.compile("\\s*<attr name=\"([^\"]+)\"[^>]*/>"), styleable, m -> seen.add(m.group(1)) ? m.group(0) : "");
  }

  /**
   * rewriteRes checks attr names against this set; an absent framework file, an aapt that cannot
   * start, or an empty result stops the build.
   */
  static Set<String> frameworkAttrs(String aapt, Path framework) throws Exception {
    if (!Files.exists(framework)) throw new IllegalStateException(framework + " missing: apt-get install -y aapt android-framework-res");
    Process p;
    try { p = new ProcessBuilder(aapt, "dump", "resources", framework.toString()).redirectErrorStream(true).start(); }
    catch (IOException e) { throw new IllegalStateException(aapt + " not found: apt-get install -y aapt android-framework-res", e); }
    Set<String> attrs = new HashSet<>();
    Pattern a = Pattern.compile("android:attr/([A-Za-z0-9_]+):");
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
      // Takes the part between android:attr/ and the next ':', so a line holding
      // android:attr/textColor: adds textColor.
      for (String l; (l = r.readLine()) != null; ) { Matcher m = a.matcher(l); if (m.find()) attrs.add(m.group(1)); }
    }
    // The output is read to its end before waiting; the result rests on the attrs read, not on the
    // exit code.
    p.waitFor();
    if (attrs.isEmpty()) throw new IllegalStateException("aapt could not read attrs from " + framework);
    return attrs;
  }

  // ---- test manifest = main manifest + the test manifest's elements (activities, theme, uses-sdk) ----
  static Path mergeManifests(Path main, Path test, Path out) throws Exception {
    // Namespace awareness ties android: attributes to their namespace, which the NS attribute
    // calls here and in mergeProviders depend on.
    javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    org.w3c.dom.Document m = f.newDocumentBuilder().parse(main.toFile());
    org.w3c.dom.Document t = f.newDocumentBuilder().parse(test.toFile());
    org.w3c.dom.Element root = m.getDocumentElement();
    // Test elements are handled in document order against the merged root, which is re-read each
    // time, so elements added earlier count as present.
    for (org.w3c.dom.Element e : elements(t.getDocumentElement())) {
      org.w3c.dom.Element same = elements(root).stream().filter(x -> x.getTagName().equals(e.getTagName())).findFirst().orElse(null);
      // The test application's attributes overwrite main ones of the same name, and its children
      // are appended after the main ones.
      if (e.getTagName().equals("application") && same != null) {
        org.w3c.dom.NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) same.setAttributeNodeNS((org.w3c.dom.Attr) m.importNode(attrs.item(i), true));
        for (org.w3c.dom.Element c : elements(e)) same.appendChild(m.importNode(c, true));
      } else {
        // The test's uses-sdk replaces the main one; every other element, and an application when
        // main has none, is appended, so repeated uses-permission elements are all kept.
        if (e.getTagName().equals("uses-sdk") && same != null) root.removeChild(same);
        root.appendChild(m.importNode(e, true));
      }
    }
    javax.xml.transform.Transformer tr = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
    Files.createDirectories(out.getParent()); // aapt v1 insists on the name AndroidManifest.xml
    tr.transform(new javax.xml.transform.dom.DOMSource(m), new javax.xml.transform.stream.StreamResult(out.toFile()));
    return out;
  }

  // The AARs' providers, as Android's manifest merger adds them to the app's manifest: one element per name (e.g.
  // androidx.startup's InitializationProvider) holding every library's meta-data (their initializers), each authority
  // made from the application id.
  static void mergeProviders(Path manifest, List<Path> aars, String applicationId) throws Exception {
    String ns = "http://schemas.android.com/apk/res/android";
    javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    org.w3c.dom.Document m = f.newDocumentBuilder().parse(manifest.toFile());
    // The manifest must contain an application element; get() throws otherwise.
    org.w3c.dom.Element app = elements(m.getDocumentElement()).stream().filter(e -> e.getTagName().equals("application")).findFirst().get();
    for (Path aar : aars) {
      Path aarManifest = aar.resolve("AndroidManifest.xml");
      if (!Files.exists(aarManifest)) continue;
      for (org.w3c.dom.Element a : elements(f.newDocumentBuilder().parse(aarManifest.toFile()).getDocumentElement()))
        if (a.getTagName().equals("application")) for (org.w3c.dom.Element p : elements(a)) if (p.getTagName().equals("provider")) {
          String name = p.getAttributeNS(ns, "name");
          org.w3c.dom.Element same = elements(app).stream().filter(e -> e.getTagName().equals("provider") && e.getAttributeNS(ns, "name").equals(name)).findFirst().orElse(null);
          // A new provider gets only name, authorities and exported; for application id a.b an
          // authority "${applicationId}.startup" becomes "a.b.startup".
          if (same == null) {
            same = (org.w3c.dom.Element) app.appendChild(m.createElementNS(null, "provider"));
            for (String attr : List.of("name", "authorities", "exported"))
              if (p.hasAttributeNS(ns, attr))
                same.setAttributeNS(ns, "android:" + attr, p.getAttributeNS(ns, attr).replace("${applicationId}", applicationId));
          }
          // Children are appended whether the provider was new or already present, including one
          // from the test manifest, so its meta-data accumulate from every AAR in list order.
          for (org.w3c.dom.Element c : elements(p)) same.appendChild(m.importNode(c, true));
        }
    }
    // The result overwrites the manifest file in place.
    javax.xml.transform.TransformerFactory.newInstance().newTransformer()
        .transform(new javax.xml.transform.dom.DOMSource(m), new javax.xml.transform.stream.StreamResult(manifest.toFile()));
  }

  /**
   * Direct child elements only, in document order; text, comments and deeper elements are skipped.
   */
  static List<org.w3c.dom.Element> elements(org.w3c.dom.Node parent) {
    List<org.w3c.dom.Element> l = new ArrayList<>();
    for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof org.w3c.dom.Element) l.add((org.w3c.dom.Element) n);
    return l;
  }

  // ---- R classes for AAR packages ----
  static void writeR(Path gen, String pkg, String libRtxt, Map<String, String> merged) throws IOException {
    // A TreeMap orders the nested classes by type name, so the generated file comes out the same
    // on every run.
    Map<String, StringBuilder> types = new TreeMap<>();
    for (String line : libRtxt.split("\n")) {
      String[] p = line.trim().split(" ", 4);
      if (p.length < 4) continue;
      String type = p[1], name = p[2];
      // Names come from the AAR's own R.txt, values from the merged table, so the AAR's classes
      // see the ids of the single merged resource set.
      String v = merged.get(type + " " + name);
      if (v == null && type.equals("styleable") && name.contains("_android_")) // framework attr dropped (e.g. android:lStar):
        v = merged.get(type + " " + name.replace("_android_", "_"));             // read the library's own attr of that name
      if (v == null) // dropped while rewriting (e.g. only under values-v31): keep the field so the AAR's code still links
        v = p[0].equals("int[]") ? "int[] { }" : "int 0";
      // The merged type decides between an int[] and an int field; "int 0x7f0a0001" gives "=
      // 0x7f0a0001".
      String[] tv = v.split(" ", 2);
      StringBuilder sb = types.computeIfAbsent(type, k -> new StringBuilder());
      if (tv[0].equals("int[]")) sb.append("    public static final int[] ").append(name).append(" = ").append(tv[1]).append(";\n");
      else sb.append("    public static final int ").append(name).append(" = ").append(tv[1]).append(";\n");
    }
    StringBuilder src = new StringBuilder("package " + pkg + ";\n\n/** Generated by src/build/AndroidResources.java. */\npublic final class R {\n");
    for (Map.Entry<String, StringBuilder> e : types.entrySet())
      src.append("  public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("  }\n");
    src.append("}\n");
    // The path mirrors the package: a.b goes to gen/a/b/R.java.
    Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(out.getParent());
    Files.writeString(out, src);
  }

  // ---- relocation of org.jetbrains.kotlin.com.intellij -> com.intellij in a compiler plugin jar ----
  static void unshade(Path in, Path out) throws IOException {
    // Every entry is copied in order under its name alone; only .class entries change.
    try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(in));
         ZipOutputStream zout = new ZipOutputStream(Files.newOutputStream(out))) {
      for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
        byte[] b = zin.readAllBytes();
        if (e.getName().endsWith(".class")) b = unshadeClass(b);
        zout.putNextEntry(new ZipEntry(e.getName()));
        zout.write(b);
        zout.closeEntry();
      }
    }
  }

  static String unshadeName(String s) {
    // Covers the slash form used in descriptors and internal names and the dotted form in plain
    // strings: Lorg/jetbrains/kotlin/com/intellij/psi/PsiElement; becomes
    // Lcom/intellij/psi/PsiElement;.
    return s.replace("org/jetbrains/kotlin/com/intellij/", "com/intellij/").replace("org.jetbrains.kotlin.com.intellij.", "com.intellij.");
  }

  /**
   * Only Utf8 constants change; every other pool entry is copied by its fixed size so reading
   * stays aligned.
   */
  static byte[] unshadeClass(byte[] b) throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
    ByteArrayOutputStream bos = new ByteArrayOutputStream(b.length);
    DataOutputStream out = new DataOutputStream(bos);
    // Magic number, then minor and major version, copied unchanged.
    out.writeInt(in.readInt()); out.writeShort(in.readUnsignedShort()); out.writeShort(in.readUnsignedShort());
    int count = in.readUnsignedShort();
    out.writeShort(count);
    for (int i = 1; i < count; i++) {
      int tag = in.readUnsignedByte();
      out.writeByte(tag);
      switch (tag) {
        case 1: out.writeUTF(unshadeName(in.readUTF())); break;                    // Utf8
        // A Long or Double fills two pool slots, hence the extra step of i.
        case 5: case 6: out.writeLong(in.readLong()); i++; break;                  // Long, Double
        case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18:       // 4-byte entries
          out.writeInt(in.readInt()); break;
        case 7: case 8: case 16: case 19: case 20: out.writeShort(in.readUnsignedShort()); break;
        case 15: out.writeByte(in.readUnsignedByte()); out.writeShort(in.readUnsignedShort()); break;
        default: throw new IOException("constant pool tag " + tag);
      }
    }
    // The rest of the class refers to pool entries by index, not by byte offset, so it is copied
    // as is even when a Utf8 entry got shorter.
    in.transferTo(out);
    return bos.toByteArray();
  }

  // ---- small helpers ----
  static void run(List<String> cmd) throws Exception {
    Process p;
    // Inherited IO puts aapt's messages in the build log; a start failure or a non-zero exit stops
    // the build with the command line.
    try { p = new ProcessBuilder(cmd).inheritIO().start(); }
    catch (IOException e) { throw new IllegalStateException(cmd.get(0) + " not found: apt-get install -y aapt android-framework-res", e); }
    if (p.waitFor() != 0) throw new IllegalStateException("failed (" + p.exitValue() + "): " + String.join(" ", cmd));
  }

  static String read(Path p) throws IOException { return Files.readString(p, StandardCharsets.UTF_8); }

  /**
   * Every .xml file whose own folder name begins with values, at any depth; an absent res folder
   * gives an empty list.
   */
  static List<Path> valuesFiles(Path res) throws IOException {
    if (!Files.isDirectory(res)) return List.of();
    try (Stream<Path> s = Files.walk(res)) {
      return s.filter(p -> p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml")).collect(Collectors.toList());
    }
  }

  /**
   * True when any regular file lies below, so a tree of empty folders counts as empty.
   */
  static boolean hasFiles(Path dir) throws IOException {
    try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
  }

  /**
   * The callback receives the same Matcher each time, positioned on the current match.
   */
  static void collect(Pattern p, String s, java.util.function.Consumer<Matcher> c) { Matcher m = p.matcher(s); while (m.find()) c.accept(m); }

  /**
   * The callback's text is quoted, so $ and \ in a macro value or kept match land literally
   * instead of as group references.
   */
  static String replace(Pattern p, String s, java.util.function.Function<Matcher, String> f) {
    Matcher m = p.matcher(s); StringBuilder sb = new StringBuilder();
    while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(f.apply(m)));
    m.appendTail(sb); return sb.toString();
  }

  interface Predicate<T> { boolean test(T t); }

  /**
   * Directory entries are skipped and folders come from file paths; an entry whose normalized path
   * leaves dest throws, and an existing file is replaced.
   */
  static void unzip(Path zip, Path dest, Predicate<String> keep) throws IOException {
    try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        if (e.isDirectory() || !keep.test(e.getName())) continue;
        Path out = dest.resolve(e.getName()).normalize();
        if (!out.startsWith(dest)) throw new IOException("bad entry " + e.getName());
        Files.createDirectories(out.getParent());
        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    // Reverse path order puts every child before its folder, so each folder is empty when deleted;
    // an absent path is a no-op.
    try (Stream<Path> s = Files.walk(p)) { for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q); }
  }
}
