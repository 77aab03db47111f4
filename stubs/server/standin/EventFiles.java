/*
 * Stand-in server (see EventServer): stands in for the event server's published content - an
 * event's manifest.xml, its data packages package_<n>.zip / min_package_<n>.zip, event images and
 * documents, the feed and alert databases and the projects list. The event it publishes is the
 * sample event that ships with the app: <repo>/src/main/assets/data, plus what the build made from
 * text (target/merged-assets/data: course_<n>.jet, feed.jet, alert.jet).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class EventFiles {
    private final Path[] eventDirs;
    private final Path imagesDir;

    EventFiles(Path repo) {
        eventDirs = new Path[] {repo.resolve("src/main/assets/data"), repo.resolve("target/merged-assets/data")};
        imagesDir = repo.resolve("src/main/assets/images");
    }

    /** A file of the event (a relative path), from the sources first, then from the build. */
    Path file(String rel) {
        for (Path dir : eventDirs) {
            Path p = dir.resolve(rel).normalize();
            if (p.startsWith(dir) && Files.isRegularFile(p)) return p;
        }
        return null;
    }

    /** An image or document of the event: its own path, else its bare name in the event or in assets/images. */
    Path image(String rel) {
        Path p = file(rel);
        String name = rel.substring(rel.lastIndexOf('/') + 1);
        if (p == null && !name.equals(rel)) p = file(name);
        if (p == null && !name.isEmpty() && Files.isRegularFile(imagesDir.resolve(name))) p = imagesDir.resolve(name);
        return p;
    }

    private Document xml(String rel) throws IOException {
        Path p = file(rel);
        if (p == null) throw new IOException(rel + " not found in the event");
        try (InputStream in = Files.newInputStream(p)) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw new IOException(rel + ": " + e.getMessage(), e);
        }
    }

    /** The event's defines (defines_0.xml: Define name / value). */
    Map<String, String> defines() throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        NodeList l = xml("defines_0.xml").getElementsByTagName("Define");
        for (int i = 0; i < l.getLength(); i++) {
            Element e = (Element) l.item(i);
            m.put(e.getAttribute("name"), e.getAttribute("value"));
        }
        return m;
    }

    String confid() throws IOException {
        return defines().getOrDefault("EP_PROJECT_NAME", "");
    }

    /** The version attribute of the published manifest.xml. */
    int version() throws IOException {
        return Integer.parseInt(xml("manifest.xml").getDocumentElement().getAttribute("version").trim());
    }

    byte[] manifest() throws IOException {
        return Files.readAllBytes(file("manifest.xml"));
    }

    /**
     * The data package: manifest_tmp.xml (the manifest without its bundled-only Asset lines) and
     * every file an Item of the manifest names, flat.
     */
    byte[] packageZip() throws IOException {
        String manifest = new String(manifest(), StandardCharsets.UTF_8).replaceAll("(?s)\\s*<Asset\\b[^>]*/>", "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            add(zip, "manifest_tmp.xml", manifest.getBytes(StandardCharsets.UTF_8));
            NodeList items = xml("manifest.xml").getElementsByTagName("Item");
            for (int i = 0; i < items.getLength(); i++) {
                String name = ((Element) items.item(i)).getAttribute("file");
                Path p = file(name);
                if (p == null) throw new IOException("manifest item " + name + " is missing (is the build done?)");
                add(zip, name, Files.readAllBytes(p));
            }
        }
        return out.toByteArray();
    }

    /** A zip holding one file of the event (feed.zip = feed.jet, alert.zip = alert.jet); null when absent. */
    byte[] zipOf(String name) throws IOException {
        Path p = file(name);
        if (p == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            add(zip, name, Files.readAllBytes(p));
        }
        return out.toByteArray();
    }

    private static void add(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /**
     * The projects list: one Project per event this server publishes (path = EP_ORG_NAME/confid under
     * doc/clients/): the sample event, then the others (confid, appname, start, stop, description).
     */
    String projectsXml(String base, List<String[]> others) throws IOException {
        Map<String, String> d = defines();
        List<String[]> events = new ArrayList<>();
        events.add(new String[] {d.getOrDefault("EP_PROJECT_NAME", ""), d.getOrDefault("EP_APP_NAME", ""),
                d.getOrDefault("EP_START_DATE", ""), d.getOrDefault("EP_STOP_DATE", ""), d.getOrDefault("CONFERENCE_NAME", "")});
        events.addAll(others);
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Projects>\n");
        for (String[] e : events)
            x.append("<Project confid=\"").append(esc(e[0])).append("\" appname=\"").append(esc(e[1])).append("\" start=\"")
                    .append(esc(e[2])).append("\" stop=\"").append(esc(e[3])).append("\" path=\"")
                    .append(esc(d.getOrDefault("EP_ORG_NAME", "") + "/" + e[0])).append("\" manifest=\"")
                    .append(esc(base + "events/" + e[0] + "/manifest.xml")).append("\">").append(esc(e[4])).append("</Project>\n");
        return x.append("</Projects>\n").toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A one-page PDF showing a title and a line of text. */
    static byte[] pdf(String title, String line) {
        String text = "BT /F1 20 Tf 50 760 Td (" + pdfEsc(title) + ") Tj /F1 11 Tf 0 -30 Td (" + pdfEsc(line) + ") Tj ET";
        String[] obj = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < obj.length; i++) {
            offsets.add(b.length());
            b.append(i + 1).append(" 0 obj\n").append(obj[i]).append("\nendobj\n");
        }
        int xref = b.length();
        b.append("xref\n0 ").append(obj.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) b.append(String.format("%010d 00000 n \n", o));
        b.append("trailer\n<< /Size ").append(obj.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String pdfEsc(String s) {
        return s.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    /**
     * Reads column 0 of the first row of a table in an SQLite file (the feed database's
     * feed_version), walking the file's b-trees; -1 when the table or row is not there.
     */
    static long firstValue(Path db, String table) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(db.toFile(), "r")) {
            byte[] head = new byte[100];
            f.readFully(head);
            int pageSize = ((head[16] & 0xff) << 8) | (head[17] & 0xff);
            if (pageSize == 1) pageSize = 65536;
            for (List<Object> row : rows(f, pageSize, 1, 0)) {
                if ("table".equals(row.get(0)) && table.equals(row.get(1))) {
                    List<List<Object>> data = rows(f, pageSize, ((Number) row.get(3)).intValue(), 1);
                    Object v = data.isEmpty() ? null : data.get(0).get(0);
                    return v instanceof Number ? ((Number) v).longValue() : -1;
                }
            }
        }
        return -1;
    }

    /** The records of a table b-tree, in order; stops after max rows (0 = all). */
    private static List<List<Object>> rows(RandomAccessFile f, int pageSize, int pageNo, int max) throws IOException {
        List<List<Object>> out = new ArrayList<>();
        List<Integer> pages = new ArrayList<>();
        pages.add(pageNo);
        while (!pages.isEmpty() && (max <= 0 || out.size() < max)) {
            int no = pages.remove(0);
            byte[] p = new byte[pageSize];
            f.seek((long) (no - 1) * pageSize);
            f.readFully(p);
            int h = no == 1 ? 100 : 0;
            int cells = u16(p, h + 3);
            boolean leaf = p[h] == 0x0d;
            List<Integer> children = new ArrayList<>();
            for (int c = 0; c < cells; c++) {
                int[] at = {u16(p, h + (leaf ? 8 : 12) + 2 * c)};
                if (!leaf) {
                    children.add(u32(p, at[0]));
                    continue;
                }
                varint(p, at);
                varint(p, at);
                out.add(record(p, at[0]));
            }
            if (!leaf) {
                children.add(u32(p, h + 8));
                pages.addAll(0, children);
            }
        }
        return out;
    }

    private static List<Object> record(byte[] p, int at) {
        int[] pos = {at};
        long headerSize = varint(p, pos);
        int body = at + (int) headerSize;
        List<Object> values = new ArrayList<>();
        while (pos[0] < at + headerSize) {
            long t = varint(p, pos);
            int n = t >= 12 ? (int) ((t - 12) / 2) : t == 7 ? 8 : t >= 1 && t <= 6 ? new int[] {0, 1, 2, 3, 4, 6, 8}[(int) t] : 0;
            if (body + n > p.length) break; // the rest lies on an overflow page: not needed here
            if (t >= 12) {
                values.add(t % 2 == 1 ? new String(p, body, n, StandardCharsets.UTF_8) : null);
                body += n;
            } else if (t >= 1 && t <= 6) {
                long v = p[body];
                for (int k = 1; k < n; k++) v = (v << 8) | (p[body + k] & 0xff);
                values.add(v);
                body += n;
            } else if (t == 7) {
                long v = 0;
                for (int k = 0; k < 8; k++) v = (v << 8) | (p[body + k] & 0xff);
                values.add(Double.longBitsToDouble(v));
                body += 8;
            } else {
                values.add(t == 8 ? 0L : t == 9 ? 1L : null);
            }
        }
        return values;
    }

    private static long varint(byte[] p, int[] pos) {
        long v = 0;
        for (int k = 0; k < 9; k++) {
            int b = p[pos[0]++] & 0xff;
            if (k == 8) return (v << 8) | b;
            v = (v << 7) | (b & 0x7f);
            if (b < 0x80) break;
        }
        return v;
    }

    private static int u16(byte[] p, int o) {
        return ((p[o] & 0xff) << 8) | (p[o + 1] & 0xff);
    }

    private static int u32(byte[] p, int o) {
        return (u16(p, o) << 16) | u16(p, o + 2);
    }
}
