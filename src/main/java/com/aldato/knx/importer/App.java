/*
 * Builds an SWT window that opens a .knxproj archive, turns its project XML into a datapoint
 * report and lists the datapoints in a table, with a Copy action that puts the report on the
 * clipboard as indented JSON. On Open, KnxProjFile extracts the archive, getProjXml supplies the
 * raw bytes, transformXML runs two XSLT passes (one to find the default namespace, one to reshape
 * the document with that namespace substituted in) and loadReport unmarshals the result with JAXB.
 * The report and file fields are shared between listeners: Copy reads the report that Open stored,
 * and the extracted files are deleted after the event loop ends.
 */
package com.aldato.knx.importer;

import com.aldato.knx.importer.model.Datapoint;
import com.aldato.knx.importer.model.DatapointReport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class App {
    private static final Logger LOG = LoggerFactory.getLogger(App.class);

    private byte[] xml;
    private Table table;
    /**
     * Null until an Open succeeds, so Copy does nothing before then; Open replaces it on each
     * successful load.
     */
    private DatapointReport report;
    /**
     * Archive from the most recent Open whose constructor succeeded; its temp directory is deleted
     * once the window closes.
     */
    private KnxProjFile file;

    public App() {
        // create window
        final Display display = new Display();
        final Shell shell = new Shell(display);
        // Created on the same display and captured by the Copy listener below.
        final Clipboard clipboard = new Clipboard(display);
        shell.setText("Aldato KNX import tool");
        shell.setSize(720, 400);
        Layout shellLayout = new FillLayout();
        shell.setLayout(shellLayout);
        final Image img = new Image(display, getClass().getClassLoader().getResourceAsStream("img/favicon.ico"));
        shell.setImage(img);

        // menu bar
        Menu menu = new Menu(shell, SWT.BAR);
        MenuItem fileItem = new MenuItem(menu, SWT.CASCADE);
        fileItem.setText("&File");

        MenuItem editItem = new MenuItem(menu, SWT.CASCADE);
        editItem.setText("&Edit");

        MenuItem helpItem = new MenuItem(menu, SWT.CASCADE);
        helpItem.setText("&Help");

        Menu fileMenu = new Menu(menu);
        fileItem.setMenu(fileMenu);
        MenuItem openItem = new MenuItem(fileMenu, SWT.NONE);
        openItem.setText("Open...");
        openItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {

                FileDialog dialog = new FileDialog(shell, SWT.OPEN);
                dialog.setText("Open");
                String[] filterExt = {"*.knxproj"};
                dialog.setFilterExtensions(filterExt);
                // If the dialog is cancelled this is null, and the KnxProjFile constructor then
                // throws; the catch below logs it and the table is left unchanged.
                String selected = dialog.open();
                LOG.info("open: {}", selected);

                try {
                    file = new KnxProjFile(selected);
                    xml = file.getProjXml();
                    LOG.trace("raw: {}", xml);
                    // Returns null if either XSLT pass fails, and loadReport then throws on the
                    // null text, which also ends in the catch below.
                    String xmlOut = transformXML(xml);
                    LOG.trace("xml: {}", xmlOut);
                    report = loadReport(xmlOut);
                    LOG.trace("report: {}", report);

                    // Sorts the report's own list in place by Datapoint's natural order, so both
                    // the table rows and the JSON copied later follow that order.
                    Collections.sort(report.getDatapoints());

                    // Clears the rows of any previously opened file before the new ones are added.
                    table.removeAll();
                    for (Datapoint datapoint : report.getDatapoints()) {
                        TableItem item = new TableItem(table, SWT.NONE);
                        // Attaches the Datapoint object itself to the row, separate from the four
                        // display strings.
                        item.setData(datapoint);
                        // Array order must match the column order tc1 to tc4 created further down.
                        item.setText(new String[]{
                                datapoint.getName(),
                                datapoint.getDptId(),
                                datapoint.getGroupAddress(),
                                datapoint.getGroupName()
                        });
                    }

                } catch (Exception e) {
                    // Any failure in the chain is only logged, with no dialog; rows added before
                    // the failure stay in the table.
                    LOG.error(e.getMessage(), e);
                }
            }
        });

        new MenuItem(fileMenu, SWT.SEPARATOR);

        MenuItem exitItem = new MenuItem(fileMenu, SWT.NONE);
        exitItem.setText("E&xit");

        Menu editMenu = new Menu(menu);
        editItem.setMenu(editMenu);
        MenuItem copyItem = new MenuItem(editMenu, SWT.NONE);
        copyItem.setText("&Copy");
        copyItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                if (report == null) {
                    return;
                }
                ObjectMapper mapper = new ObjectMapper();
                try {
                    // Jackson serializes the report through its getters into indented JSON.
                    String text = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(report);
                    if (text.length() > 0) {
                        TextTransfer textTransfer = TextTransfer.getInstance();
                        // TextTransfer is the plain-text clipboard format, paired with the single
                        // text object.
                        clipboard.setContents(new Object[]{text}, new Transfer[]{textTransfer});
                    }
                } catch (IOException e) {
                    LOG.error(e.getMessage(), e);
                }
            }
        });

        Menu helpMenu = new Menu(menu);
        helpItem.setMenu(helpMenu);
        MenuItem aboutItem = new MenuItem(helpMenu, SWT.NONE);
        aboutItem.setText("About");
        aboutItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                MessageBox dialog = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK | SWT.APPLICATION_MODAL);
                dialog.setText("About");

                try {
                    // The message is the classpath resource about.txt read as UTF-8; if reading
                    // fails the box still opens, without a message.
                    dialog.setMessage(IOUtils.toString(
                            getClass().getClassLoader().getResourceAsStream(
                                    "about.txt"),
                            "UTF8"));
                } catch (IOException e) {
                    LOG.error(e.getMessage(), e);
                }
                dialog.open();
            }
        });

        exitItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                System.exit(0);
            }
        });

        // in window table
        table = new Table(shell, SWT.BORDER);
        // Created after the menu listeners, which is fine because those listeners only read the
        // table field when an event fires.
        TableColumn tc1 = new TableColumn(table, SWT.CENTER);
        TableColumn tc2 = new TableColumn(table, SWT.CENTER);
        TableColumn tc3 = new TableColumn(table, SWT.CENTER);
        TableColumn tc4 = new TableColumn(table, SWT.CENTER);

        tc1.setText("Datapoint");
        tc2.setText("DPT ID");
        tc2.setAlignment(SWT.RIGHT);
        tc3.setText("Group Address");
        tc3.setAlignment(SWT.RIGHT);
        tc4.setText("Group Name");

        tc1.setWidth(100);
        tc2.setWidth(100);
        tc3.setWidth(100);
        tc4.setWidth(350);

        tc4.setAlignment(SWT.LEFT);

        table.setHeaderVisible(true);
        shell.setMenuBar(menu);
        shell.open();

        // SWT event loop: all listeners run on this thread, and the constructor only returns once
        // the window is disposed.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }

        // file is still null if no Open ever succeeded.
        if (file != null) {
            file.cleanup();
        }

    }

    /**
     * Two XSLT passes over the same bytes: get_ns.xsl produces text from which the default
     * namespace is cut out, and that namespace is written into ets4_baos.xsl before the second
     * pass. Returns null if either pass fails.
     */
    static String transformXML(byte[] xmlBytes) {
        String formattedOutput = null;
        String ns = null;

        // get namespace
        try {

            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer(new StreamSource(App.class.getClassLoader().getResourceAsStream("xsl/get_ns.xsl")));

            StreamSource xmlSource = new StreamSource(new ByteArrayInputStream(xmlBytes));

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            transformer.transform(xmlSource, new StreamResult(baos));

            // Decoded with the platform default charset.
            ns = baos.toString();

        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return null;
        }

        // extract namespace
        Pattern pattern = Pattern.compile(".*xmlns=\"(.*?)\".*", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(ns);
        String xmlns = null;
        // If nothing matches, xmlns stays null.
        if (matcher.matches()) {
            xmlns = matcher.group(1);
        }

        try {
            TransformerFactory tFactory = TransformerFactory.newInstance();

            InputStream xslt = App.class.getClassLoader().getResourceAsStream("xsl/ets4_baos.xsl");
            String xslts = IOUtils.toString(xslt);

            // replaceAll treats DEFAULT_XMLNS as a regex and the namespace as a replacement
            // string, where $ and \ have special meaning.
            xslts = xslts.replaceAll("DEFAULT_XMLNS", xmlns);
            // The edited stylesheet is encoded with the platform default charset.
            ByteArrayInputStream xsltStream = new ByteArrayInputStream(xslts.getBytes());

            Transformer transformer = tFactory.newTransformer(new StreamSource(xsltStream));

            StreamSource xmlSource = new StreamSource(new ByteArrayInputStream(xmlBytes));

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            transformer.transform(xmlSource, new StreamResult(baos));

            // The transformed document is decoded as UTF-8, matching the bytes loadReport will
            // build from it.
            formattedOutput = baos.toString(StandardCharsets.UTF_8);

        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }

        return formattedOutput;
    }

    /**
     * Unmarshals the text with DatapointReport as the JAXB root, returning null on a
     * JAXBException; a new JAXBContext is built on each call.
     */
    static DatapointReport loadReport(String xmlText) {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(DatapointReport.class);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();

            ByteArrayInputStream bais = new ByteArrayInputStream(xmlText.getBytes(StandardCharsets.UTF_8));
            return (DatapointReport) unmarshaller.unmarshal(bais);

        } catch (JAXBException e) {
            LOG.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Program entry point
     */
    public static void main(String[] args) {
        // Must be set before any TransformerFactory.newInstance call so that both passes in
        // transformXML get the net.sf.saxon implementation.
        System.setProperty("javax.xml.transform.TransformerFactory", "net.sf.saxon.TransformerFactoryImpl");

        // The constructor builds the window and runs its event loop, so it returns only after the
        // window closes.
        new App();
    }
}
