// Stands in for one protocol set on the vendor's servers (used by VendorServer): a folder of
// stubs/host/data/sets with set.properties and text files. At server start each text file becomes
// a PDF (iText 5); the set gives its index entry and its table of contents as plist values.
// Text files: "# " starts a heading, "---" a new page, "=> UID PAGE text" a link to page PAGE
// (1-based) of entry UID's PDF; other lines are paragraphs.
package standin;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

final class VendorSet {
    private static final Set<String> INTEGERS = Set.of("ID", "pk", "acknowledgmentSetID", "pubLevel", "minAppVersion", "minSdkVersion");
    private static final Set<String> NOT_INDEXED = Set.of("meta", "date", "effectiveDate", "group", "minAppVersion", "minSdkVersion");
    private static final int GROUP_COLOR = 0xFF1F3A5F, ENTRY_COLOR = 0xFF000000;
    private static final Font HEADING = new Font(Font.FontFamily.HELVETICA, 16, Font.BOLD);
    private static final Font BODY = new Font(Font.FontFamily.HELVETICA, 12);
    private static final Font LINK = new Font(Font.FontFamily.HELVETICA, 12, Font.UNDERLINE, BaseColor.BLUE);

    final Properties props = new Properties();
    final int id, pk, ackId;
    /** PDF file name -> contents, and per page (0-based) the links of each PDF. */
    final Map<String, byte[]> files = new TreeMap<>();
    private final Map<String, List<List<Map<String, Object>>>> links = new TreeMap<>();
    private final Map<Integer, String> pdfOf = new TreeMap<>();

    VendorSet(File dir) throws IOException, DocumentException {
        try (Reader in = Files.newBufferedReader(new File(dir, "set.properties").toPath())) {
            props.load(in);
        }
        id = number("ID");
        pk = number("pk");
        ackId = number("acknowledgmentSetID");
        for (String key : props.stringPropertyNames())
            if (key.startsWith("entry."))
                pdfOf.put(uid(key), field(key, 1).replace(".txt", ".pdf"));
        for (Map.Entry<Integer, String> e : pdfOf.entrySet())
            makePdf(new File(dir, field("entry." + e.getKey(), 1)), e.getValue());
    }

    private int number(String key) {
        return Integer.parseInt(props.getProperty(key).trim());
    }

    private static int uid(String key) {
        return Integer.parseInt(key.substring(key.indexOf('.') + 1));
    }

    /** Field i of a "a | b | c" value, "" when absent. */
    private String field(String key, int i) {
        String[] fields = props.getProperty(key).split("\\|");
        return i < fields.length ? fields[i].trim() : "";
    }

    private void makePdf(File text, String name) throws IOException, DocumentException {
        List<List<Map<String, Object>>> pages = new ArrayList<>();
        Document doc = new Document(PageSize.LETTER, 54, 54, 54, 54);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfWriter writer = PdfWriter.getInstance(doc, out);
        writer.setPageEvent(new PdfPageEventHelper() {
            @Override
            public void onStartPage(PdfWriter writer, Document document) {
                pages.add(new ArrayList<>());
            }

            // A link chunk's tag is "UID PAGE"; its place on the page becomes the link's rect.
            @Override
            public void onGenericTag(PdfWriter writer, Document document, Rectangle rect, String tag) {
                String[] target = tag.split(" ");
                Map<String, Object> link = new TreeMap<>();
                link.put("rect", String.format(Locale.ROOT, "{{%.1f,%.1f},{%.1f,%.1f}}",
                        rect.getLeft(), rect.getBottom(), rect.getWidth(), rect.getHeight()));
                link.put("targetUID", Integer.valueOf(target[0]));
                link.put("targetUIDPage", Integer.valueOf(target[1]));
                pages.get(writer.getPageNumber() - 1).add(link);
            }
        });
        doc.open();
        for (String line : Files.readAllLines(text.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("# ")) {
                doc.add(new Paragraph(line.substring(2), HEADING));
            } else if (line.equals("---")) {
                doc.newPage();
            } else if (line.startsWith("=> ")) {
                String[] parts = line.split(" ", 4);
                Chunk chunk = new Chunk(parts[3], LINK);
                chunk.setRemoteGoto(pdfOf.get(Integer.valueOf(parts[1])), Integer.parseInt(parts[2]));
                chunk.setGenericTag(parts[1] + " " + parts[2]);
                doc.add(new Paragraph(chunk));
            } else if (!line.isBlank()) {
                doc.add(new Paragraph(line, BODY));
            }
        }
        doc.close();
        files.put(name, out.toByteArray());
        links.put(name, pages);
    }

