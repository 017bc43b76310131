package com.oracle.determinations.hub.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.log4j.Logger;

/**
 * Writes lines to one or more files. The lines are broken up into multiple
 * files determined by the arguments that were passed when constructing the
 * class.
 * 
 * Here's an example:
 * 
 * RollingFileWriter loadLog = new RollingFileWriter(parent.getBaseDirectory() +
 * "/var/load", 50000, "saved_load_", ".tmp", ".xml");
 * 
 * In this example, file names will look like this:
 * 
 * /baseDir/var/load/saved_load_5030825936321564880.tmp
 * /baseDir/var/load/saved_load_6607695908284440707.tmp
 * ...
 */
public class RollingFileWriter {

	private static final Logger LOGGER = Logger.getLogger(RollingFileWriter.class);

	private final File outputDirectory;
	private final int linesPerFile;
	private final String filePrefix;
	private final String fileWorkingSuffix;
	private final String fileFinalSuffix;

	private File workingFile; // the current file
	private Writer workingWriter; // used to write to the current file
	private int workingCount; // number of lines written to the current file

	/**
	 * @param outputDirectory
	 *            ex: /data/appid/var/load
	 * @param linesPerFile
	 *            ex: 50000
	 * @param filePrefix
	 *            ex: "saved_load_"
	 * @param fileWorkingSuffix
	 *            ex: ".tmp"
	 * @param fileFinalSuffix
	 *            ex: ".xml"
	 */
	public RollingFileWriter(String outputDirectory, int linesPerFile, String filePrefix, String fileWorkingSuffix,
			String fileFinalSuffix) {
		// Arguments are checked here so a bad configuration fails at construction, before any file
		// has been created.
		if (outputDirectory == null) {
			throw new IllegalArgumentException("outputDirectory cannot be null");
		}
		// With at least one line per file, every file gets at least one line before the writer
		// rolls to the next.
		if (linesPerFile < 1) {
			throw new IllegalArgumentException("linesPerFile must be greater than 0");
		}
		if (filePrefix == null) {
			throw new IllegalArgumentException("filePrefix cannot be null");
		}
		if (fileWorkingSuffix == null) {
			throw new IllegalArgumentException("fileWorkingSuffix cannot be null");
		}
		if (fileFinalSuffix == null) {
			throw new IllegalArgumentException("fileFinalSuffix cannot be null");
		}

		// The directory is neither created nor checked here. File.createTempFile in open() needs
		// it to exist when the first line is written.
		this.outputDirectory = new File(outputDirectory);
		this.linesPerFile = linesPerFile;
		this.filePrefix = filePrefix;
		this.fileWorkingSuffix = fileWorkingSuffix;
		this.fileFinalSuffix = fileFinalSuffix;
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Creating RollingFileWriter" + " outputDirectory=" + outputDirectory + " linesPerFile=" + linesPerFile
					+ " filePrefix=" + filePrefix + " fileWorkingSuffix" + fileWorkingSuffix + " fileFinalSuffix=" + fileFinalSuffix);
		}
	}

	private boolean isOpen() {
		return (workingWriter != null);
	}

	/**
	 * File.createTempFile places a random number between prefix and suffix, giving names like
	 * saved_load_5030825936321564880.tmp. The file is written as UTF-8 whatever the platform's
	 * default encoding.
	 */
	private synchronized void open() throws IOException {
		workingFile = File.createTempFile(filePrefix, fileWorkingSuffix, outputDirectory);
		workingCount = 0;
		workingWriter = new OutputStreamWriter(new FileOutputStream(workingFile, true), "UTF-8");
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("New file opened: " + workingFile);
		}
	}

	/**
	 * The full file is closed and renamed to its final suffix before the next one is created, so
	 * each writer has at most one working file at a time.
	 */
	private synchronized void rollOver() throws IOException {
		close();
		open();
	}

	/**
	 * Null, empty and whitespace-only strings are dropped and do not count toward linesPerFile. No
	 * file exists until the first non-blank line arrives.
	 */
	public synchronized void writeLine(String str) throws IOException {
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
			// A newline is added only when missing, so each call ends with exactly one line
			// ending. A string with embedded newlines still counts as one line.
			String outputStr = (str.charAt(str.length() - 1) != '\n') ? str + '\n' : str;
			workingWriter.write(outputStr);
			workingCount++;
		}
	}

	public synchronized void close() throws IOException {
		// Calling close again, or before anything was written, does nothing. The next writeLine
		// opens a fresh file.
		if (workingWriter != null) {
			try {
				workingWriter.flush();
				workingWriter.close();

				String workingFilename = workingFile.getAbsolutePath();
				// Only the last occurrence of the working suffix is replaced. For example,
				// /dir/saved_load_123.tmp becomes /dir/saved_load_123.xml, and a prefix that
				// contains the suffix text is kept.
				String finishedFilename = workingFilename.substring(0, workingFilename.lastIndexOf(fileWorkingSuffix)) + fileFinalSuffix;
				if (!workingFile.renameTo(new File(finishedFilename))) {
					throw new IOException("Could not rename " + workingFilename + " to " + finishedFilename);
				}
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Current file closed and renamed: " + finishedFilename);
				}
			} finally {
				// State is reset even if flush, close or the rename throws, so the next write
				// starts a new file.
				workingWriter = null;
				workingCount = 0;
			}
		}
	}

}
