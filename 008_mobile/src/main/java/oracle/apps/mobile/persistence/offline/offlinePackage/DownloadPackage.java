/*
 * Downloads offline data packages prepared on the server and loads them into the local offline
 * cache. processPackages reads the package settings, may start a background LOV load whose
 * executor it hands to the callback, and fetches the object holding the packages from the server.
 * For each configured package it lists that object's notes that carry the unread type code,
 * downloads each note's NoteTxt enclosure, parses it, and then patches the note to the completed
 * type code. The parser walks one shared StAX reader through nested inner classes, and each of
 * them consumes events up to its own end tag. Each call reaches the callback's
 * endedDownloadProcess once.
 */
package oracle.apps.mobile.persistence.offline.offlinePackage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.RestBasedProvider;
import oracle.apps.mobile.persistence.TypeDefinition;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.adfbc.AdfBCLink;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.persistence.offline.LOVLoader;
import oracle.apps.mobile.persistence.offline.OfflineException;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.ui.bean.ApplicationConfiguration;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadPackage
{
	private static ADFMobileLogger logger = ADFMobileLogger.createLogger(DownloadPackage.class);
	
	/**
	 * The version attribute on the root must equal this string exactly; tag and attribute names
	 * are matched ignoring case, but this value is not. A missing or different version makes parse
	 * throw.
	 */
	private static final String DOWNLOAD_VERSION = "1.0";
	
	private static final String DOWNLOAD_TAG = "download";
	private static final String VERSION_ATTRIBUTE = "version";

	private static final String COLLECTION_TAG = "collection";

	/**
	 * Null when the no-argument constructor is used. Every use checks for null, so the run then
	 * proceeds with no completion notice and no executor tracking.
	 */
	private IDownloadPackageCallback callback = null;
	
	public DownloadPackage() {}
	
	public DownloadPackage(IDownloadPackageCallback callback)
	{
		this.callback = callback;
	}
	
	// *****************************************************************************************************************
	// ***** refresh request methods
	// *****************************************************************************************************************
	
	public void processPackages()
	{
		// Each exit reports completion once. The early returns inside the try call
		// downloadProcessComplete themselves, while the normal end and any caught exception fall
		// through to the call after the try.
		try
		{
			if (Utility.isOffline())
			{
				downloadProcessComplete();
				return;
			}
				
			// The settings come from the static offlineSettings map. Without a packageConfig
			// entry, nothing is downloaded and no LOVs are loaded.
			ApplicationConfiguration.PackageConfig packageConfig = (ApplicationConfiguration.PackageConfig)ApplicationConfiguration.offlineSettings.get("packageConfig");
			if (packageConfig == null)
			{
				downloadProcessComplete();
				if (logger.isLoggable(Level.INFO)) logger.info("DownloadPackage.processPackages() no packageConfig");
				return;
			}
			
			// fetch static LOVs - seed data
			if (packageConfig.getLOVsToBeFetched().size() > 0)
			{
				// The LOV load runs on its own single-thread executor and is not waited for.
				// Handing the executor to the callback lets its owner track it; with no callback,
				// nothing here keeps a reference to it.
				Thread threadFetchLOVs = new Thread(new LOVLoader(TypeLibrary.getInstance(),packageConfig.getLOVsToBeFetched()));
				ExecutorService threadFetchLOVsExec = Executors.newSingleThreadExecutor();
				threadFetchLOVsExec.execute(threadFetchLOVs);
				if (callback!=null) callback.addExecutor(threadFetchLOVsExec);
			}
			
			String targetType = packageConfig.getTargetType();
			ArrayList<ApplicationConfiguration.DownloadPackage> downloadPackages = packageConfig.getDownloadPackages();
			// This check comes after the LOV load is started, so a missing target type or an empty
			// package list still leaves that load running.
			if (targetType == null || downloadPackages == null || downloadPackages.size() == 0)
			{
				downloadProcessComplete();
				if (logger.isLoggable(Level.SEVERE)) logger.severe("DownloadPackage.processPackages() cannot find targetType or download packages in app configuration");
				return;
			}
			
			// use ADF BC, REST interface and rest entity soft status to 
			// find all the unconsumed download packages
			
			// fetch the single object that holds all the packages
			PersistenceObject po = PackageUtilities.fetchObjectHoldingPackages(targetType);
			// fetchObjectHoldingPackages returns null both when the remote query finds no row and
			// when it fails.
			if (po == null)
			{
				downloadProcessComplete();
				return;
			}
			
			processDownloadNotes(po,downloadPackages);

		}
		catch (Exception e)
		{
			if (logger.isLoggable(Level.SEVERE)) logger.severe("DownloadPackage.processPackages() " + e.toString());
			if (logger.isLoggable(Level.SEVERE)) e.printStackTrace();
		}
		
		downloadProcessComplete();
	}
	
	/**
	 * Exceptions from the callback are swallowed so that they cannot escape processPackages.
	 */
	private void downloadProcessComplete()
	{
		try
		{
			if (callback!=null) callback.endedDownloadProcess();
		}
		catch (Exception e) {}		
	}
	
	private void processDownloadNotes(PersistenceObject po,ArrayList<ApplicationConfiguration.DownloadPackage> downloadPackages)
	{
		try
		{
			String connectionName = "";
			TypeDefinition tdef = po.getTypeDefinition();
			if (tdef instanceof AdfBCTypeDefinition)
			{
				AdfBCTypeDefinition adfbcDef = (AdfBCTypeDefinition) tdef;
				connectionName = adfbcDef.getConnectionName();
			}
			// Only an ADF BC type definition supplies a connection name. Any other type, or a null
			// or empty name, throws here; the throw is logged as a warning and every package is
			// skipped.
			if (connectionName == null || connectionName.length() == 0) throw new Exception("connectionName not found");
			
			// The holding object's self link is the base URL for every note query below.
			AdfBCLink objectSelfLink = po.getSelfLink();
			
			// Packages are handled in configured order. processDownloadNotesFor catches its own
			// failures, so one failing package does not stop the packages after it.
			for (int i=0;i<downloadPackages.size();i++)
			{
				ApplicationConfiguration.DownloadPackage dpConfig = downloadPackages.get(i);
				processDownloadNotesFor(objectSelfLink,connectionName,dpConfig);
			}
		}
		catch (Exception e)
		{
			if (logger.isLoggable(Level.WARNING)) logger.warning("DownloadPackage.processDownloadNotes() " + e.toString());
			if (logger.isLoggable(Level.WARNING)) e.printStackTrace();
		}
	}
	
	private void processDownloadNotesFor(AdfBCLink selfLink,String connectionName,ApplicationConfiguration.DownloadPackage dpConfig)
	{
		// fetch the list of download notes (attachments) for this object which
		// are in the right state and process them
		JSONObject notes = fetchNoteList(selfLink,connectionName,dpConfig);
		// A null result means fetchNoteList logged a failed request.
		if (notes==null) return;
		
		try
		{
			JSONArray items = notes.getJSONArray("items");
			if (items==null) return;
			
			// A failure while fetching, parsing or marking one note is logged and the remaining
			// notes of this package are still processed. Notes already patched stay marked as read.
			for (int i=0;i<items.length();i++)
			{
				JSONObject item = items.getJSONObject(i);
				JSONArray links = item.getJSONArray("links");
				String noteLink = "";
				String enclosureLink = "";
				// Within each note's links, the link with rel "self" gives the URL used to patch
				// the note, and the link named NoteTxt gives the enclosure that holds the package
				// XML. If several links match, the last one wins.
				for (int l=0;l<links.length();l++)
				{
					JSONObject link = links.getJSONObject(l);
					if ("self".equalsIgnoreCase(link.getString("rel")))
						noteLink = link.getString("href");
					
					if ("NoteTxt".equalsIgnoreCase(link.getString("name")))
						enclosureLink = link.getString("href");
				}
				
				// A note without both links is skipped and keeps its unread code.
				if (noteLink==null || enclosureLink==null || noteLink.length()==0 || enclosureLink.length()==0)
				{
					logger.warning("processDownloadNotesFor failed to find note and enclosure link for a note");
				}
				else
				{
					try
					{
						InputStream is = RestBasedProvider.getAsInputStream(enclosureLink,connectionName);
						
						// parse closes the stream in its finally block, whether it succeeds or
						// fails.
						parse(is,dpConfig.getExcludeTypes());
						
						// mark the download_package as read
						String updateNotePayload = "{\"NoteTypeCode\" : \"" + dpConfig.getCompletedTypeCode() + "\"}";
						RestBasedProvider.getResponseFromPatch(noteLink,connectionName,updateNotePayload);
					}
					catch (Exception e)
					{
						if (logger.isLoggable(Level.WARNING)) logger.warning("DownloadPackage.processDownloadNotesFor() note " + noteLink + " " + e.toString());
						if (logger.isLoggable(Level.WARNING)) e.printStackTrace();
					}
				}
			}
		}
		catch (Exception e)
		{
			if (logger.isLoggable(Level.WARNING)) logger.warning("DownloadPackage.processDownloadNotesFor() " + e.toString());
			if (logger.isLoggable(Level.WARNING)) e.printStackTrace();
		}
	}
	
	// fetches the notes of the holding object that carry the unread type code
	private JSONObject fetchNoteList(AdfBCLink selfLink,String connectionName,ApplicationConfiguration.DownloadPackage dpConfig)
	{
		try
		{
			// A single request asks for at most 500 matching notes, and no further pages are
			// requested. The unread code is appended as given; for a code UNR, the URL ends in
			// /child/Note?limit=500&q=NoteTypeCode=UNR.
			String url = selfLink.getHref() + "/child/Note?limit=500&q=NoteTypeCode=" + dpConfig.getUnreadTypeCode();
			return RestBasedProvider.get(url,connectionName);
		}
		catch (Exception e)
		{
			if (logger.isLoggable(Level.WARNING)) logger.warning("DownloadPackage.fetchNoteList() " + e.toString());
			if (logger.isLoggable(Level.WARNING)) e.printStackTrace();
		}
		
		return null;
	}
	
	// *****************************************************************************************************************
	// ***** parse methods
	// *****************************************************************************************************************
	
	public void parse(InputStream is,ArrayList<String> excludeTypes)
	throws OfflineException
	{
		try
		{
			if (is == null) throw new Exception("DownloadPackage parse input stream is null");
			
			XMLInputFactory factory = XMLInputFactory.newFactory();
		    // Coalescing delivers each text node as one CHARACTERS event, which
		    // DownloadPackageFields depends on because it stores only the first text event of a
		    // field. DTD and external entity support are switched off, so the document cannot pull
		    // in outside content.
		    factory.setProperty(XMLInputFactory.IS_COALESCING,true);
		    factory.setProperty(XMLInputFactory.SUPPORT_DTD,false);
		    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,false);
		    XMLStreamReader xmlr = factory.createXMLStreamReader(is);
		    
		    // advance to the download tag
			int eventType = xmlr.next();
			if (eventType != XMLStreamConstants.START_ELEMENT || !DOWNLOAD_TAG.equalsIgnoreCase(xmlr.getName().getLocalPart()))
			{
		    	logger.severe("DownloadPackage did not find download tag");
		    	throw new OfflineException("DownloadPackage did not find download tag");
		    }

			// check the version
			boolean foundCompatibleVersion = false;
			int attributeCount = xmlr.getAttributeCount();
			String versionFound = "N/A";
			// Only the version attribute is examined; other attributes on the root are ignored.
			for (int i = 0; i < attributeCount; i++)
			{
				QName attributeName = xmlr.getAttributeName(i);
				String attributeValue = xmlr.getAttributeValue(i);
				
				if (VERSION_ATTRIBUTE.equalsIgnoreCase(attributeName.getLocalPart()))
				{
					versionFound = attributeValue;
					if (DOWNLOAD_VERSION.equals(attributeValue)) foundCompatibleVersion = true;  
				}
			}
			
			if (!foundCompatibleVersion)
			{
		    	if (logger.isLoggable(Level.SEVERE)) logger.severe("DownloadPackage incompatible package version " + versionFound);
		    	throw new OfflineException("DownloadPackage incompatible package version");
			}
			
			// only collection tags are expected below the download tag
			while (xmlr.hasNext())
			{
				eventType = xmlr.next();
				
			    if (eventType == XMLStreamConstants.START_ELEMENT)
			    {			    
				    if (COLLECTION_TAG.equalsIgnoreCase(xmlr.getName().getLocalPart()))
				    {
				    	// download tag always has top level collection
				    	DownloadPackageCollection dpc = new DownloadPackageCollection();
				    	dpc.parse(xmlr, null, excludeTypes);
				    }
					else
					{
				    	if (logger.isLoggable(Level.SEVERE))
				    		logger.severe("DownloadPackage expected tag collection but found " + xmlr.getName().getLocalPart());
				    	throw new OfflineException("DownloadPackage expected tag collection but found " + xmlr.getName().getLocalPart());
					}
			    }
			}

		}
		catch (Exception e)
		{
			if (logger.isLoggable(Level.WARNING)) logger.warning("DownloadPackage.parse() " + e.toString());
			if (logger.isLoggable(Level.WARNING)) e.printStackTrace();
			// Every failure is wrapped in a new OfflineException, including the OfflineExceptions
			// thrown above.
			throw new OfflineException("DownloadPackage parse error",e);
		}
		finally
		{
			// On a null stream this close also fails and is silently ignored, so the original
			// error is the one that propagates.
			try { is.close(); } catch (Exception e) {}			
		}
	}
	
	/**
	 * Parses one collection element, starting with the reader on its start tag and returning at
	 * its end tag. A null jo marks a top-level collection: its items become PersistenceObjects of
	 * the type named by apiName and are stored together in the offline cache. Otherwise, the
	 * items' JSON objects are collected into an array that is put into jo under apiName.
	 */
	private class DownloadPackageCollection
	{
		private static final String API_NAME_ATTRIBUTE = "apiName";
		private static final String SERVICE_PATH_ATTRIBUTE = "servicePath";

		private static final String ITEM_TAG = "item";

		public DownloadPackageCollection() {}

		public void parse(XMLStreamReader xmlr,JSONObject jo,ArrayList<String> excludeTypes)
		throws OfflineException 
		{
			try
			{
				TypeDefinition tdef = null;
				
				// get the api name and service path off the collection tag
				int attributeCount = xmlr.getAttributeCount();
				String apiName = "";
				// unused for now
				String servicePath = "";
				for (int i = 0; i < attributeCount; i++)
				{
					QName attributeName = xmlr.getAttributeName(i);
					String attributeValue = xmlr.getAttributeValue(i);
					
					if (API_NAME_ATTRIBUTE.equalsIgnoreCase(attributeName.getLocalPart()))
						apiName = attributeValue;
	
					if (SERVICE_PATH_ATTRIBUTE.equalsIgnoreCase(attributeName.getLocalPart()))
						servicePath = attributeValue;
				}
				
				boolean topLevel = false;				
				CollectionOfPersistenceObjects pos = null;
				JSONArray ja = null;
				
				if (jo == null)
				{
					// this is a top level call - collection
					
					// prepare a PO especially for this data
					topLevel = true;
					TypeLibrary tlib = TypeLibrary.getInstance();
					tdef = tlib.getTypeDefinition(apiName);
					// A missing apiName attribute leaves the name empty. The lookup then must find
					// a type by that name, or parsing of the whole package stops.
					if (tdef == null) throw new OfflineException("Cannot find type " + apiName);						
					pos = new CollectionOfPersistenceObjects(tdef);
					
					// create a separate json object just for this data
					jo = new JSONObject();
				}
				else
				{
					// this is a new collection within a field - collection within collection
					// insert a key name in the json containing the apiName. The actual data is held
					// in an array of jsonObjects (one per item in the collection)
					ja = new JSONArray();
				}
				
				while (xmlr.hasNext())
				{
					int eventType = xmlr.next();
				    if (eventType == XMLStreamConstants.START_ELEMENT)
				    {
					    if (ITEM_TAG.equalsIgnoreCase(xmlr.getName().getLocalPart()))
					    {
					    	// we have one item in a collection - either a top-level or within an item within a collection
					    	DownloadPackageItem dpi = new DownloadPackageItem();
					    	if (topLevel)
					    	{
						    	// create a jo just for the fields of this object
					    		dpi.parse(xmlr,jo);
					    		if (includeTypeInDB(tdef.getTypeName(),excludeTypes))
					    		{
					    			// create a po
							    	PersistenceObject po = new PersistenceObject(tdef,jo,false);
							    	// add the po to the pos
							    	pos.add(po);
							    	// prepare a new object for the next iteration
							    	jo = new JSONObject();
					    		}
					    	}
						    else
						    {
						    	JSONObject childJo = new JSONObject();
						    	dpi.parse(xmlr,childJo);
						    	// DownloadPackageItem passes null excludeTypes for nested
						    	// collections, so nested items are always kept.
						    	if (includeTypeInDB(apiName,excludeTypes)) ja.put(childJo);
						    }
					    }
					    else
					    {
					    	if (logger.isLoggable(Level.SEVERE))
					    		logger.severe("DownloadPackageCollection expected tag item but found " + xmlr.getName().getLocalPart());
					    	throw new OfflineException("DownloadPackageCollection expected tag item but found " + xmlr.getName().getLocalPart());
					    }
				    }
				    // Item end tags are consumed by DownloadPackageItem, and nested collection end
				    // tags by their own parser. The collection end tag seen here is therefore this
				    // collection's own.
				    if (eventType == XMLStreamConstants.END_ELEMENT)
				    {
					    if (COLLECTION_TAG.equalsIgnoreCase(xmlr.getName().getLocalPart()))
					    {
					    	// create a DB record with all the itemized PO
					    	if (topLevel)
					    	{
					    		if (pos != null && pos.size()>0)
					    		{
						    		// Items are written only if at least one was kept and the type
						    		// is ADF BC. Items of any other type are parsed and then
						    		// dropped.
						    		if ((tdef instanceof AdfBCTypeDefinition) && includeTypeInDB(tdef.getTypeName(),excludeTypes))
						    		{
						    			OfflineCache cache = new OfflineCache();
						    			cache.storeObjects(-1,pos,(AdfBCTypeDefinition)tdef,false);						    			
						    		}
					    		}
					    	}
					    	else jo.put(apiName,ja);
					    	
					    	return;
					    }
				    }

				} // end of while..hasNext() loop

			}
			catch (Exception e)
			{
				throw new OfflineException("DownloadPackageCollection parse error",e);
			}				
		}
		
		// return true if you should include this type
		private boolean includeTypeInDB(String typeName,ArrayList<String> excludeTypes)
		{
			if (excludeTypes != null)
			{
				for (int i=0;i<excludeTypes.size();i++)
				{
					if (excludeTypes.get(i).equalsIgnoreCase(typeName))
						return false;
				}
			}
			
			return true;
		}
	}
	
	/**
	 * Parses one item element from its start tag to its end tag. Field values are merged into jo,
	 * and each nested collection is added to jo as an array under its apiName. The id attribute is
	 * read but not used.
	 */
	private class DownloadPackageItem
	{
		private static final String ID_ATTRIBUTE = "id";
		private static final String FIELDS_TAG = "fields";

		private static final String ITEM_TAG = "item";

		
		public DownloadPackageItem() {}

		public void parse(XMLStreamReader xmlr,JSONObject jo)
		throws OfflineException 
		{
			try
			{
				// get the id off the item tag
				// unused for now
				String id = "";
				
				int attributeCount = xmlr.getAttributeCount();
				for (int i = 0; i < attributeCount; i++)
				{
					QName attributeName = xmlr.getAttributeName(i);
					String attributeValue = xmlr.getAttributeValue(i);
					
					if (ID_ATTRIBUTE.equalsIgnoreCase(attributeName.getLocalPart()))
						id = attributeValue;
				}
	
				// Fields and nested collection end tags are consumed by their own parsers, so the
				// first item end tag reached here closes this item. Text between children is
				// ignored, and any other child element throws.
				while (xmlr.hasNext())
				{
					int eventType = xmlr.next();
		
				    if (eventType == XMLStreamConstants.START_ELEMENT && FIELDS_TAG.equalsIgnoreCase(xmlr.getName().getLocalPart()))
				    {
				    	DownloadPackageFields dpf = new DownloadPackageFields();
				    	dpf.parse(xmlr,jo);
				    }
				    else if (eventType == XMLStreamConstants.START_ELEMENT && COLLECTION_TAG.equalsIgnoreCase(xmlr.getName().getLocalPart()))
				    {
				    	// we are at the start of a nested collection
				    	DownloadPackageCollection dpc = new DownloadPackageCollection();
				    	dpc.parse(xmlr,jo,null);
				    }
				    else if (eventType == XMLStreamConstants.START_ELEMENT)
				    {
						// we encountered a start element tag that we were not expecting
				    	if (logger.isLoggable(Level.SEVERE))
				    		logger.severe("DownloadPackageItem expected tag fields or collection but found " + xmlr.getName().getLocalPart());
				    	throw new OfflineException("DownloadPackageItem expected tag fields or collection but found " + xmlr.getName().getLocalPart());
				    }
				    else if (eventType == XMLStreamConstants.END_ELEMENT && ITEM_TAG.equalsIgnoreCase(xmlr.getName().getLocalPart()))
				    {
				    	// we should always terminate reading fields when we
				    	// encounter the end element ITEM_TAG
				    	return;
				    }
				}
			}
			catch (Exception e)
			{
				throw new OfflineException("DownloadPackageItem parse error",e);
			}				
		}
	}
	
	/**
	 * Turns each child of a fields element into a string entry in jo. For example,
	 * <fields><Name>abc</Name><Qty>3</Qty></fields> adds "Name":"abc" and "Qty":"3"; values are
	 * never converted to numbers.
	 */
	private class DownloadPackageFields
	{
		private static final String FIELDS_TAG = "fields";
		
		public DownloadPackageFields() {}

		public void parse(XMLStreamReader xmlr,JSONObject jo)
		throws OfflineException 
		{
			try
			{
				String currentTagName = "";
				
				while (xmlr.hasNext())
				{
					int eventType = xmlr.next();
				    // A start tag only remembers the field name; the value is written when its
				    // text arrives. An empty element such as <Code/> produces no text event and so
				    // adds no key.
				    if (eventType == XMLStreamConstants.START_ELEMENT)
				    {
				    	// we encountered a field - remember its name and store it
				    	// in the json when the value is processed
				    	currentTagName = xmlr.getName().getLocalPart();
				    }
				    if (eventType == XMLStreamConstants.END_ELEMENT)
				    {
					    if (FIELDS_TAG.equalsIgnoreCase(xmlr.getName().getLocalPart()))
					    {
					    	// we always terminate when we hit the end of the fields tag
					    	return;
					    }
					    else currentTagName = "";
				    }
				    if (eventType==XMLStreamConstants.CHARACTERS)
				    {
						if (currentTagName != null && currentTagName.length()>0)
						{
							String currentValue = xmlr.getText();
							jo.put(currentTagName,currentValue);
							// Only the first text event after a start tag is stored, which relies
							// on the coalescing reader set up in parse.
							currentTagName = "";
						}
				    }
				}
			}
			catch (Exception e)
			{
				throw new OfflineException("DownloadPackageFields parse error",e);
			}				
		}		
	}

}
