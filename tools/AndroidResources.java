// Android build steps that Maven has no plugin for, run by exec-maven-plugin at generate-sources
// as `java tools/AndroidResources.java --key=value ...` (JDK 11+ single-file program, JDK only).
//
//  0. The AARs Maven resolved (listed by dependency:build-classpath with includeTypes=aar, one
//     list for compile+runtime scope, one for test scope) are unzipped into target/android/aars.
//  1. AAR classes: classes.jar and libs/*.jar of each are extracted into target/classes
//     (compile+runtime AARs) or target/test-classes (test AARs), which Maven puts on the compile
//     and test class paths (a project's own output folders always are).
//  2. src/main/res and the AARs' res are copied to target/android/app-res and aar-res/<aar>,
//     rewritten where aapt2-era syntax trips Debian's aapt 1 (<id name="x"/>, android: attrs
//     declared with a format, the same attr twice in one declare-styleable).
//  3. aapt package: R.java of the app package (and of --extra-packages) into --gen, R.txt and resources.ap_ (the compiled
//     resources, assets included) into --work. Resource ids come from res/values/public.xml.
//  4. Each AAR with an R.txt gets its R class (its own symbols, values from the app's R.txt),
//     as Gradle would generate: AAR classes.jar files hold no R classes.
//  5. com/android/tools/test_config.properties in test-classes tells Robolectric where the
//     manifest and resources.ap_ are.
// The manifest handed to aapt and Robolectric is a copy, target/android/AndroidManifest.xml, with
// package=, <uses-sdk> and ${applicationId} filled in when the source manifest leaves them to Gradle.
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AndroidResources {

  static final Pattern PACKAGE = Pattern.compile("<manifest\\b[^>]*?\\bpackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL);

  public static void main(String[] argv) throws Exception {
    Map<String, String> o = new HashMap<>();
    for (String a : argv) {
      int eq = a.indexOf('=');
      if (!a.startsWith("--") || eq < 0) throw new IllegalArgumentException("expected --key=value: " + a);
      o.put(a.substring(2, eq), a.substring(eq + 1));
    }
    String pkg = req(o, "package");
    Path manifest = Paths.get(req(o, "manifest"));
    Path res = Paths.get(req(o, "res"));
    Path assets = Paths.get(req(o, "assets"));
    Path framework = Paths.get(req(o, "framework"));
    Path aarsMain = Paths.get(req(o, "aars-main")); // lists written by dependency:build-classpath
    Path aarsTest = Paths.get(req(o, "aars-test"));
    Path classes = Paths.get(req(o, "classes"));
    Path testClasses = Paths.get(req(o, "test-classes"));
    Path gen = Paths.get(req(o, "gen"));
    Path work = Paths.get(req(o, "work"));
    String aapt = o.getOrDefault("aapt", "aapt");

    Path exploded = work.resolve("aars");
    Set<String> names = new HashSet<>();
    List<Path> mainAars = explode(aarsMain, exploded, names);
    List<Path> testAars = explode(aarsTest, exploded, names);

    // 1. AAR classes
    Path stamps = work.resolve("stamps");
    for (Path aar : mainAars) extractClasses(aar, classes, stamps);
    for (Path aar : testAars) extractClasses(aar, testClasses, stamps);

    // 2. the app's and the AARs' resources, copied and rewritten for aapt 1 (aapt errors name
    //    these copies: target/android/app-res is src/main/res)
    Path appRes = work.resolve("app-res");
    Path aarRes = work.resolve("aar-res");
    deleteTree(appRes);
    deleteTree(aarRes);
    List<Path> resDirs = new ArrayList<>();
    if (Files.isDirectory(res)) {
      copyResForAapt1(res, appRes);
      checkPublicIds(appRes, o.getOrDefault("public-conflicts", "fail"));
      resDirs.add(appRes);
    }
    int aarResCount = 0;
    for (Path aar : concat(mainAars, testAars)) {
      Path r = aar.resolve("res");
      if (!Files.isDirectory(r) || isEmptyTree(r)) continue;
      Path dst = aarRes.resolve(aar.getFileName().toString());
      copyResForAapt1(r, dst);
      resDirs.add(dst);
      aarResCount++;
    }

    // The manifest aapt and Robolectric read: the app's, with package= added if it has none
    // (Gradle projects may keep the package in build.gradle's namespace).
    Files.createDirectories(work);
    // (comments dropped, so that text in them cannot pass for an element or attribute)
    String manifestText = Files.readString(manifest).replaceAll("(?s)<!--.*?-->", "");
    if (!PACKAGE.matcher(manifestText).find()) {
      manifestText = manifestText.replaceFirst("<manifest\\b", "<manifest package=\"" + pkg + "\"");
    }
    // Gradle's manifest placeholders: ${applicationId}, and any --ph.NAME=VALUE given
    manifestText = manifestText.replace("${applicationId}", pkg).replace("${packageName}", pkg);
    for (Map.Entry<String, String> e : o.entrySet()) {
      if (e.getKey().startsWith("ph.")) manifestText = manifestText.replace("${" + e.getKey().substring(3) + "}", e.getValue());
    }
    // and <uses-sdk> if it has none (Gradle projects keep minSdk/targetSdk in build.gradle)
    if (!Pattern.compile("<uses-sdk\\b").matcher(manifestText).find() && o.containsKey("min-sdk")) {
      Matcher mm = Pattern.compile("<manifest\\b[^>]*>").matcher(manifestText);
      if (mm.find()) {
        manifestText = manifestText.substring(0, mm.end())
            + "\n    <uses-sdk android:minSdkVersion=\"" + o.get("min-sdk") + "\" android:targetSdkVersion=\""
            + o.getOrDefault("target-sdk", o.get("min-sdk")) + "\" />"
            + manifestText.substring(mm.end());
      }
    }
    Path appManifest = work.resolve("AndroidManifest.xml");
    Files.writeString(appManifest, manifestText);

    // 3. aapt
    deleteTree(gen);
    Files.createDirectories(gen);
    Path apk = work.resolve("resources.ap_");
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "--auto-add-overlay", "--no-crunch",
        "-M", appManifest.toString(), "-I", framework.toString(),
        "-m", "-J", gen.toString(), "--output-text-symbols", work.toString(),
        "-F", apk.toString()));
    if (o.containsKey("extra-packages")) { cmd.add("--extra-packages"); cmd.add(o.get("extra-packages")); }
    for (Path d : resDirs) { cmd.add("-S"); cmd.add(d.toString()); } // first one wins: app's
    if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
    run(cmd);

    // 4. R classes of the AARs
    Path appRTxt = work.resolve("R.txt");
    Map<String, String> appSymbols = readSymbols(appRTxt);
    Map<String, List<String[]>> perPackage = new TreeMap<>();
    for (Path aar : concat(mainAars, testAars)) {
      Path rtxt = aar.resolve("R.txt");
      if (!Files.isRegularFile(rtxt) || Files.size(rtxt) == 0) continue;
      Matcher m = PACKAGE.matcher(Files.readString(aar.resolve("AndroidManifest.xml")));
      if (!m.find()) throw new IllegalStateException("no package in " + aar);
      String libPkg = m.group(1);
      if (libPkg.equals(pkg)) continue;
      List<String[]> syms = perPackage.computeIfAbsent(libPkg, k -> new ArrayList<>());
      for (String line : Files.readAllLines(rtxt)) {
        String[] p = line.trim().split("\\s+", 4);
        if (p.length >= 3) syms.add(new String[] {p[0], p[1], p[2]});
      }
    }
    for (Map.Entry<String, List<String[]>> e : perPackage.entrySet()) {
      writeRClass(gen, e.getKey(), e.getValue(), appSymbols);
    }

    // 5. Robolectric's build-system properties
    Path props = testClasses.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(props.getParent());
    Files.writeString(props,
        "# written by tools/AndroidResources.java\n"
        + "android_merged_manifest=" + esc(appManifest) + "\n"
        + "android_resource_apk=" + esc(apk) + "\n"
        + "android_custom_package=" + pkg + "\n");
    System.out.println("[android] " + mainAars.size() + " main + " + testAars.size() + " test AARs, "
        + aarResCount + " with resources, " + perPackage.size() + " library R classes, "
        + apk + " (" + Files.size(apk) + " bytes)");
  }

  static String req(Map<String, String> o, String k) {
    String v = o.get(k);
    if (v == null) throw new IllegalArgumentException("missing --" + k + "=");
    return v;
  }

  static String esc(Path p) { return p.toAbsolutePath().toString().replace("\\", "\\\\"); }

  static <T> List<T> concat(List<T> a, List<T> b) {
    List<T> r = new ArrayList<>(a);
    r.addAll(b);
    return r;
  }

  /** Unzips each AAR named in the list file into exploded/NAME (unless already done). */
  static List<Path> explode(Path listFile, Path exploded, Set<String> names) throws IOException {
    List<Path> r = new ArrayList<>();
    if (!Files.isRegularFile(listFile)) return r;
    String list = Files.readString(listFile).trim();
    if (list.isEmpty()) return r;
    List<Path> aars = new ArrayList<>();
    for (String p : list.split(java.io.File.pathSeparator)) aars.add(Paths.get(p.trim()));
    aars.sort(null);
    for (Path aar : aars) {
      String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
      // repository layout .../group/path/artifactId/version/artifactId-version.aar: add the group's last part
      Path g = aar.getParent() == null ? null : aar.getParent().getParent();
      g = g == null ? null : g.getParent();
      if (g != null && g.getFileName() != null) name = g.getFileName() + "." + name;
      String unique = name;
      for (int i = 2; !names.add(unique); i++) unique = name + "-" + i;
      Path dir = exploded.resolve(unique);
      Path done = dir.resolve(".exploded");
      if (!Files.isRegularFile(done)
          || Files.getLastModifiedTime(done).compareTo(Files.getLastModifiedTime(aar)) < 0) {
        deleteTree(dir);
        unzip(aar, dir);
        Files.writeString(done, aar.toString());
      }
      r.add(dir);
    }
    return r;
  }

  static void unzip(Path zip, Path outDir) throws IOException {
    Files.createDirectories(outDir);
    try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(zip))) {
      for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
        Path dst = outDir.resolve(e.getName()).normalize();
        if (!dst.startsWith(outDir)) throw new IOException("bad entry " + e.getName() + " in " + zip);
        if (e.isDirectory()) { Files.createDirectories(dst); continue; }
        Files.createDirectories(dst.getParent());
        Files.copy(zin, dst, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  // ---- 1. classes -------------------------------------------------------------------------

  static void extractClasses(Path aar, Path outDir, Path stamps) throws IOException {
    List<Path> jars = new ArrayList<>();
    if (Files.isRegularFile(aar.resolve("classes.jar"))) jars.add(aar.resolve("classes.jar"));
    Path libs = aar.resolve("libs");
    if (Files.isDirectory(libs)) {
      try (Stream<Path> s = Files.list(libs)) {
        s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
      }
    }
    Path stamp = stamps.resolve(aar.getFileName() + "@" + outDir.getFileName());
    long newest = 0;
    for (Path j : jars) newest = Math.max(newest, Files.getLastModifiedTime(j).toMillis());
    if (Files.isRegularFile(stamp) && Files.getLastModifiedTime(stamp).toMillis() >= newest
        && Files.isDirectory(outDir)) return;
    Files.createDirectories(outDir);
    for (Path j : jars) {
      try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(j))) {
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
          String n = e.getName();
          if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
          Path dst = outDir.resolve(n).normalize();
          if (!dst.startsWith(outDir)) throw new IOException("bad entry " + n + " in " + j);
          Files.createDirectories(dst.getParent());
          if (n.startsWith("META-INF/services/") && Files.exists(dst)) {
            // keep every provider when two jars register the same service
            byte[] add = zin.readAllBytes();
            String have = Files.readString(dst);
            if (!have.contains(new String(add, StandardCharsets.UTF_8).trim())) {
              Files.write(dst, ("\n" + new String(add, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
            }
          } else {
            Files.copy(zin, dst, StandardCopyOption.REPLACE_EXISTING);
          }
        }
      }
    }
    Files.createDirectories(stamps);
    Files.writeString(stamp, "");
  }

  // ---- 2. resources for aapt 1 ----------------------------------------------------------------

  static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(?:/>|>\\s*</id>)");
  static final Pattern ATTR_TAG = Pattern.compile("<attr\\b[^>]*>");
  static final Pattern FORMAT = Pattern.compile("\\s+format=\"[^\"]*\"");
  static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]+)\"");
  static final Pattern STYLEABLE = Pattern.compile("<declare-styleable\\b.*?</declare-styleable>", Pattern.DOTALL);
  static final Pattern ATTR_REF = Pattern.compile("[ \\t]*<attr\\b[^>]*?/>[ \\t]*\\r?\\n?|<attr\\b[^>]*[^/]>");

  static void copyResForAapt1(Path src, Path dst) throws IOException {
    try (Stream<Path> s = Files.walk(src)) {
      for (Path p : (Iterable<Path>) s::iterator) {
        Path q = dst.resolve(src.relativize(p).toString());
        if (Files.isDirectory(p)) { Files.createDirectories(q); continue; }
        String dir = p.getParent().getFileName().toString();
        if ((dir.equals("values") || dir.startsWith("values-")) && p.toString().endsWith(".xml")) {
          Files.writeString(q, fixValues(Files.readString(p)));
        } else {
          Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  static String fixValues(String s) {
    // <id name="x"/> is aapt2's; aapt 1 knows <item type="id" name="x"/>
    s = ID_TAG.matcher(s).replaceAll("<item type=\"id\" name=\"$1\"/>");
    // <attr format="dimension" name="android:translationX"/> re-declares a framework attr in aapt 1
    s = replaceAll(ATTR_TAG, s, t -> t.contains("name=\"android:") ? FORMAT.matcher(t).replaceAll("") : t);
    // the same attr twice in one <declare-styleable>: aapt 2 merges, aapt 1 fails
    s = replaceAll(STYLEABLE, s, block -> {
      Set<String> seen = new HashSet<>();
      return replaceAll(ATTR_REF, block, t -> {
        Matcher m = NAME.matcher(t);
        if (!m.find()) return t;
        boolean selfClosing = t.trim().endsWith("/>");
        if (!seen.add(m.group(1)) && selfClosing) return "";
        return t;
      });
    });
    return s;
  }

  static final Pattern PUBLIC = Pattern.compile("[ \\t]*<public\\b[^>]*/>[ \\t]*\\r?\\n?");
  static final Pattern PUBLIC_TYPE = Pattern.compile("\\btype=\"([^\"]+)\"");
  static final Pattern PUBLIC_ID = Pattern.compile("\\bid=\"0x([0-9a-fA-F]{8})\"");

  /**
   * aapt 1 numbers types itself and insists that attr is type 0x01 ("First type is not attr!",
   * an abort): a public id of an attr outside 0x7f01xxxx, or of another type inside it, cannot
   * be had. aapt2 (Gradle) puts anim or animator at 0x01 and attr at 0x03/0x04, so a public.xml
   * written from a Gradle-built APK has such ids. mode fail: stop with a clear message;
   * mode drop: leave those entries out of the copy given to aapt (those resources get other ids).
   */
  static void checkPublicIds(Path appRes, String mode) throws IOException {
    List<Path> files = new ArrayList<>();
    try (Stream<Path> st = Files.walk(appRes)) {
      st.filter(p -> p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml"))
          .forEach(files::add);
    }
    for (Path f : files) {
      String text = Files.readString(f);
      if (!text.contains("<public")) continue;
      List<String> bad = new ArrayList<>();
      String fixed = replaceAll(PUBLIC, text, t -> {
        Matcher ty = PUBLIC_TYPE.matcher(t), id = PUBLIC_ID.matcher(t);
        if (!ty.find() || !id.find()) return t;
        boolean typeOne = id.group(1).substring(2, 4).equals("01");
        boolean isAttr = ty.group(1).equals("attr");
        if (isAttr != typeOne) { bad.add(t.trim()); return ""; }
        return t;
      });
      if (bad.isEmpty()) continue;
      if (!mode.equals("drop")) {
        throw new IllegalStateException(bad.size() + " <public> ids in " + f.getFileName()
            + " that aapt 1 cannot give (it needs attr = type 0x01 and nothing else there), e.g. " + bad.get(0)
            + "\n(-Dandroid.publicConflicts=drop leaves them out: those resources then get other ids)");
      }
      System.out.println("[android] WARNING: left out " + bad.size() + " <public> ids aapt 1 cannot give (attr must be type 0x01), e.g. " + bad.get(0));
      Files.writeString(f, fixed);
    }
  }

  interface Fn { String apply(String s); }

  static String replaceAll(Pattern p, String s, Fn f) {
    Matcher m = p.matcher(s);
    StringBuilder sb = new StringBuilder();
    while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(f.apply(m.group())));
    m.appendTail(sb);
    return sb.toString();
  }

  // ---- 3. aapt ----------------------------------------------------------------------------------

  static void run(List<String> cmd) throws IOException, InterruptedException {
    Process p;
    try {
      p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    } catch (IOException e) {
      throw new IllegalStateException("cannot run " + cmd.get(0) + " (Debian: apt-get install -y aapt)", e);
    }
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = p.waitFor();
    StringBuilder shown = new StringBuilder();
    for (String line : out.split("\n")) {
      // aapt 1 logs warnings about the framework table it reads; they mean nothing here
      if (line.startsWith("ResourceType W") || line.isBlank()) continue;
      shown.append(line).append('\n');
    }
    if (rc != 0) {
      throw new IllegalStateException("aapt failed (" + rc + "):\n" + shown + "\ncommand: " + String.join(" ", cmd));
    }
    if (shown.length() > 0) System.out.print(shown);
  }

  // ---- 4. R classes -----------------------------------------------------------------------------

  /** "type name" -> value text ("0x7f010001" or "{ 0x..., 0x... }" or "3"). */
  static Map<String, String> readSymbols(Path rtxt) throws IOException {
    Map<String, String> m = new HashMap<>();
    for (String line : Files.readAllLines(rtxt)) {
      String[] p = line.trim().split("\\s+", 4);
      if (p.length == 4) m.put(p[1] + " " + p[2], p[3]);
    }
    return m;
  }

  static void writeRClass(Path gen, String pkg, List<String[]> syms, Map<String, String> app) throws IOException {
    Map<String, Map<String, String>> byType = new TreeMap<>();
    Set<String> missing = new HashSet<>();
    for (String[] s : syms) {
      String kind = s[0], type = s[1], name = s[2];
      String v = app.get(type + " " + name);
      if (v == null) { missing.add(type + "/" + name); continue; }
      String decl = kind.equals("int[]")
          ? "public static final int[] " + name + " = " + v.trim() + ";"
          : "public static final int " + name + " = " + v + ";";
      byType.computeIfAbsent(type, k -> new LinkedHashMap<>()).put(name, decl);
    }
    if (!missing.isEmpty()) {
      System.out.println("[android] " + pkg + ".R: skipped " + missing.size() + " symbols of its R.txt that no resource defines (e.g. " + missing.iterator().next() + ")");
    }
    StringBuilder sb = new StringBuilder();
    sb.append("/* generated by tools/AndroidResources.java from the AAR's R.txt and the app's R.txt */\n");
    sb.append("package ").append(pkg).append(";\n\npublic final class R {\n  private R() {}\n");
    for (Map.Entry<String, Map<String, String>> t : byType.entrySet()) {
      sb.append("  public static final class ").append(t.getKey()).append(" {\n    private ").append(t.getKey()).append("() {}\n");
      for (String d : t.getValue().values()) sb.append("    ").append(d).append('\n');
      sb.append("  }\n");
    }
    sb.append("}\n");
    Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(f.getParent());
    Files.writeString(f, sb.toString());
  }

  // ---- helpers ------------------------------------------------------------------------------------

  static boolean isEmptyTree(Path d) throws IOException {
    try (Stream<Path> s = Files.walk(d)) {
      return s.noneMatch(Files::isRegularFile);
    }
  }

  static void deleteTree(Path d) throws IOException {
    if (!Files.exists(d)) return;
    try (Stream<Path> s = Files.walk(d)) {
      s.sorted((a, b) -> b.getNameCount() - a.getNameCount()).forEach(p -> {
        try { Files.delete(p); } catch (IOException e) { throw new RuntimeException(e); }
      });
    }
  }
}
