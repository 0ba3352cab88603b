// Build helper run by build/android.sh (java build/Android.java ...):
//   manifest <app manifest> <out> <aar dir>...  merges the libraries' manifests into the app's
//   r <aapt R.txt> <out dir> <aar dir>...        writes each library's R class with aapt's ids
import java.io.File;
import java.nio.file.*;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class Android {
  /**
   * A is the android namespace that every getAttributeNS lookup uses; attributes in TOOLS are
   * stripped by fix.
   */
  static final String A = "http://schemas.android.com/apk/res/android", TOOLS = "http://schemas.android.com/tools";

  public static void main(String[] args) throws Exception {
    // The first three arguments are the command and its two paths, and every later one is an
    // unpacked library directory. With fewer than three arguments, subList throws
    // IndexOutOfBoundsException.
    List<String> aars = Arrays.asList(args).subList(3, args.length);
    // Any command word other than manifest runs the R class generation.
    if (args[0].equals("manifest")) manifest(args[1], args[2], aars); else rClasses(args[1], args[2], aars);
  }

  static Document parse(File f) throws Exception {
    DocumentBuilderFactory f1 = DocumentBuilderFactory.newInstance();
    // Without namespace awareness, getNamespaceURI and getAttributeNS would not match the android:
    // and tools: attributes.
    f1.setNamespaceAware(true);
    return f1.newDocumentBuilder().parse(f);
  }

  static List<Element> children(Element e) {
    List<Element> list = new ArrayList<>();
    // Only element nodes are kept, so whitespace text and comments between tags are skipped.
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) list.add((Element) n);
    return list;
  }

  static Element named(Element parent, String tag, String name) {
    for (Element c : children(parent)) if (c.getTagName().equals(tag) && name.equals(c.getAttributeNS(A, "name"))) return c;
    return null;
  }

  /** Drops tools: attributes, fills ${applicationId}, gives ".Name" the library's package. */
  static void fix(Element e, String appPkg, String libPkg) {
    NamedNodeMap attrs = e.getAttributes();
    // The loop runs backwards because removing an attribute shifts the later indices. A forward
    // loop would skip the attribute that follows each removed one.
    for (int i = attrs.getLength() - 1; i >= 0; i--) {
      Attr a = (Attr) attrs.item(i);
      if (TOOLS.equals(a.getNamespaceURI())) e.removeAttributeNode(a);
      else a.setValue(a.getValue().replace("${applicationId}", appPkg));
    }
    String name = e.getAttributeNS(A, "name");
    // For example, android:name ".Receiver" in a library whose package is a.b becomes
    // "a.b.Receiver". meta-data names are left as written.
    if (name.startsWith(".") && !e.getTagName().equals("meta-data")) e.setAttributeNS(A, "android:name", libPkg + name);
    for (Element c : children(e)) fix(c, appPkg, libPkg);
  }

  static void manifest(String app, String out, List<String> aars) throws Exception {
    Document doc = parse(new File(app));
    // The app manifest must have an application child; otherwise get() throws
    // NoSuchElementException.
    Element root = doc.getDocumentElement(), application = children(root).stream()
        .filter(c -> c.getTagName().equals("application")).findFirst().get();
    String appPkg = root.getAttribute("package");
    for (String aar : aars) {
      File f = new File(aar, "AndroidManifest.xml");
      if (!f.exists()) continue;
      Element lib = parse(f).getDocumentElement();
      String libPkg = lib.getAttribute("package");
      for (Element c : children(lib)) {
        // named looks at the root's current children, which include permissions merged from
        // earlier libraries, so each permission name is added once. Inserting before application
        // keeps the permissions ahead of it.
        if (c.getTagName().equals("uses-permission") && named(root, "uses-permission", c.getAttributeNS(A, "name")) == null) {
          // importNode makes a deep copy owned by the app document; a node of the library document
          // cannot be inserted into it directly.
          Element p = (Element) doc.importNode(c, true);
          fix(p, appPkg, libPkg);
          root.insertBefore(p, application);
        }
        // Top-level elements other than uses-permission and application are not merged.
        if (!c.getTagName().equals("application")) continue;
        for (Element comp : children(c)) {
          Element copy = (Element) doc.importNode(comp, true);
          fix(copy, appPkg, libPkg);
          // The match uses the name after fix, so a relative ".Name" is compared in its full
          // package form.
          Element old = named(application, copy.getTagName(), copy.getAttributeNS(A, "name"));
          if (old == null) application.appendChild(copy);
          else for (Element child : children(copy)) // same component in several libraries: join their meta-data
            if (named(old, child.getTagName(), child.getAttributeNS(A, "name")) == null) old.appendChild(child);
        }
      }
    }
    // The default transformer writes the merged DOM to the output file unchanged.
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(new File(out)));
  }

  static void rClasses(String rTxt, String outDir, List<String> aars) throws Exception {
    Map<String, String> ids = new HashMap<>();
    for (String line : Files.readAllLines(Path.of(rTxt))) {
      // Each line splits into Java type, resource type, name and value, e.g. "int id button
      // 0x7f080001" gives the key "id button". These lines are not length-checked, so a line with
      // fewer than four parts throws.
      String[] p = line.split(" ", 4);
      ids.put(p[1] + " " + p[2], p[3]);
    }
    // Sorted maps make packages, nested type classes and fields come out in name order. A symbol
    // listed twice for one package keeps its last line.
    Map<String, Map<String, TreeMap<String, String>>> packages = new TreeMap<>(); // package -> type -> name -> line
    for (String aar : aars) {
      Path symbols = Path.of(aar, "R.txt");
      // A library with an R.txt must also have an AndroidManifest.xml, or parse throws.
      if (!Files.exists(symbols)) continue;
      String pkg = parse(new File(aar, "AndroidManifest.xml")).getDocumentElement().getAttribute("package");
      for (String line : Files.readAllLines(symbols)) {
        String[] p = line.split(" ", 4);
        if (p.length < 4) continue;
        // The app's id wins; a symbol missing from the app's R.txt keeps the library's own value.
        String value = ids.getOrDefault(p[1] + " " + p[2], p[3]);
        // Libraries that share a package end up in one R class.
        packages.computeIfAbsent(pkg, k -> new TreeMap<>()).computeIfAbsent(p[1], k -> new TreeMap<>())
            .put(p[2], "    public static final " + p[0] + " " + p[2] + " = " + value + ";\n");
      }
    }
    for (var pkg : packages.entrySet()) {
      if (pkg.getKey().equals("com.raldanor")) continue;
      StringBuilder s = new StringBuilder("package " + pkg.getKey() + ";\n\npublic final class R {\n");
      for (var type : pkg.getValue().entrySet()) {
        s.append("  public static final class ").append(type.getKey()).append(" {\n");
        type.getValue().values().forEach(s::append);
        s.append("  }\n");
      }
      // The dots of the package become directories, e.g. package a.b is written to
      // outDir/a/b/R.java.
      Path file = Path.of(outDir, pkg.getKey().replace('.', '/'), "R.java");
      Files.createDirectories(file.getParent());
      Files.writeString(file, s.append("}\n"));
    }
  }
}
