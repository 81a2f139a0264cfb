/*
 * Opens a .knxproj path as a zip archive, extracts its entries into a new temp directory during
 * construction, and remembers the name of the entry that holds the project XML. getProjXml then
 * reads that extracted file, and cleanup deletes the whole temp directory, so a caller constructs,
 * reads and then cleans up. The dir field initializer runs after super(name) and before the
 * constructor body, so the directory exists before unzip runs.
 */
package com.aldato.knx.importer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KnxProjFile extends ZipFile {
    private final static Logger LOG = LoggerFactory.getLogger(KnxProjFile.class);

    /**
     * matches P-0000/0.xml
     */
    private final static Pattern P_XML_PATTERN = Pattern.compile("^P-[0-9A-F]{4}/0.xml$");

    /**
     * temp directory
     */
    private final File dir = createTempDirectory();

    /**
     * proj xml name
     */
    private String projXml;

    /**
     * Constructor
     *
     * @param name file
     * @throws IOException
     */
    public KnxProjFile(String name) throws IOException {
        super(name);

        // extract files
        this.unzip();

        // set working dir
        System.setProperty("user.dir", dir.getCanonicalPath());

        LOG.debug("we are here {}", new File(".").getCanonicalPath());
    }

    /**
     * Unzip
     *
     * @throws IOException
     */
    public final void unzip() throws IOException {
        Enumeration<? extends ZipEntry> entries = this.entries();

        while (entries.hasMoreElements()) {
            FileOutputStream fos = null;
            try {
                ZipEntry entry = entries.nextElement();

                LOG.debug("elem: {}", entry);

                Matcher matcher = P_XML_PATTERN.matcher(entry.getName());
                if (matcher.matches()) {
                    // remember project xml name
                    projXml = entry.getName();
                }

                // The entry is copied in 1024-byte chunks until read returns -1.
                InputStream eis = super.getInputStream(entry);
                byte[] buffer = new byte[1024];
                int bytesRead;

                File file = new File(dir.getAbsolutePath() + File.separator + entry.getName());

                // refuse entries that would land outside the temp directory
                if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    LOG.warn("skipping entry outside target dir: {}", entry.getName());
                    continue;
                }

                if (entry.isDirectory()) {
                    file.mkdirs();
                    // nothing else to do for directory
                    continue;
                }

                // Parent directories are created here because a file entry can come before its
                // directory entry, or have none at all.
                file.getParentFile().mkdirs();
                file.createNewFile();

                fos = new FileOutputStream(file);

                while ((bytesRead = eis.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                }

            } catch (IOException e) {
                // A failing entry is only logged, and the loop goes on with the next one.
                LOG.error(e.getMessage(), e);

            } finally {
                // Runs on success, on failure and on the directory continue; fos is null in the
                // last case.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        LOG.error(e.getMessage(), e);
                    }
                }
            }
        }
    }


    /**
     * Gets a unique name by creating a temp file with a nanoTime suffix, then deleting it and
     * making a directory at the same path; either step failing throws IOException.
     */
    public static File createTempDirectory() throws IOException {
        final File temp;
        temp = File.createTempFile("temp", Long.toString(System.nanoTime()));
        if (!(temp.delete())) {
            throw new IOException("Could not delete temp file: " + temp.getAbsolutePath());
        }
        if (!(temp.mkdir())) {
            throw new IOException("Could not create temp directory: " + temp.getAbsolutePath());
        }
        return (temp);
    }

    /**
     * Reads the project xml file
     *
     * @return its content, or an empty array if it can't be read
     */
    public final byte[] getProjXml() {
        // Declared outside the try so the catch can log the path it tried.
        File file = null;
        try {
            file = new File(dir, projXml);
            // Reads the whole extracted file into memory.
            return IOUtils.toByteArray(new FileInputStream(file.getCanonicalPath()));

        } catch (IOException e) {
            try {
                // An error from computing the path while logging is ignored, and the empty array
                // is still returned.
                LOG.error("{}: {}", e.getMessage(), file.getCanonicalPath());
            } catch (IOException e1) {
            }
        }

        return new byte[0];
    }

    public void cleanup() {
        if (this.dir != null) {
            try {
                // Removes the directory recursively, including every extracted entry; a failure is
                // only logged.
                FileUtils.deleteDirectory(this.dir);
            } catch (IOException e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }
}