    /** This set's dict in the index's protocolList. */
    Map<String, Object> indexEntry() {
        Map<String, Object> set = new TreeMap<>();
        for (String key : props.stringPropertyNames()) {
            if (NOT_INDEXED.contains(key) || key.startsWith("group.") || key.startsWith("entry."))
                continue;
            String value = props.getProperty(key).trim();
            set.put(key, INTEGERS.contains(key) ? (Object) Integer.valueOf(value)
                    : value.equals("true") || value.equals("false") ? (Object) Boolean.valueOf(value) : value);
        }
        Map<String, Object> date = new TreeMap<>();
        date.put("date", props.getProperty("date").trim());
        date.put("effectiveDate", props.getProperty("effectiveDate").trim());
        set.put("date", List.of(date));
        set.put("totalSize", files.values().stream().mapToInt(b -> b.length).sum());
        return set;
    }

    /** The table of contents, with the files served under baseUrl + "sets/PK/". */
    Map<String, Object> toc(String baseUrl) {
        List<Object> protocols = new ArrayList<>(), groups = new ArrayList<>(), fileList = new ArrayList<>();
        List<String> restricted = new ArrayList<>();
        for (String key : new TreeSet<>(props.stringPropertyNames())) {
            Map<String, Object> entry = new TreeMap<>();
            if (key.startsWith("group.")) {
                entry.put("title", field(key, 0));
                entry.put("textColor", GROUP_COLOR);
                List<Integer> uids = new ArrayList<>();
                for (String uid : field(key, 1).split(","))
                    uids.add(Integer.valueOf(uid.trim()));
                entry.put("uids", uids);
                groups.add(entry);
            } else if (key.startsWith("entry.")) {
                entry.put("name", field(key, 0));
                entry.put("fileName", pdfOf.get(uid(key)));
                entry.put("textColor", ENTRY_COLOR);
                if (field(key, 2).equals("restricted"))
                    restricted.add(pdfOf.get(uid(key)));
                protocols.add(entry);
            } else
                continue;
            entry.put("uid", uid(key));
            entry.put("restricted", field(key, 2).equals("restricted"));
            entry.put("dataStripped", false);
        }
        List<Object> versions = new ArrayList<>();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            Map<String, Object> entry = new TreeMap<>();
            entry.put("fileName", file.getKey());
            entry.put("url", baseUrl + "sets/" + pk + "/" + file.getKey());
            entry.put("hash", md5(file.getValue()));
            entry.put("size", file.getValue().length);
            fileList.add(entry);
            versions.add(Map.of("fileName", file.getKey(), "links", links.get(file.getKey())));
        }
        Map<String, Object> toc = new TreeMap<>();
        toc.put("dataVersion", 1);
        toc.put("group", number("group"));
        toc.put("minAppVersion", number("minAppVersion"));
        toc.put("minSdkVersion", number("minSdkVersion"));
        toc.put("protocols", protocols);
        toc.put("groups", groups);
        toc.put("sections", List.of());
        toc.put("files", fileList);
        toc.put("folders", List.of());
        toc.put("versions", versions);
        toc.put("alerts", List.of());
        if (!restricted.isEmpty())
            toc.put("restrictedFiles", restricted);
        return toc;
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
