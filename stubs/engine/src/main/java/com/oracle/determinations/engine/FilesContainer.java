/*
 * Stand-in for the rules engine host: a set of named files, such as the files of a compiled
 * rulebase.
 */
package com.oracle.determinations.engine;

import java.io.InputStream;

public interface FilesContainer
{
    boolean hasFile(String name);

    /**
     * The file's contents.
     *
     * @throws IllegalArgumentException when there is no such file
     */
    InputStream getFileStream(String name);
}
