package nxm.sys.lib;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import nxm.sys.inc.MapKBT;

/**
 * Conversions between XML text and Tables.
 * <p>
 * XML to Table: the root element is dropped and its children become the entries of the Table.
 * An element's attributes become String entries of its Table, in document order, then its
 * child elements follow. A name that occurs more than once among siblings gets the key
 * {@code NAME_i}, with i counting from a start index; other names are kept as they are, dots
 * included (they never nest). An element with neither children nor attributes gives its text:
 * as a String when compressed, else as a Table holding the text under the content name
 * (default {@code CDATA}). Values always stay Strings. Comments and whitespace-only text are
 * ignored.
 */
public class XmlFile {

  /** The content name used when none is given. */
  private static final String CDATA = "CDATA";

  /** Options of the XML-to-Table conversion. */
  public enum Xml2TblConversionOptions {
    /** Adds the root element's name as the entry {@code ROOTNAME}. */
    IncludeRootName
  }

  private XmlFile() {
  }

  /**
   * Writes a Table as XML. Each entry becomes an element named after its key less any
   * trailing {@code _digits}; a String value or the entry named cName inside a Table gives the
   * element's text, and a Table gives child elements.
   *
   * @param table the Table
   * @param rootName the name of the root element
   * @param rowName must be null: naming the root's children otherwise is not supported
   * @param cName the name of the entries that hold element text (null for {@code CDATA})
   * @param declaration must be false: an XML declaration is not supported
   * @param indent must be false: the XML is written on one line
   * @return the XML text
   * @throws MidasException for a rowName, a declaration or indent
   */
  public static String fastTableToXml(Table table, String rootName, String rowName, String cName,
      boolean declaration, boolean indent) {
    if (rowName != null || declaration || indent) {
      throw new MidasException("Only plain one-line XML is supported");
    }
    StringBuilder sb = new StringBuilder();
    write(sb, rootName, table, (cName != null) ? cName : CDATA);
    return sb.toString();
  }

  private static void write(StringBuilder sb, String name, Object value, String cName) {
    sb.append('<').append(name).append('>');
    if (value instanceof Table) {
      for (Map.Entry<String, Object> e : ((Table) value).entrySet()) {
        if (e.getKey().equalsIgnoreCase(cName)) {
          escape(sb, String.valueOf(e.getValue()));
        } else {
          write(sb, e.getKey().replaceFirst("_\\d+$", ""), e.getValue(), cName);
        }
      }
    } else {
      escape(sb, String.valueOf(value));
    }
    sb.append("</").append(name).append('>');
  }

  private static void escape(StringBuilder sb, String text) {
    for (char c : text.toCharArray()) {
      if (c == '&') sb.append("&amp;");
      else if (c == '<') sb.append("&lt;");
      else if (c == '>') sb.append("&gt;");
      else sb.append(c);
    }
  }

  /**
   * Converts XML text to a Table.
   *
   * @param xml the XML text
   * @param startTag must be null: the conversion starts at the document's root
   * @param cName the name that holds element text when not compressed (null for {@code CDATA})
   * @param startIdx the first index of repeated names
   * @param compress whether text-only elements give plain Strings
   * @throws MidasException for a startTag
   */
  public static Table fastXmlToTable(String xml, String startTag, String cName, int startIdx,
      boolean compress) {
    return toTable(xml, startTag, cName, startIdx, compress, false);
  }

  /**
   * Converts XML text to a Table, not compressed, with options; see
   * {@link #fastXmlToTable(String, String, String, int, boolean)}.
   */
  public static Table fastXmlToTable(String xml, String startTag, String cName, int startIdx,
      MaskValue<Xml2TblConversionOptions> options) {
    boolean root = options != null && options.isSet(Xml2TblConversionOptions.IncludeRootName);
    return toTable(xml, startTag, cName, startIdx, false, root);
  }

  /** Converts an XML file, compressed, with repeated names counted from 1. */
  public static Table fastXmlFileToTable(Midas ctx, String url) {
    return fastXmlFileToTable(new TextFile(ctx, url));
  }

  /** Converts an XML file, compressed, with repeated names counted from 1. */
  public static Table fastXmlFileToTable(TextFile file) {
    return fastXmlFileToTable(file, null, null, 1, true);
  }

  /** Converts an XML file; see {@link #fastXmlToTable(String, String, String, int, boolean)}. */
  public static Table fastXmlFileToTable(TextFile file, String startTag, String cName,
      int startIdx, boolean compress) {
    return fastXmlToTable(read(file), startTag, cName, startIdx, compress);
  }

  /** Converts an XML file, not compressed, with repeated names counted from 1. */
  public static Table fastXmlFileToTable(Midas ctx, String url,
      MaskValue<Xml2TblConversionOptions> options) {
    return fastXmlFileToTable(new TextFile(ctx, url), options);
  }

  /** Converts an XML file, not compressed, with repeated names counted from 1. */
  public static Table fastXmlFileToTable(TextFile file,
      MaskValue<Xml2TblConversionOptions> options) {
    return fastXmlFileToTable(file, null, null, 1, options);
  }

