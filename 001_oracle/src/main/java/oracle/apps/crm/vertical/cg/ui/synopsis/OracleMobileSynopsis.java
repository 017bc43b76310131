/*
 * Gives a bundled JavaScript file and the user-facing Synopsis flow access to the app's data and
 * to the cache folder. getSynopsisAttachments fetches an event bean and then either runs the
 * bundled script or opens the project file directly. The script receives a separate
 * OracleMobileSynopsis instance as "oracleMobile" and calls its public methods on that instance.
 * getSynopsisProject unzips a project and stores its file name and identifier in instance fields.
 * createSynopsisData and createSynopsisProject read those fields to name the CSV file, the .syn
 * archive and its entries, so they must run after getSynopsisProject on the same instance to avoid
 * temp names and default entry names. The query methods map table names to data-control views and
 * wrap the rows in read cursors, and every method reports failures to the user instead of
 * throwing.
 */
package oracle.apps.crm.vertical.cg.ui.synopsis;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleScriptContext;

import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.UnknownTypeException;

/**
 * Every public method catches its own exceptions, shows an error and logs it, and then returns a
 * bean that may be empty, so callers (including script code) never see an exception and must check
 * the returned bean instead.
 */
public class OracleMobileSynopsis {

    /**
     * Holds the runtime class of this instance, passed as the source to every CommonLoggingUtils
     * call.
     */
    private final Class<?> LOG_CLASS = getClass();
    /**
     * Holds the project file name with its extension removed, set by getSynopsisProject;
     * createSynopsisProject uses it to name the .syn archive and falls back to a temp file when it
     * is null or empty.
     */
    private String synopsisFileName;
    /**
     * Holds the extension-less name of the last entry unzipped by getSynopsisProject;
     * createSynopsisData uses it for the CSV file name and createSynopsisProject uses it for the
     * JSON and CSV entry names.
     */
    private String synopsisIdentifier;

    public void setSynopsisFileName(String synopsisFileName) {
        this.synopsisFileName = synopsisFileName;
    }

    public String getSynopsisFileName() {
        return synopsisFileName;
    }

    public void setSynopsisIdentifier(String synopsisIdentifier) {
        this.synopsisIdentifier = synopsisIdentifier;
    }

    public String getSynopsisIdentifier() {
        return synopsisIdentifier;
    }

