/*
 * Source of database scripts: each method writes a create, update-from-version, drop or demo
 * feature set script into the caller's byte stream instead of returning it.
 */
package com.oracle.determinations.hub.exec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public interface DBScripts 
{

    public void getCreateSchemaStream(ByteArrayOutputStream schema_baos) throws IOException;
    public void getUpdateSchemaStream(ByteArrayOutputStream schema_baos, String dbVersion) throws IOException;
    public void getDropSchemaStream(ByteArrayOutputStream drop_baos) throws IOException;
    public void getDemoFeatureSetStream(ByteArrayOutputStream feats_baos) throws IOException;

}
