package com.oracle.determinations.util.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes lines to a series of text files.
 *
 * Typical usage:
 *
 * RollingFileWriter writer = new RollingFileWriter(outputDirectory, linesPerFile, filePrefix, fileWorkingSuffix, "txt"); for
 * (String str : listOfStrings) { writer.writeLine(str); } writer.close();
 *
 * The temporary file is named using the specified prefix and working suffix - for example "CorePOCFileWriter-
 * 12345.lck.tmp"
 *
 * 
 */
public class RollingFileWriter {

    // =================================================================================================================
    // Class members
    // =================================================================================================================

    /** Logger instance. */
    private static final Logger LOGGER = LogManager.getLogger(RollingFileWriter.class);

    private final File outputDirectory;

    private final int linesPerFile;

    private final String filePrefix;

    private final String fileWorkingSuffix;

    private final String fileFinalSuffix;

    private File workingFile;

    private Writer workingWriter;

    private int workingCount;

    // =================================================================================================================
    // Constructors
    // =================================================================================================================

    /**
     * Constructor.
     *
     * @param outputDirectory
     *            Directory where files will be output to.
     * @param linesPerFile
     *            How many lines per file.
     * @param filePrefix
     *            Prefix for output files
     * @param fileWorkingSuffix
     *            temporary suffix while we are writing files.
     * @param fileFinalSuffix
     *            Final suffix
     */
    public RollingFileWriter(final String outputDirectory, final int linesPerFile, final String filePrefix, final String fileWorkingSuffix,
            final String fileFinalSuffix) {
        if (outputDirectory == null) {
            throw new IllegalArgumentException("outputDirectory cannot be null");
        } else if (linesPerFile < 1) {
            throw new IllegalArgumentException("linesPerFile must be greater than 0");
        } else if (filePrefix == null) {
            throw new IllegalArgumentException("filePrefix cannot be null");
        } else if (fileWorkingSuffix == null) {
            throw new IllegalArgumentException("fileWorkingSuffix cannot be null");
        } else if (fileFinalSuffix == null) {
            throw new IllegalArgumentException("fileFinalSuffix cannot be null");
        }

        this.outputDirectory = new File(outputDirectory);
        this.linesPerFile = linesPerFile;
        this.filePrefix = filePrefix;
        this.fileWorkingSuffix = fileWorkingSuffix;
        this.fileFinalSuffix = fileFinalSuffix;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Creating RollingFileWriter outputDirectory=" + outputDirectory + " linesPerFile=" + linesPerFile + " filePrefix=" + filePrefix
                    + " fileWorkingSuffix" + fileWorkingSuffix + " fileFinalSuffix=" + fileFinalSuffix);
        }
    }

    // =================================================================================================================
    // Private Methods
    // =================================================================================================================

    /**
     * Tests to see if there is an open file
     *
     * @return true if a file is currently open for writing
     */
    private boolean isOpen() {
        return workingWriter != null;
    }

    /**
     * Open a new file for writing.
     *
     * @throws IOException
     */
    private synchronized void open() throws IOException {
        // Each file gets a unique temporary name from the prefix, random digits and the working
        // suffix, e.g. prefix-12345.lck.tmp.
        workingFile = File.createTempFile(filePrefix, fileWorkingSuffix, outputDirectory);

        workingCount = 0;

        // The file is freshly created and empty, so append mode changes nothing; output is always
        // UTF-8.
        workingWriter = new OutputStreamWriter(new FileOutputStream(workingFile, true), "UTF-8");

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("New file opened: " + workingFile);
        }
    }

    /**
     * Close the current file and open a new one.
     *
     * @throws IOException
     */
    private synchronized void rollOver() throws IOException {
        close();
        open();
    }

    // =================================================================================================================
    // Public Methods
    // =================================================================================================================

    /**
     * Writes one line to a file and will append a newline if necessary. If the file is full will open a new file.
     *
     * @param str
     *            The string to write to the file
     * @throws IOException
     */
    public synchronized void writeLine(final String str) throws IOException {
        // Null and whitespace-only lines are skipped and do not count toward linesPerFile.
        if ((str != null) && (str.trim().length() > 0)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Writing line to file: " + str);
            }

            if (!isOpen()) {
                open();
            } else if (workingCount >= linesPerFile) {
                LOGGER.debug("Rolling due to isFull()");
                rollOver();
            }

            // Append a newline to the current line if one is not present.
            String outputStr = (str.charAt(str.length() - 1) != '\n') ? str + '\n' : str;

            workingWriter.write(outputStr);
            workingCount++;
        }
    }

    public String getFinishedFilenameForTesting() {

        String workingFilename = workingFile.getAbsolutePath();
        // This assumes the working file was opened, and it rebuilds the same name that close()
        // renames the file to.
        return workingFilename.substring(0, workingFilename.lastIndexOf(fileWorkingSuffix)) + fileFinalSuffix;
    }

    /**
     * Close the current file.
     * <p>
     * Should be called when done writing to the file regardless of whether the file is full. May also be called if the file is empty.
     *
     * @exception IOException
     */
    public synchronized void close() throws IOException {
        if (workingWriter != null) {
            try {
                workingWriter.flush();
                workingWriter.close();

                String workingFilename = workingFile.getAbsolutePath();
                // Only the last occurrence of the working suffix is replaced, so a prefix that
                // contains the suffix still stays unchanged.
                String finishedFilename = workingFilename.substring(0, workingFilename.lastIndexOf(fileWorkingSuffix)) + fileFinalSuffix;

                // The result of renameTo is not checked, so a failed rename leaves the file under
                // its working name without any error.
                workingFile.renameTo(new File(finishedFilename));

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Current file closed and renamed: " + finishedFilename);
                }
            } finally {
                // The finally block resets the state even when flush or close throws, so the next
                // write opens a new file instead of reusing the broken writer.
                workingWriter = null;
                workingCount = 0;
            }
        }
    }
}