    /**
     * This method gets the Synopsis attachment details for the given key and either executes
     * the attached js file or directly launches the SYN file.
     */
    public void getSynopsisAttachments(String synopsisKey) {
        final String LOG_METHOD = "getSynopsisAttachments";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "getSynopsisAttachments");
        // A new data control is created on every call, so no query state carries over between
        // lookups.
        CGBaseDataControl cgBaseDataControl = new CGBaseDataControl();
        try {
            //validate if SynopsisKey string is null
            SynopsisUtil.validateInputStringForNull(synopsisKey,
                                                    CommonUtilBean.getMessageFailSafe("ACO_SYNOPSIS_GET_PROJECT_ERROR"));
            //call Application Module layer to get Synopsis Attachments.
            SynopsisDisplayEvent synopsisDisplayEvent =
                cgBaseDataControl.getSynopsisAttachments(synopsisKey);
            // The branch depends on which names the event carries: a script plus a project runs
            // the script, a project alone is opened directly, and anything else (including a
            // script with no project) shows the integration error.
            if (synopsisDisplayEvent.getJsFileName() != null &&
                synopsisDisplayEvent.getProjectName() != null) {
                CommonLoggingUtils.logInfo(LOG_CLASS, "getSynopsisAttachments",
                                           "Js and SYN file are found, executing js file");
                //found js and SYN files, executing js file
                executeEnrichScript(synopsisDisplayEvent);
            } else if (synopsisDisplayEvent.getJsFileName() == null &&
                       synopsisDisplayEvent.getProjectName() != null) {
                CommonLoggingUtils.logInfo(LOG_CLASS, "getSynopsisAttachments",
                                           "Found only SYN file,directly launching the SYN file");
                //found only SYN file, directly launching Synopsis file
                OracleMobileSynopsisProject oracleMobileSynopsisProject =
                    new OracleMobileSynopsisProject();
                // Opens the project straight from the cache folder, so the project file must
                // already be stored there under the name the event reports.
                oracleMobileSynopsisProject.directLaunch(SynopsisUtil.getPathToCacheFolder(),
                                                         synopsisDisplayEvent.getProjectName());
            } else {
                //neither js nor SYN file found
                CommonLoggingUtils.logInfo(LOG_CLASS, "getSynopsisAttachments",
                                           "Could not find JS and SYN");
                // Reached when the project name is null, whatever the script name holds.
                SynopsisUtil.displayErrorMessage(CommonUtilBean.getMessageFailSafe("ACO_SYNOPSIS_INTEGRATION_REPOR"));
            }
            CommonLoggingUtils.logMethodExit(LOG_CLASS, "getSynopsisAttachments");
        } catch (Exception e) {

            // Any failure, including a validation failure for a null key or a null event returned
            // by the data control, ends up here and is shown and logged rather than rethrown.
            SynopsisUtil.displayErrorMessage("getSynopsisAttachments", e);
            CommonLoggingUtils.logException(LOG_CLASS, "getSynopsisAttachments", e);
        }
    }

    /**
     * This method uses Java ScriptEngine and executes the function onDisplaySynopsis
     * defined in the attached Javascript file.
     */
    public void executeEnrichScript(SynopsisDisplayEvent synopsisDisplayEvent) {

        final String LOG_METHOD = "executeEnrichScript";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "executeEnrichScript");
        ScriptEngineManager engineManager = new ScriptEngineManager();
        // The script gets this fresh instance, not the current one, so the file name and
        // identifier set by the script's getSynopsisProject call live on it, and only the script's
        // later create calls see them.
        OracleMobileSynopsis oracleMobile = new OracleMobileSynopsis();
        String folderPath = "";
        try {

            // The event's location is set before the script runs, so onDisplaySynopsis can read
            // where the project and data files live.
            folderPath = SynopsisUtil.getPathToCacheFolder();
            //set the location where the Synopsis project will be downloaded inside the SynopsisDisplayEvent bean.
            synopsisDisplayEvent.setLocation(folderPath);

            // getEngineByName returns null when no engine has that name, and the getBindings call
            // right after would then throw NullPointerException, which ends in the generic catch
            // below.
            ScriptEngine engine = engineManager.getEngineByName("nashorn");
            Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);

            // inject variables
            //set the OracleMobileSynopsis api class instance as bindings to be accesible in javascript.
            bindings.put("oracleMobile", oracleMobile);
            // A separate context carrying the same engine-scope bindings is used for eval, so
            // "oracleMobile" is visible while the script's top-level code runs.
            ScriptContext scriptContext = new SimpleScriptContext();
            scriptContext.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
            //evaluate(execute) the js script.
            engine.eval(new FileReader(folderPath + File.separator +
                                       synopsisDisplayEvent.getJsFileName()), scriptContext);
            // The script must be evaluated first so that its top-level onDisplaySynopsis function
            // exists; if it is missing, invokeFunction throws NoSuchMethodException, which is
            // handled by the generic catch.
            Invocable invocable = (Invocable)engine;
            //invoke function onDisplaySynopsis function with synopsisDisplayEvent bean as input parameter.
            invocable.invokeFunction("onDisplaySynopsis", synopsisDisplayEvent);
            CommonLoggingUtils.logMethodExit(LOG_CLASS, "executeEnrichScript");
        } catch (FileNotFoundException e) {
            //js file not found in the cache folder.
            SynopsisUtil.displayErrorMessage(CommonUtilBean.getMessageFailSafe("ACO_SYNOPSIS_GET_PROJECT_ERROR"));
            // Reached when the script file named by the event is not in the cache folder, because
            // the FileReader fails before any script code runs.
            CommonLoggingUtils.logException(LOG_CLASS, "executeEnrichScript", e);
        } catch (Exception e) {

            // Script syntax errors, runtime errors thrown from onDisplaySynopsis, and a missing
            // function all arrive here.
            SynopsisUtil.displayErrorMessage("executeEnrichScript", e);
            CommonLoggingUtils.logException(LOG_CLASS, "executeEnrichScript", e);

        }

    }

    /**
     * This method unzips the Synopsis Project file with the given name in the cache folder and
     * remembers its file name and synopsis identifier for later calls.
     *
     * @param fileName This parameter is a string representing the filename of the Synopsis Project
     * located in the cache folder.
     * @return Returns the Synopsis Project object with its synopsis identifier set.
     **/


    public OracleMobileSynopsisProject getSynopsisProject(String fileName) {
        final String LOG_METHOD = "getSynopsisProject";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "getSynopsisProject");
        SynopsisUtil.getPathToCacheFolder();
        // The project bean is created before the try block, so callers always get an object back;
        // after a failure its identifier is simply left unset.
        OracleMobileSynopsisProject oracleMobileSynopsisProject =
            new OracleMobileSynopsisProject();
        try {
            // if filename is null throw message to the user.
            SynopsisUtil.validateInputStringForNull(fileName,
                                                    CommonUtilBean.getMessageFailSafe("ACO_SYNOPSIS_PROJECT_NAME_ERRO"));
            CommonLoggingUtils.logInfo(LOG_CLASS, "getSynopsisProject",
                                       "File name is:" + fileName);

            //unzip the Synopsis Zip file
            String synopsisIdentifier = unzipSynopsisFile(fileName);
            CommonLoggingUtils.logInfo(LOG_CLASS, "getSynopsisProject",
                                       "synopsisIdentifier name is:" +
                                       synopsisIdentifier);
            //remove extension from the unzipped entry name to get the synopsis name.
            synopsisIdentifier =
                    SynopsisUtil.removeExtenstion(synopsisIdentifier);
            // The identifier is taken from the last entry that was extracted, so for an archive
            // holding Sales.json followed by Sales.csv, "Sales.csv" is passed to removeExtenstion;
            // if nothing was extracted, null is passed.
            CommonLoggingUtils.logInfo(LOG_CLASS, "getSynopsisProject",
                                       "synopsisIdentifier name after removeExtenstion is:" +
                                       synopsisIdentifier);
            // The stored file name also has its extension removed, so createSynopsisProject later
            // builds its archive name from the bare name.
            fileName = SynopsisUtil.removeExtenstion(fileName);
            CommonLoggingUtils.logInfo(LOG_CLASS, "getSynopsisProject",
                                       "File name after removeExtenstion is:" +
                                       fileName);
            // Only the returned bean gets the identifier; it does not receive the file name.
            oracleMobileSynopsisProject.setSynopsisIdentifier(synopsisIdentifier);
            //set the file name and synopsis identifier to the class instance variables, so that it can be accessed later
            setSynopsisFileName(fileName);
            // Both fields are assigned only after every earlier step succeeds, so a failure leaves
            // the values from any previous call in place for the create methods.
            setSynopsisIdentifier(synopsisIdentifier);
        } catch (Exception e) {
            // A null file name fails validation and lands here, after which neither field is
            // changed.
            SynopsisUtil.displayErrorMessage("getSynopsisProject", e);
            CommonLoggingUtils.logException(LOG_CLASS, "getSynopsisProject", e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "getSynopsisProject");
        // The returned bean is the same object whether the steps succeeded or failed.
        return oracleMobileSynopsisProject;
    }


    /**
     * This method creates a csv data file in the cache folder and writes the given headers to it
     * as its first row.
     *
     * @param csvHeaders This parameter will be accepted as a string array to create a
     * csv data file. The CSV header will be comma separated for each String present in array.
     * @return Returns the OracleMobileSynopsisWriteDataCursor holding the created data file name.
     **/

    public OracleMobileSynopsisWriteDataCursor createSynopsisData(String[] csvHeaders) {

        final String LOG_METHOD = "createSynopsisData";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "createSynopsisData");


        // All files created here go straight into the cache folder, the same folder that
        // unzipSynopsisFile extracts into and that createSynopsisProject later reads from.
        String folderPath = SynopsisUtil.getPathToCacheFolder();
        File file = null;
        // If any step fails, this cursor is returned with no data file name set, and a later
        // createSynopsisProject call would then look up a file from a missing name.
        OracleMobileSynopsisWriteDataCursor writeCursor =
            new OracleMobileSynopsisWriteDataCursor();

        // Declared outside the try block so the finally block can close it on every path.
        FileOutputStream fileOutputStream = null;
        String csvFileName = null;
        try {
            //Validate the input array
            SynopsisUtil.validateInputStringArray(csvHeaders);
            CommonLoggingUtils.logInfo(LOG_CLASS, "createSynopsisData",
                                       "csvHeaders is:" + csvHeaders);
            //get the synopsis identifier which is set when SynopsisProject API is called.
            csvFileName = getSynopsisIdentifier();
            // With identifier "Sales", the name is built by appendExtension from "Sales" and
            // "Enriched.csv"; a null or empty identifier, meaning getSynopsisProject has not
            // succeeded on this instance, leads to a temp file instead.
            if (csvFileName != null && !csvFileName.isEmpty()) {
                csvFileName =
                        SynopsisUtil.appendExtension(csvFileName, "Enriched.csv");
                // The fixed name is reused on each call, so a second call for the same project
                // overwrites the earlier data file.
                file =
                        new File(folderPath + File.separator + csvFileName);
                // delete on exit of app
                file.deleteOnExit();
                CommonLoggingUtils.logInfo(LOG_CLASS, "createSynopsisData",
                                           "csvFileName is:" + csvFileName +
                                           ",folderPath:" + folderPath);
            } else {
                //in case if SynopsisIdentifier is not set, create a temp file instead.
                file =
                        File.createTempFile("Synopsis_Data_", ".csv", new File(folderPath + File.separator));
                // delete on exit of app
                file.deleteOnExit();
                // createTempFile picks a unique name that starts with "Synopsis_Data_" and ends
                // with ".csv" inside the cache folder, so repeated calls never collide.
                CommonLoggingUtils.logInfo(LOG_CLASS, "createSynopsisData",
                                           "Could not find csvFileName inside else,file name is:" +
                                           file.getName());
            }

            // Opening the stream with append set to false truncates any existing file of the same
            // name before the header is written.
            fileOutputStream = new FileOutputStream(file, false);
            /* create string with comma separated csv header fields (csvHeaders). */
            String rowString = String.join(",", csvHeaders);
            //write the csv header string to the file.
            fileOutputStream.write(rowString.getBytes());
            //set the data file name inside OracleMobileSynopsisWriteDataCursor bean.
            writeCursor.setOutputCSVDataFileName(file.getName());
            // On success the method returns from here, after the finally block has closed the
            // stream; the exit log near the end runs only on the exception paths.
            return writeCursor;
        } catch (FileNotFoundException e) {
            // Raised when the file cannot be opened for writing, for example when the cache folder
            // does not exist.
            SynopsisUtil.displayErrorMessage(CommonUtilBean.getMessageFailSafe("ACO_SYNOPSIS_GET_PROJECT_ERROR"));
            CommonLoggingUtils.logException(LOG_CLASS, "createSynopsisData", e);
        } catch (java.lang.Exception e) {
            SynopsisUtil.displayErrorMessage("createSynopsisData", e);
            CommonLoggingUtils.logException(LOG_CLASS, "createSynopsisData", e);


        } finally {
            // Closing the stream here flushes the header to disk before the caller appends rows or
            // packs the file.
            SynopsisUtil.closeQuietly(fileOutputStream);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, "createSynopsisData");
        // Reached only after an exception, returning the cursor without a data file name.
        return writeCursor;

    }

    /**
     * This method will create a synopsisProject based on the metadata passed into the
     * method, and using the CSV data file represented by the OracleMobileSynopsisWriteDataCursor.
     *
     * @param oracleMobileSynopsisMetadataFile metadata holding the Synopsis metadata in JSON format.
     * @param oracleMobileSynopsisCSVFile OracleMobileSynopsisWriteDataCursor object referring to the CSV data file.
     * @return Created Synopsis Project object.
     **/

    public OracleMobileSynopsisProject createSynopsisProject(OracleMobileSynopsisMetadata oracleMobileSynopsisMetadataFile,
                                                             OracleMobileSynopsisWriteDataCursor oracleMobileSynopsisCSVFile) {
        final String LOG_METHOD = "createSynopsisProject";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "createSynopsisProject");

        ZipOutputStream outputStream = null;
        // Returned even when packing fails; it then holds whatever file name was set before the
        // failure.
        OracleMobileSynopsisProject oracleMobileSynopsisProject =
            new OracleMobileSynopsisProject();
        String folderPath = SynopsisUtil.getPathToCacheFolder();
        File file = null;
        BufferedReader bufferedReader = null;
        // Collects the whole CSV file in memory before it is written into the archive.
        StringBuilder csvDataBuilder = new StringBuilder();

        String synFileName = null;
        String csvName = null;
        String jsonName = null;

        // Reading metaData through a null metadata argument throws NullPointerException here,
        // before any file is created, and is handled by the generic catch.
        try {
            //get the json data byte array.
            byte[] jsonData = oracleMobileSynopsisMetadataFile.metaData.getBytes();

            //get the synopsis file name which is set when SynopsisProject API is called.
            synFileName = getSynopsisFileName();
            CommonLoggingUtils.logInfo(LOG_CLASS, "createSynopsisProject",
                                       "Inside createSynopsisProject synFileName:" +
                                       synFileName + ",folderPath:" +
                                       folderPath);

            // Either branch leaves file pointing at a fresh archive path, and its name is stored
            // on the project bean before any entry is written, so the bean carries the name even
            // if packing fails later.
            if (synFileName != null && !synFileName.isEmpty()) {
                //remove special characters inside synopsis file name if present.
                synFileName = SynopsisUtil.removeSpecialCharacters(synFileName);
                //append .syn extension to file
                synFileName =
                        SynopsisUtil.appendExtension(synFileName, "Enriched.syn");
                //create new file in cache location.

                file = new File(folderPath + File.separator + synFileName);
                // delete on exit of app
                file.deleteOnExit();
                CommonLoggingUtils.logInfo(LOG_CLASS, "createSynopsisProject",
                                           "synFileName:" + synFileName +
                                           ",folderPath:" + folderPath);
            } else {
                //in case if synopsisFileName is not set, create a temp file instead.
                file =
                        File.createTempFile("Synopsis_Report_", ".syn", new File(folderPath + File.separator));
                // createTempFile produces a unique name that starts with "Synopsis_Report_" and
                // ends with ".syn" in the cache folder.
                CommonLoggingUtils.logInfo(LOG_CLASS, "createSynopsisProject",
                                           "New synopsis syn file is created with name:" +
                                           file.getName());
                // delete on exit of app
                file.deleteOnExit();
            }
            //set synopsis project name back to OracleMobileSynopsisProject bean.
            oracleMobileSynopsisProject.setCreatedSynopsisFileName(file.getName());
            //create zip file from the synopsis file created above.
            outputStream =
                    new ZipOutputStream(new FileOutputStream(file, false));
            //get the synopsis identifier which is set when SynopsisProject API is called.
            jsonName = getSynopsisIdentifier();
            // The JSON entry takes its name from the same identifier as the CSV file; with
            // identifier "Sales", appendExtension receives "Sales" and ".json".
            if (jsonName != null && !jsonName.isEmpty()) {
                jsonName = SynopsisUtil.appendExtension(jsonName, ".json");
                CommonLoggingUtils.logInfo(LOG_CLASS, "createSynopsisProject",
                                           "packing json with name:" +
                                           jsonName);
            } else {

                //in case if synopsisIdentifier is not set, use a default entry name.
                jsonName = "synopsisData.json";

                CommonLoggingUtils.logInfo(LOG_CLASS, "createSynopsisProject",
                                           "In else,packing json with name:" +
                                           jsonName);
            }
            //create zip entry and add it to zip file and write the json data string.
            ZipEntry jsonEntry = new ZipEntry(jsonName);
            // The metadata JSON is always the first entry in the archive, followed by the CSV.
            outputStream.putNextEntry(jsonEntry);
            //write the json data string to output stream.
            outputStream.write(jsonData, 0, jsonData.length);

            //get the synopsis identifier which is set when SynopsisProject API is called.
            csvName = getSynopsisIdentifier();
            // Uses the same identifier as the JSON entry, so both entries share a base name;
            // without an identifier they become synopsisData.json and synopsisData.csv.
            if (csvName != null && !csvName.isEmpty()) {
                csvName = SynopsisUtil.appendExtension(csvName, ".csv");
                CommonLoggingUtils.logInfo(LOG_CLASS, "createSynopsisProject",
                                           "packing csvName with name:" +
                                           csvName);
            } else {
                //in case if synopsisIdentifier is not set, use a default entry name.
                csvName = "synopsisData.csv";

                CommonLoggingUtils.logInfo(LOG_CLASS, "createSynopsisProject",
                                           "In else,packing csvName with name:" +
                                           csvName);
            }
            //create zip entry and add it to zip file and write the csv data string.
            ZipEntry csvEntry = new ZipEntry(csvName);
            // Starting a new entry on a ZipOutputStream closes the current one, so the JSON entry
            // is finished here without an explicit closeEntry call.
            outputStream.putNextEntry(csvEntry);


            // The data file is located by the name stored in the write cursor, so the cursor must
            // come from a successful createSynopsisData call; a null name produces a path ending
            // in "null", which fails with FileNotFoundException.
            bufferedReader =
                    new BufferedReader(new FileReader(folderPath + File.separator +
                                                      oracleMobileSynopsisCSVFile.getOutputCSVDataFileName()));

            String temp;
            //get the csv data which is stored in cache folder and append it using StringBuilder.
            while ((temp = bufferedReader.readLine()) != null) {
                csvDataBuilder.append(temp);
                // readLine drops each line terminator, so one platform separator is added back
                // after every line; a header written without a trailing newline therefore gains
                // one, and mixed line endings become uniform.
                csvDataBuilder.append(System.lineSeparator());
            }
            //write the csv data string to output stream.
            byte[] csvData = csvDataBuilder.toString().getBytes();
            // The CSV bytes use the platform default charset, the same one getBytes used for the
            // JSON metadata.
            outputStream.write(csvData, 0, csvData.length);

            //close current zip entry.
            outputStream.closeEntry();
        } catch (FileNotFoundException e) {
            //in case if file is not found.
            SynopsisUtil.displayErrorMessage(CommonUtilBean.getMessageFailSafe("ACO_SYNOPSIS_GET_PROJECT_ERROR"));
            // A missing data file leads here, but the archive has already been opened, so the .syn
            // file can be left holding only the JSON entry.
            CommonLoggingUtils.logException(LOG_CLASS, "createSynopsisProject", e);
        }
        //in case if exception occured
        catch (Exception e) {
            SynopsisUtil.displayErrorMessage("createSynopsisProject", e);
            CommonLoggingUtils.logException(LOG_CLASS, "createSynopsisProject",
                                            e);
        } finally {
            // The reader is closed first, then the zip stream; closing the zip stream finishes the
            // archive, so the .syn file is complete only after this point.
            SynopsisUtil.closeQuietly(bufferedReader);
            SynopsisUtil.closeQuietly(outputStream);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, "createSynopsisProject");
        // The caller gets the bean with the created file name, or the unset bean if the failure
        // came before a name was chosen.
        return oracleMobileSynopsisProject;
    }

    /**
     * This method gets the rows associated with a particular table name, to be used by JavaScript
     * code that may be bundled with the Synopsis Project.
     *
     * @param tableName string representing the table name the rows are to be retrieved for.
     * @param coulmnNames array of column names to be retrieved from each row.
     * @return OracleMobileSynopsisReadDataCursor will be returned which will have the query data
     * stored in the class.
     **/

    public OracleMobileSynopsisReadDataCursor query(String tableName,
                                                    String[] coulmnNames) {
        final String LOG_METHOD = "query";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "query");
        CommonLoggingUtils.logInfo(LOG_CLASS, "query",
                                   "Query Api is invoked with table name:" +
                                   tableName + " ," + "and columns:" +
                                   coulmnNames);
        // This list is passed empty, while the by-id queries seed theirs with "default".
        ArrayList<String> queryNameAccount = new ArrayList<String>();
        CGBaseDataControl cgBaseDataControl = new CGBaseDataControl();
        OracleMobileSynopsisReadDataCursor oracleMobileSynopsisReadDataCursor =
            new OracleMobileSynopsisReadDataCursor();
        List<String> dataList = null;

        try {
            //validate if table name is empty
            SynopsisUtil.validateInputStringForNull(tableName,
                                                    CommonUtilBean.getMessageFailSafe("ACO_SYNOPSIS_TABLE_NAME_ERROR"));
            //validate if column names array is empty
            SynopsisUtil.validateInputColumnArray(coulmnNames);
            // Arrays.asList gives a fixed-size view backed by the caller's array, so the data
            // control sees exactly the requested columns in the same order.
            List<String> columnList = Arrays.asList(coulmnNames);
            //append Canonical to table name as the getTableData VO is of type <tablename>Canonical
            tableName = appendCanonical(tableName);
            //call Application Module layer to get Table data.
            dataList =
                    cgBaseDataControl.getTableData(tableName, queryNameAccount,
                                                   columnList);
            // The cursor holds the list exactly as the data control returned it, so each entry is
            // one string in the format that getTableData produces.
            oracleMobileSynopsisReadDataCursor.setCsvData(dataList);
        }
        //unknown table name exception will be caught here.
        catch (UnknownTypeException e) {
            // The exception message is appended to the localized prefix so the user can see which
            // table name was not recognised.
            SynopsisUtil.displayErrorMessage(CommonUtilBean.getMessageFailSafe("ACO_SYNOPSIS_INTEGR_API_INVOCA") +
                                             e.getMessage());
            CommonLoggingUtils.logMethodExit(LOG_CLASS, "query");
        }
        //incase one or more attribute names are not found(valid)
        catch (NullPointerException e) {
            // Missing or invalid column names are reported through this branch with the same
            // prefix as an unknown table.
            SynopsisUtil.displayErrorMessage(CommonUtilBean.getMessageFailSafe("ACO_SYNOPSIS_INTEGR_API_INVOCA") +
                                             e.getMessage());
            CommonLoggingUtils.logException(LOG_CLASS, "query", e);

        } catch (Exception e) {
            SynopsisUtil.displayErrorMessage("query", e);
            CommonLoggingUtils.logException(LOG_CLASS, "query", e);

        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "query");
        // After any failure the cursor is returned without data set, so script code should test
        // the cursor before reading it.
        return oracleMobileSynopsisReadDataCursor;
    }
    /**
     * This method gets the rows associated with a particular child table name (hierarchical
     * table).
     *
     * @param tableName string representing the parent table name the children rows are to be
     * retrieved for.
     * @param childName string representing the name of the children the rows are to be
     * retrieved for.
     * @param coulmnNames array of column names to be retrieved from each row.
     * @return OracleMobileSynopsisReadDataCursor will be returned which will have the query data
     * stored in the class.
     **/


    public OracleMobileSynopsisReadDataCursor queryChildren(String tableName,
                                                            String childName,
                                                            String[] coulmnNames) {
        final String LOG_METHOD = "queryChildren";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "queryChildren");
        CommonLoggingUtils.logInfo(LOG_CLASS, "queryChildren",
                                   "QueryChildren Api is invoked with table name:" +
                                   tableName + " , childName:" + childName +
                                   " " + ",and columns:" + coulmnNames);
        // As in query, no query name is passed, so the children are fetched without one.
        ArrayList<String> queryNameAccount = new ArrayList<String>();
        CGBaseDataControl cgBaseDataControl = new CGBaseDataControl();

        OracleMobileSynopsisReadDataCursor oracleMobileSynopsisReadDataCursor =
            new OracleMobileSynopsisReadDataCursor();

        List<String> dataList = null;

        try {
            //validate if table name is empty
            SynopsisUtil.validateInputStringForNull(tableName,
                                                    CommonUtilBean.getMessageFailSafe("ACO_SYNOPSIS_TABLE_NAME_ERROR"));
            //validate if child name is empty
            SynopsisUtil.validateInputStringForNull(childName,
                                                    CommonUtilBean.getMessageFailSafe("ACO_SYNOPSIS_INTEGRATION_CHILD"));
            //validate if column names array is empty
            SynopsisUtil.validateInputColumnArray(coulmnNames);
            // The column order the caller supplies is kept as-is in the list given to the data
            // control.
            List<String> columnList = Arrays.asList(coulmnNames);
            //append Canonical to table name as the getTableData VO is of type <tablename>Canonical
            tableName = appendCanonical(tableName);
            //call Application Module layer to get Child table data.
            dataList =
                    cgBaseDataControl.getChildrenData(tableName, childName, queryNameAccount,
                                                      columnList);
            // Stores whatever the data control returned for the child relation.
            oracleMobileSynopsisReadDataCursor.setCsvData(dataList);
        }
        catch (UnknownTypeException e) {
            // Raised when the table with "Canonical" appended is not a known type; the child name
            // itself is checked in the next step by the data control.
            SynopsisUtil.displayErrorMessage(CommonUtilBean.getMessageFailSafe("ACO_SYNOPSIS_INTEGR_API_INVOCA") +
                                             e.getMessage());
            CommonLoggingUtils.logMethodExit(LOG_CLASS, "queryChildren");
        }
        catch (NullPointerException e) {
            SynopsisUtil.displayErrorMessage(CommonUtilBean.getMessageFailSafe("ACO_SYNOPSIS_INTEGR_API_INVOCA") +
                                             e.getMessage());
            CommonLoggingUtils.logException(LOG_CLASS, "queryChildren", e);
        } catch (Exception e) {
            SynopsisUtil.displayErrorMessage("queryChildren", e);
            CommonLoggingUtils.logException(LOG_CLASS, "queryChildren", e);

        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "queryChildren");
        // The cursor comes back empty when any validation or lookup fails.
        return oracleMobileSynopsisReadDataCursor;
    }

    /**
     * This method gets the child rows associated with a particular parent table name and ID
     * value, to be used by JavaScript code that may be bundled with the Synopsis Project.
     *
     * @param tableName string representing the parent table name.
     * @param primaryValue string representing the ID value used as the primary key in the table.
     * @param childName string representing the name of the children the rows are to be
     * retrieved for.
     * @param coulmnNames String []array of column names to be retrieved from each row.
     * @return OracleMobileSynopsisReadDataCursor will be returned which will have the query data
     * stored in the class.
     **/
    public OracleMobileSynopsisReadDataCursor queryByIdChildren(String tableName,
                                                                String primaryValue,
                                                                String childName,
                                                                String[] coulmnNames) {
        final String LOG_METHOD = "queryByIdChildren";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "queryByIdChildren");
        CommonLoggingUtils.logInfo(LOG_CLASS, "queryByIdChildren",
                                   "queryByIdChildren Api is invoked with table name:" +
                                   tableName + " , primaryValue:" +
                                   primaryValue + " , childName:" + childName +
                                   " " + ",and columns:" + coulmnNames);
        ArrayList<String> queryNameAccount = new ArrayList<String>();
        // The by-id queries pass a single "default" query name, unlike the plain table and
        // children queries.
        queryNameAccount.add("default");

        OracleMobileSynopsisReadDataCursor oracleMobileSynopsisReadDataCursor =
            new OracleMobileSynopsisReadDataCursor();

        try {
            //validate if table name is empty
            SynopsisUtil.validateInputStringForNull(tableName,
                                                    CommonUtilBean.getMessageFailSafe("ACO_SYNOPSIS_TABLE_NAME_ERROR"));
            //validate if child name is empty
            SynopsisUtil.validateInputStringForNull(childName,
                                                    CommonUtilBean.getMessageFailSafe("ACO_SYNOPSIS_INTEGRATION_CHILD"));
            //validate if primaryValue is empty
            SynopsisUtil.validateInputStringForNull(primaryValue,
                                                    CommonUtilBean.getMessageFailSafe("ACO_SYNOPSIS_INTEGRATION_FIELD"));
            //validate if column names array is empty
            SynopsisUtil.validateInputColumnArray(coulmnNames);
            // For tableName "Organization", appendDetail gives "OrganizationDetail", getPrimaryKey
            // maps that to "partyId", and the key passed on becomes "#{pageFlowScope.partyId}".
            List<String> columnList = Arrays.asList(coulmnNames);
            //append Detail to table name as the VO is of type <tablename>Detail
            tableName = appendDetail(tableName);
            // primary key differs at VO level and parent caller , hence get the column name of VO.
            String primaryKey = getPrimaryKey(tableName);
            // The key is passed as a "#{pageFlowScope.<key>}" expression rather than a bare
            // attribute name, and primaryValue is sent alongside it.
            primaryKey = new StringBuffer("#{pageFlowScope.").append(primaryKey).append("}").toString();
            //call Application Module layer to get Child table data.
            CGBaseDataControl cgBaseDataControl = new CGBaseDataControl();
            // The data control is created only after all validation passes, unlike the other query
            // methods.
            List<String> dataList =
                cgBaseDataControl.getChildrenDataById(tableName, childName, primaryKey,
                                                      primaryValue, queryNameAccount, columnList);
            // The cursor holds the child rows for the one parent row that matches primaryValue.
            oracleMobileSynopsisReadDataCursor.setCsvData(dataList);
        }
        catch (UnknownTypeException e) {
            SynopsisUtil.displayErrorMessage(CommonUtilBean.getMessageFailSafe("ACO_SYNOPSIS_INTEGR_API_INVOCA") +
                                             e.getMessage());
            CommonLoggingUtils.logMethodExit(LOG_CLASS, "queryByIdChildren");
        }
        catch (NullPointerException e) {
            SynopsisUtil.displayErrorMessage(CommonUtilBean.getMessageFailSafe("ACO_SYNOPSIS_INTEGR_API_INVOCA") +
                                             e.getMessage());
            CommonLoggingUtils.logException(LOG_CLASS, "queryByIdChildren", e);
        }
        catch (Exception e) {
            SynopsisUtil.displayErrorMessage("queryByIdChildren", e);
            CommonLoggingUtils.logException(LOG_CLASS, "queryByIdChildren", e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "queryByIdChildren");
        // Returns the same cursor object whether or not data was set.
        return oracleMobileSynopsisReadDataCursor;
    }

    /**
     * This method gets the rows associated with a particular table name and ID value, to be used
     * by JavaScript code that may be bundled with the Synopsis Project.
     *
     * @param tableName string representing the table name the rows are to be retrieved for.
     * @param primaryValue string representing the ID value used as the primary key in the table.
     * @param coulmnNames String []array of column names to be retrieved from each row.
     * @return OracleMobileSynopsisReadDataCursor will be returned which will have the query data
     * stored in the class.
     **/

    public OracleMobileSynopsisReadDataCursor queryById(String tableName,
                                                        String primaryValue,
                                                        String[] coulmnNames) {
        final String LOG_METHOD = "queryById";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "queryById");
        CommonLoggingUtils.logInfo(LOG_CLASS, "queryById",
                                   "queryById Api is invoked with table name:" +
                                   tableName + " , primaryValue:" +
                                   primaryValue + " " +
                                   ",and columns:" + coulmnNames);
        ArrayList<String> queryNameAccount = new ArrayList<String>();
        // Uses the same "default" query name as queryByIdChildren.
        queryNameAccount.add("default");
        CGBaseDataControl cgBaseDataControl = new CGBaseDataControl();

        OracleMobileSynopsisReadDataCursor oracleMobileSynopsisReadCursor =
            new OracleMobileSynopsisReadDataCursor();
        try {
            //validate if table name is empty
            SynopsisUtil.validateInputStringForNull(tableName,
                                                    CommonUtilBean.getMessageFailSafe("ACO_SYNOPSIS_TABLE_NAME_ERROR"));
            //validate if primaryValue is empty
            SynopsisUtil.validateInputStringForNull(primaryValue,
                                                    CommonUtilBean.getMessageFailSafe("ACO_SYNOPSIS_INTEGRATION_FIELD"));
            //validate if column names array is empty
            SynopsisUtil.validateInputColumnArray(coulmnNames);
            List<String> columnList = Arrays.asList(coulmnNames);
            //append Detail to table name as the VO is of type <tablename>Detail
            tableName = appendDetail(tableName);
            // primary key differs at VO level and parent caller , hence get the column name of VO.
            String primaryKey = getPrimaryKey(tableName);
            // Builds the same expression form as queryByIdChildren, for example
            // "#{pageFlowScope.itemKey}" for any table that falls through to the default key.
            primaryKey = new StringBuilder("#{pageFlowScope.").append(primaryKey).append("}").toString();

            // Looks up rows in the "Detail" view instead of the "Canonical" view used by query,
            // and filters them by the primary-key expression and value.
            List<String> dataList =
                cgBaseDataControl.getTableDataById(tableName, primaryKey,
                                                   primaryValue, queryNameAccount,
                                                   columnList);

            oracleMobileSynopsisReadCursor.setCsvData(dataList);
            // On success the method returns here and skips the final return; the exit log in this
            // path is never written.
            return oracleMobileSynopsisReadCursor;
        }
        //unknown table name exception will be caught here.
        catch (UnknownTypeException e) {
            SynopsisUtil.displayErrorMessage(CommonUtilBean.getMessageFailSafe("ACO_SYNOPSIS_INTEGR_API_INVOCA") +
                                             e.getMessage());
            CommonLoggingUtils.logMethodExit(LOG_CLASS, "queryById");
        }
        //incase one or more attribute names are not found(valid)
        catch (NullPointerException e) {
            SynopsisUtil.displayErrorMessage(CommonUtilBean.getMessageFailSafe("ACO_SYNOPSIS_INTEGR_API_INVOCA") +
                                             e.getMessage());
            CommonLoggingUtils.logException(LOG_CLASS, "queryById", e);
        } catch (Exception e) {
            SynopsisUtil.displayErrorMessage("queryById", e);
            CommonLoggingUtils.logMethodExit(LOG_CLASS, "queryById");
        }
        // Reached only after one of the catches, with the cursor left without data.
        return oracleMobileSynopsisReadCursor;
    }

    /**
     * This method displays a customized error message to the user.
     *
     * @param message string representing the error message to be displayed to the user.
     **/

    public void setSynopsisDisplayErrorString(String message) {
        final String LOG_METHOD = "setSynopsisDisplayErrorString";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,
                                          "setSynopsisDisplayErrorString");
        CommonLoggingUtils.logInfo(LOG_CLASS, "setSynopsisDisplayErrorString",
                                   "setSynopsisDisplayErrorString error message is:" +
                                   message);
        try {
            // Shows the caller's text directly, so script code can raise its own message through
            // the injected "oracleMobile" object.
            SynopsisUtil.displayErrorMessage(message);
        } catch (Exception e) {
            SynopsisUtil.displayErrorMessage("setSynopsisDisplayErrorString", e);
            CommonLoggingUtils.logMethodExit(LOG_CLASS,
                                             "setSynopsisDisplayErrorString");
        }
    }


    /**
     * Appends the suffix without a separator, so "Activity" becomes "ActivityCanonical"; a null
     * tableName would throw, which is why callers validate it first.
     */
    private String appendCanonical(String tableName) {
        String canonical = "Canonical";
        tableName = tableName.concat(canonical);
        return tableName;
    }

    /**
     * Appends the suffix without a separator, so "Activity" becomes "ActivityDetail", the form
     * getPrimaryKey switches on.
     */
    private String appendDetail(String tableName) {
        String detail = "Detail";
        tableName = tableName.concat(detail);
        return tableName;
    }

    /**
     * Maps a "Detail" view name to the attribute that serves as its key; the name passed in
     * already carries the "Detail" suffix, so for "__oraco__promotion_c" the lookup key becomes
     * "__oraco__promotion_cdetail" and the result is "promotionId".
     */
    private String getPrimaryKey(String tableName) throws SynopsisException {
        if (tableName != null && !tableName.isEmpty()) {
            // Lowercasing makes the match case-insensitive, so "OrganizationDetail" and
            // "organizationdetail" both resolve to "partyId".
            switch (tableName.toLowerCase()) {
            case "activitydetail":
                return "itemKey";
            case "organizationdetail":
                return "partyId";
            case "__oraco__inventory_cdetail":
                return "itemKey";
            case "__oraco__promotion_cdetail":
                return "promotionId";
            case "__oraco__combogroupdsd_cdetail":
                return "comboGroupId";
            case "__oraco__shoppingcart_cdetail":
                return "rowKey";
            case "__oraco__orderdsd_cdetail":
                return "itemKey";
            case "__oraco__creditlinedsd_cdetail":
                return "itemKey";
            case "__oraco__creditnotedsd_cdetail":
                return "itemKey";
            case "__oraco__productassortment_cdetail":
                return "prodAssortmentId";
            case "__oraco__prodassortmentline_cdetail":
                return "itemKey";
            case "__oraco__priorityportfolio_cdetail":
                return "priorityPortfolioId";
            case "__oraco__productgroup_cdetail":
                return "productGroupId";
            case "resourcedetail":
                return "itemKey";
            case "__oraco__routeinventory_cdetail":
                return "itemKey";
            case "__oraco__route_cdetail":
                return "itemKey";
            case "__oraco__routecheckinhist_cdetail":
                return "RouteId";
            case "__oraco__distributecentre_cdetail":
                return "DistributionCentreId";
            case "__oraco__paymentdsd_cdetail":
                return "itemKey";
            case "__oraco__document_cdetail":
                return "DocumentId";
            case "__oraco__expense_cdetail":
                return "ExpenseId";
            case "__oraco__shoppingcartdsd_cdetail":
                return "ShoppingCartAccountId";
            case "persondetail":
                return "itemKey";
            case "productsdetail":
                return "InventoryItemId";
            case "__oraco__merchlocation_cdetail":
                return "MerchLocationId";
            case "__oraco__bankdeposit_cdetail":
                return "DocumentReferenceNumber";
            case "__oraco__accounttaskdetails_cdetail":
                return "accountTaskDetailsId";
            // Any view not listed, including mistyped names, falls back to "itemKey" instead of
            // failing, so an unknown table is only detected later by the data control.
            default:
                return "itemKey";
            }
        }
        // Reached only for a null or empty name, which the by-id callers never pass because they
        // append "Detail" first.
        throw new SynopsisException(CommonUtilBean.getMessageFailSafe("ACO_SYNOPSIS_TABLE_NAME_ERROR"));
    }


    /**
     * Copies the names into a new ArrayList, so the result can grow and is independent of the list
     * passed in.
     */
    private List<String> convertToJavaList(List<String> coulmnNames) {

        List<String> columnList = new ArrayList<String>();
        for (String column : coulmnNames) {
            columnList.add(column);
        }
        return columnList;
    }


    /**
     * This method unzips the Synopsis file into the cache folder.
     *
     * @param fileName oracleMobileSynopsis project file name.
     * @return the name of the last entry extracted, or null if no entry was extracted.
     **/
    public String unzipSynopsisFile(String fileName) {
        final String LOG_METHOD = "unzipSynopsisFile()";
        // Remains null when the archive yields no entries or every entry is skipped, and
        // getSynopsisProject then passes null on as the identifier.
        String synopsisIdentifier = null;
        String folderPath = SynopsisUtil.getPathToCacheFolder();
        ZipInputStream zipStream = null;
        ZipEntry zEntry = null;
        FileOutputStream outputStream = null;
        try {

            //get the zip file
            zipStream =
                    new ZipInputStream(new FileInputStream(folderPath + File.separator +
                                                           fileName));
            //traverse through each file, read and copy it to the cache folder.
            while ((zEntry = zipStream.getNextEntry()) != null) {

                // Each entry is written to the cache folder under its own name, and the
                // canonical-path comparison below skips any entry whose resolved path falls
                // outside that folder, such as one named "../x.js".
                File entryFile = new File(folderPath + File.separator + zEntry.getName());
                //skip entries that would be written outside the cache folder
                if (!entryFile.getCanonicalPath().startsWith(new File(folderPath).getCanonicalPath() +
                                                             File.separator)) {
                    // A skipped entry is never written and does not change the returned
                    // identifier.
                    continue;
                }

                // Overwritten for every extracted entry, so the method returns the name of the
                // last one in archive order.
                synopsisIdentifier = zEntry.getName();

                // With a known size the buffer matches the entry, for example 2048 bytes for a
                // 2048-byte entry, and the loop below usually needs one full read; an unknown size
                // of -1 or an empty entry of 0 falls back to 1024 bytes and reads in chunks.
                byte[] tmpBytes;
                // if the size of the zip entry is known
                if (zEntry.getSize() > 0) {
                    // allocate size to byte array.
                    tmpBytes = new byte[(int)zEntry.getSize()];
                } else {
                    //incase size of the zip entry is unknown choose a buffer size
                    tmpBytes = new byte[1024];
                }

                // Existing files of the same name are overwritten, and no directories are created,
                // so an entry inside a folder that does not exist in the cache throws
                // FileNotFoundException and stops the whole extraction.
                outputStream =
                        new FileOutputStream(entryFile);
                // read returns -1 at the end of the current entry, not the whole archive, so the
                // loop copies exactly one entry.
                int size = 0;
                //read the zip entry and write it to the output stream.
                while ((size = zipStream.read(tmpBytes)) != -1) {
                    outputStream.write(tmpBytes, 0, size);
                }

                //flush and close the current output stream.
                outputStream.flush();
                // Each entry's stream is closed before the next entry is opened, so only the
                // stream open at the moment of a failure is left for the finally block.
                outputStream.close();
            }
            // The next getNextEntry call already closes each entry; this final call runs once
            // after the loop has ended.
            zipStream.closeEntry();
        }
        //if the synopsis file could not be found. Display alert message
        catch (FileNotFoundException e) {
            // Raised when the archive itself is missing from the cache folder or an entry file
            // cannot be created.
            SynopsisUtil.displayErrorMessage(CommonUtilBean.getMessageFailSafe("ACO_SYNOPSIS_INTEG_REPORT_EXTR"));
            CommonLoggingUtils.logException(LOG_CLASS, "unzipSynopsisFile()", e);
        }//if the synopsis file could not be read or extracted. Display alert message
        catch (IOException e) {
            // notify user using an alert
            SynopsisUtil.displayErrorMessage(CommonUtilBean.getMessageFailSafe("ACO_SYNOPSIS_INTEG_REPORT_EXTR"));
            // Covers read or write errors during extraction, including a malformed archive; any
            // entries already extracted stay on disk.
            CommonLoggingUtils.logException(LOG_CLASS, "unzipSynopsisFile()", e);
        } //if any other exception occurs. Display alert message
        catch (Exception e) {
            SynopsisUtil.displayErrorMessage("unzipSynopsisFile()", e);
            CommonLoggingUtils.logException(LOG_CLASS, "unzipSynopsisFile()", e);
        } finally {
            // Closing the zip stream also closes the underlying FileInputStream opened on the
            // archive.
            SynopsisUtil.closeQuietly(zipStream);
            SynopsisUtil.closeQuietly(outputStream);
        }
        // On failure this still returns the name of the last entry written before the error, or
        // null, so getSynopsisProject can proceed with a partial identifier.
        return synopsisIdentifier;
    }
}