  /** Converts an XML file; see {@link #fastXmlToTable(String, String, String, int, MaskValue)}. */
  public static Table fastXmlFileToTable(TextFile file, String startTag, String cName,
      int startIdx, MaskValue<Xml2TblConversionOptions> options) {
    return fastXmlToTable(read(file), startTag, cName, startIdx, options);
  }

  /**
   * Converts XML text to nested maps. The result holds one entry, the root element. An element
   * with neither children nor attributes gives its text; any other gives a MapKBT of its
   * attributes, its text (as {@code CDATA}, when not blank) and its children, where a name that
   * occurs more than once among siblings gives a List of the values in document order.
   */
  public static MapKBT fromXML(String xml) {
    Node root = parse(xml);
    MapKBT map = new MapKBT.AbstractMapKBT();
    map.put(root.name, toMap(root));
    return map;
  }

  @SuppressWarnings("unchecked")
  private static Object toMap(Node n) {
    if (n.children.isEmpty() && n.attrs.isEmpty()) return n.text();
    MapKBT map = new MapKBT.AbstractMapKBT();
    map.putAll(n.attrs);
    if (!n.text().isEmpty()) map.put(CDATA, n.text());
    Map<String, Integer> counts = n.counts(false);
    for (Node c : n.children) {
      if (counts.get(c.name) > 1) {
        ((List<Object>) map.computeIfAbsent(c.name, k -> new ArrayList<>())).add(toMap(c));
      } else {
        map.put(c.name, toMap(c));
      }
    }
    return map;
  }

  private static Table toTable(String xml, String startTag, String cName, int startIdx,
      boolean compress, boolean rootName) {
    if (startTag != null) throw new MidasException("Only a start at the root is supported");
    Node root = parse(xml);
    Table t = new Table();
    if (rootName) t.putx("ROOTNAME", root.name);
    fill(t, root, (cName != null) ? cName : CDATA, startIdx, compress);
    return t;
  }

  private static Table fill(Table t, Node n, String cName, int startIdx, boolean compress) {
    for (Map.Entry<String, String> a : n.attrs.entrySet()) t.putx(a.getKey(), a.getValue());
    if (!n.text().isEmpty()) t.putx(cName, n.text());
    boolean upper = !t.getFlags().contains("|CaseSensitive|");
    Map<String, Integer> counts = n.counts(upper);
    Map<String, Integer> next = new HashMap<>();
    for (Node c : n.children) {
      String key = upper ? c.name.toUpperCase() : c.name;
      if (counts.get(key) > 1) {
        int i = next.merge(key, 1, Integer::sum) - 1 + startIdx;
        key = key + "_" + i;
      }
      boolean leaf = c.children.isEmpty() && c.attrs.isEmpty();
      t.putx(key, (compress && leaf) ? c.text() : fill(new Table(), c, cName, startIdx, compress));
    }
    return t;
  }

  private static String read(TextFile file) {
    file.open();
    try {
      return file.readAll();
    } finally {
      file.close();
    }
  }

  /** Reads the element tree that starts at the root. */
  private static Node parse(String xml) {
    XMLInputFactory f = XMLInputFactory.newFactory();
    f.setProperty(XMLInputFactory.IS_COALESCING, true);
    f.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, false);
    f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    Deque<Node> open = new ArrayDeque<>();
    try {
      XMLStreamReader r = f.createXMLStreamReader(new StringReader(xml));
      while (r.hasNext()) {
        int ev = r.next();
        if (ev == XMLStreamConstants.START_ELEMENT) {
          Node n = new Node(r.getLocalName());
          for (int i = 0; i < r.getAttributeCount(); i++) {
            n.attrs.put(r.getAttributeLocalName(i), r.getAttributeValue(i));
          }
          if (!open.isEmpty()) open.peek().children.add(n);
          open.push(n);
        } else if (ev == XMLStreamConstants.END_ELEMENT && !open.isEmpty()) {
          Node n = open.pop();
          if (open.isEmpty()) return n;
        } else if (ev == XMLStreamConstants.CHARACTERS && !open.isEmpty()) {
          open.peek().text.append(r.getText());
        }
      }
    } catch (XMLStreamException e) {
      throw new MidasException("Bad XML: " + e.getMessage(), e);
    }
    throw new MidasException("No root element in XML");
  }

  /** An element: its name, attributes in document order, children and text. */
  private static final class Node {
    final String name;
    final Map<String, String> attrs = new LinkedHashMap<>();
    final List<Node> children = new ArrayList<>();
    final StringBuilder text = new StringBuilder();

    Node(String name) {
      this.name = name;
    }

    /** The text; "" when blank, and trimmed when there are child elements. */
    String text() {
      String s = text.toString();
      if (s.isBlank()) return "";
      return children.isEmpty() ? s : s.trim();
    }

    /** How often each name occurs among the children, names upper-cased if asked. */
    Map<String, Integer> counts(boolean upper) {
      Map<String, Integer> m = new HashMap<>();
      for (Node c : children) m.merge(upper ? c.name.toUpperCase() : c.name, 1, Integer::sum);
      return m;
    }
  }
}
