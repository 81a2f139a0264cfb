/*
 * Tests the KNX project import flow end to end: each test zips the knxproj fixture into a fresh
 * .knxproj, opens it with KnxProjFile, and runs the same transform, load and sort steps as the
 * application. Covers sorted datapoint rows, the JSON form of the report, non-XML input, entry
 * paths that climb out of the extraction folder, and the about text.
 */
package com.aldato.knx.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aldato.knx.importer.model.Datapoint;
import com.aldato.knx.importer.model.DatapointReport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Runs before any test so that JAXP transformer lookups in App resolve to Saxon.
     */
    @BeforeClass
    public static void useSaxon() {
        System.setProperty("javax.xml.transform.TransformerFactory", "net.sf.saxon.TransformerFactoryImpl");
    }

    /**
     * Zips the fixture under src/test/resources/knxproj plus the given extra entry names into a .knxproj
     */
    private String knxproj(String... extraEntries) throws Exception {
        // TemporaryFolder is fresh for each test, so this fixed name is created once per test.
        File zip = temp.newFile("test.knxproj");
        Path root = Paths.get(getClass().getClassLoader().getResource("knxproj").toURI());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
             Stream<Path> files = Files.walk(root)) {
            // Casting the method reference to Iterable lets the stream feed a for-each loop, and
            // closing the stream in the try releases the directory walk.
            for (Path path : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Zip entry names must use '/', so Windows separators are replaced.
                out.putNextEntry(new ZipEntry(root.relativize(path).toString().replace(File.separatorChar, '/')));
                Files.copy(path, out);
            }
            for (String name : extraEntries) {
                out.putNextEntry(new ZipEntry(name));
                out.write("x".getBytes());
            }
        }
        // The path is returned after the try block has closed the stream, which writes the zip's
        // central directory.
        return zip.getPath();
    }

    /**
     * File > Open... as App's handler does it
     */
    private DatapointReport open(KnxProjFile file) {
        // transformXML's output goes straight into loadReport with no null check.
        DatapointReport report = App.loadReport(App.transformXML(file.getProjXml()));
        Collections.sort(report.getDatapoints());
        return report;
    }

    @Test
    public void openListsTheBaosDatapointsSortedByNumber() throws Exception {
        KnxProjFile file = new KnxProjFile(knxproj());
        DatapointReport report = open(file);

        List<String> rows = new ArrayList<>();
        for (Datapoint datapoint : report.getDatapoints()) {
            rows.add(String.join("|", datapoint.getName(), datapoint.getDptId(), datapoint.getGroupAddress(), datapoint.getGroupName()));
        }
        // Numeric ordering puts Datapoint 10 after 2, where text ordering would put it first; the
        // umlaut checks that non-ASCII names survive the import.
        assertEquals(List.of(
                "Datapoint 1|DPST-1-1|1/1/1|K\u00fcche Deckenlicht",
                "Datapoint 2|DPST-5-1|1/1/2|Kitchen ceiling dimmer",
                "Datapoint 10|DPST-9-1|2/1/1|Hall temperature"), rows);

        // The test expects user.dir to point at the extracted project folder while the file is
        // open, and cleanup to delete it.
        File dir = new File(System.getProperty("user.dir"));
        assertTrue(new File(dir, "P-0001/0.xml").isFile());
        file.cleanup();
        assertFalse(dir.exists());
    }

    @Test
    public void copyWritesTheReportAsJson() throws Exception {
        KnxProjFile file = new KnxProjFile(knxproj());
        String text = new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(open(file));
        file.cleanup();

        assertTrue(text, text.contains("\"num\" : 10"));
        assertTrue(text, text.contains("\"dptId\" : \"DPST-9-1\""));
        assertTrue(text, text.contains("\"group\" : \"2/1/1\""));
        assertTrue(text, text.contains("\"groupName\" : \"Hall temperature\""));
        // The report's JSON uses its own field names, so the model property names must not appear.
        assertFalse(text, text.contains("\"name\""));
        assertFalse(text, text.contains("mainNumber"));
        assertFalse(text, text.contains("knxAddress"));
    }

    @Test
    public void transformXMLReturnsNullForBytesThatAreNotXml() {
        assertNull(App.transformXML(new byte[0]));
    }

    @Test
    public void unzipWritesNoEntryOutsideTheTempFolder() throws Exception {
        // nanoTime makes the name unique, so a file left by an earlier run cannot make the check
        // fail.
        String outside = "knx-outside-" + System.nanoTime() + ".txt";
        KnxProjFile file = new KnxProjFile(knxproj("../" + outside));
        File dir = new File(System.getProperty("user.dir"));
        file.cleanup();

        // A "../" entry would land in the parent of the extraction folder if it were written as
        // named.
        assertFalse(new File(dir.getParentFile(), outside).exists());
    }

    @Test
    public void aboutTextIsThere() throws IOException {
        String text = IOUtils.toString(App.class.getClassLoader().getResourceAsStream("about.txt"), "UTF8");
        assertFalse(text.trim().isEmpty());
    }
}
