/*
 * Runs the app's startup sequence. It decides whether server data must be downloaded again, clears
 * the local type caches, starts survey and dashboard caching, and starts a package download in
 * JSON or XML form, with a network watcher for the XML form. The getters read by pages (auto
 * download, allocated route, super user, validate user) parse profile options and user roles,
 * write flags into application and preference scope, and return a result. State is shared through
 * EL scopes and through the static networkCheckerExecutor, which is replaced on every XML
 * download. The watcher loops until it is interrupted or a socket fails; on failure it stops every
 * executor registered with the DownloadPackageCallback and shows a retry popup, which
 * gotoPreviousPage later resolves.
 */
package oracle.apps.crm.vertical.cg.ui.bean.initialize;

import com.sun.net.ssl.internal.ssl.Provider;

import java.security.Security;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocketFactory;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.ThreadPoolExecutor;
import oracle.apps.crm.vertical.cg.connection.ConnectionOverrideUtils;
import oracle.apps.crm.vertical.cg.ui.bean.analytics.CacheDashboard;
import oracle.apps.crm.vertical.cg.ui.bean.appointment.AppointmentsUi;
import oracle.apps.crm.vertical.cg.ui.bean.survey.SurveyService;
import oracle.apps.crm.vertical.cg.ui.bean.util.LookupsBean;
import oracle.apps.crm.vertical.cg.ui.datacontrol.AppointmentDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.crm.vertical.cg.ui.utils.DateUtils;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.crm.vertical.cg.ui.utils.UpsyncScheduledExeServiceUtil;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.DBConnectionFactory;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.persistence.offline.sync.Synchronize;
import oracle.apps.mobile.ui.bean.ApplicationConfiguration;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Constants;
import oracle.apps.mobile.util.Utility;

public class InitializeBean {
	/**
	 * Runtime class of this bean, passed to every CommonLoggingUtils call so log lines carry the
	 * concrete class.
	 */
	private final Class LOG_CLASS = this.getClass();
    /**
     * Loaded once when the class initializes and shared by all instances; the route message
     * getters read their "{ROUTE_NUM}" templates from it.
     */
    public static final ResourceBundle resourceBundle = XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");
	// Result of the last user validation
	public static boolean validateUser = false;
	/**
	 * Static and shared by every InitializeBean instance. Each XML download shuts down the
	 * previous executor if it is still running and then creates a fresh single-thread executor, so
	 * at most one network checker started here keeps running. It is null until the first XML
	 * download.
	 */
	public static ExecutorService networkCheckerExecutor = null;
	
    public InitializeBean() {
    }

    /**
     * This method initializes various flags and resultsets required for application
     * Caches the opa surveys for future usage
     * Caches required dashboard reports for future usage
     * Starts the package download when the data has to be downloaded
     */
    public void initialize() {
        String LOG_METHOD = "initialize()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // Each start/end pair stays 0 when its step does not run. The log block after the try then
        // reports zero durations for skipped steps; for example, when download is false every pair
        // except the overall one is 0.
        long startTimeinIf = 0;
        long endTimeinIf = 0;
        long startTimeintypelib =0;
        long endTimeintypelib = 0;
        long startTimeinOPA =0;
        long endTimeinOPA = 0;
        long startTimeinBI =0;
        long endTimeinBI = 0;
        long startTimeinRoute=0;
        long endTimeinRoute =0;
        long startTimeinPkg=0;
        long endTimeinPkg=0 ;
        long startTimeinUser=0;
        long endTimeinUser =0;
        long startTimeinOffiline = 0;
        long endTimeinOffiline =0;
        long startTimebeforetry = System.currentTimeMillis();
        try {
            // Execute the following method in case of demo mode
            if (Utility.isDemoMode()) {
            	AppUtilBean.resetNewFeatureAndDisableOldFeature("Demo_Activity", "Initialize");
                
            } else {
                // Start background task
                Object mTaskId =
                    AdfmfContainerUtilities.beginBackgroundTask("Synchronizing data", new InitializeBackgroundConsumer());
    			// The task id is parked in application scope so that the catch block below,
    			// running after a failure, can find it and end the task. Within this method the
    			// task is ended only on that failure path.
    			AdfmfJavaUtilities.setELValue("#{applicationScope.BackgroundProcessDownloadTransactionTaskId}", mTaskId);
                mTaskId = null;
                // Profile values are copied as they are into application scope for the
                // label-wrapping pages; a missing value is stored as whatever getUserProfileValue
                // returns.
                String sprtAccLablwrapVal = AppUtilBean.getUserProfileValue("ACO_RE_MAF_WRAP_ORGANIZATION_NAME");
				String sprtActLablwrapVal = AppUtilBean.getUserProfileValue("ACO_RE_MAF_WRAP_ACTIVITY_SUBJECT");
				AdfmfJavaUtilities.setELValue("#{applicationScope.supportAccountLabelwrapping}", sprtAccLablwrapVal);
				AdfmfJavaUtilities.setELValue("#{applicationScope.supportActivityLabelwrapping}", sprtActLablwrapVal);
                
    			// The downloading text is shown before the decision is made;
    			// networkCheckerOnDownload later sets it to FALSE on a network failure.
    			AdfmfJavaUtilities.setELValue("#{applicationScope.showDownloadingText}", Boolean.TRUE);
                
    			AppointmentsUi appointmentsUi = new AppointmentsUi();
				
    			// End point for the TTL age check below, where it is passed to DateUtils together
    			// with the pattern yyyy-MM-dd'T'HH:mm:ssXXX.
    			String timeNow = appointmentsUi.getCurrentDate();

    			String lastDownloadTime =
    				(String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.lastDownloadTime}");
    			boolean download = false;

    			// When this is "Y", the download is forced ahead of every other rule in the
    			// decision chain.
    			String userEditDebugDate =
    				(String)AdfmfJavaUtilities.getELValue("#{applicationScope.enableDebugDate}");
                Object syncDownlaodObject = AdfmfJavaUtilities.getELValue("#{preferenceScope.application.applicationSettings.syncDownload}");
                
                // A missing preference, or one that is not a Boolean, leaves syncDownload as
                // FALSE; the null check that follows keeps the .equals calls below from ever
                // running on null.
                Boolean syncDownload = Boolean.FALSE;
                if (syncDownlaodObject instanceof Boolean)
                syncDownload = (Boolean)syncDownlaodObject;	
                if (null == syncDownload) {
    				syncDownload = Boolean.FALSE;
                }

    			// Read the last download time from the TTL config in the local cache settings.
    			DBConnectionFactory.getConnection();
    			// Replaces the value read from preference scope above, so the "ttl" property from
    			// the local database is what decides first-time download and TTL age.
    			lastDownloadTime = DBConnectionFactory.getProperty("ttl");
    			// Called before the static offlineSettings map is read; the returned instance
    			// itself is not kept.
    			ApplicationConfiguration.getInstance();
    			String ttlAppSettingStr = (String)ApplicationConfiguration.offlineSettings.get("ttl");
				
    			// A missing or empty TTL becomes "-1", which the chain below treats as data that
    			// never expires.
    			if (null == ttlAppSettingStr || ttlAppSettingStr.equals("")) {
    				ttlAppSettingStr = "-1"; // Assume no TTL is set.
    			}
				
    			// A non-numeric TTL makes this constructor throw NumberFormatException. The outer
    			// catch then logs it and ends the background task, and no download starts.
    			Long ttlDays = new Long(ttlAppSettingStr);

    			// The branches are checked in order: debug date, then no recorded download, then
    			// TTL -1, then positive TTL. A TTL of 0, or one below -1, matches none of them, so
    			// download stays false at this point.
    			if ("Y".equals(userEditDebugDate)) {
    				download = true;
    			} else if (lastDownloadTime == null) {
    				CommonLoggingUtils
    					.logSevere(this.getClass(), "initialize()", "=================== Downloading data first time. ======================");
                download = true;
    			} else if (ttlDays == -1) {
    				download = false;
    			} else if (ttlDays > 0) {
    				// The age check runs only when no sync was requested from Settings; if one
    				// was, the syncDownload block further down forces the download instead.
    				if (syncDownload
    					.equals(Boolean.FALSE)) { 
    					long diffInMinutes = DateUtils.getDiffInMinutes(lastDownloadTime, timeNow,
    																	"yyyy-MM-dd'T'HH:mm:ssXXX");
    					// The TTL is in days and is compared in minutes. For example, a TTL of 2
    					// gives 24*60*2 = 2880 minutes, so a last download 3000 minutes ago counts
    					// as expired, while one 2000 minutes ago does not.
    					if (diffInMinutes > (24 * 60 * ttlDays)) {
    						CommonLoggingUtils
    							.logSevere(this.getClass(), "initialize()", "=================== Downloading data again. ttl expired since last download. ======================");
    						// An expired TTL does not download here. It flags syncDownloadFromInit
    						// and hands control to the PendingSync feature, which is expected to
    						// sync first.
    						AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.syncDownloadFromInit}",
    													  true);
    						AppUtilBean.resetNewFeatureAndDisableOldFeature("PendingSync", "Initialize");
    						// Returning inside the try skips the wrap and remote-search profile
    						// flags, the timing log and the method-exit log, and it leaves the
    						// background task running.
    						return;
    					}
    				}
    			}

            // The logged value can still be switched to true by the user-change, sandbox and
            // Settings checks that follow.
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Value of download " + download);
			// Download the data again in case some other user is trying to login.
    		String current_userName =
    			(String)AdfmfJavaUtilities.getELValue("#{securityContext.userName}");
    		// A null name on either side counts as a user change, and names are compared ignoring
    		// case. The current name is stored so that the next start compares against it.
    		String previous_userName =
    			(String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.lastUserLogin}");
    		if (previous_userName == null || current_userName == null ||
    			!previous_userName.equalsIgnoreCase(current_userName)) {
    				CommonLoggingUtils
    					.logSevere(this.getClass(), "initialize()", "=================== Downloading data again. User has changed. ======================");
    				download = true;
    			AdfmfJavaUtilities.setELValue("#{preferenceScope.application.lastUserLogin}",
    											current_userName);
    			}
    		// applySandbox is a one-shot flag: it is reset to FALSE here, so it forces only one
    		// download.
    		Boolean applySandbox = (Boolean)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.applySandbox}");
    		if (null != applySandbox && applySandbox.equals(Boolean.TRUE)) {
    				CommonLoggingUtils
    					.logSevere(this.getClass(), "initialize()", "=================== Downloading data again. Sandbox applied. ======================");
    				AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applySandbox}", Boolean.FALSE);
    				download = true;
    		}

    			// When checkbox is set from Settings download data.
    			if (syncDownload.equals(Boolean.TRUE)) {
    				// Clean up old type library
    				TypeLibrary.clearCache();
    					// The Settings checkbox is cleared at once, so a requested sync happens
    					// only on this start.
    					AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.syncDownload}",
    												  false);
    				download = true;
    			}

                // All steps inside this block run in order on the caller's thread; only the
                // dashboard caching, the JSON downloader and the network checker run on other
                // threads.
                if (download) {
                    
          
    			// One callback instance is shared by dashboard caching, which registers its
    			// executor with it, and by the XML download and its checker. On a network failure
    			// the checker can therefore shut down every executor collected here.
    			DownloadPackageCallback pkgCallback = new DownloadPackageCallback();
    			startTimeinIf = System.currentTimeMillis();

					// Date range and lookup parameters are set before any cache clearing or
					// download, so the requests that follow use them.
					appointmentsUi.setStartEndDates();
					// Set URL params for the lookups service
					LookupsBean.setLookupCodeParams();
    					//TypeLibrary updates
    					startTimeintypelib = System.currentTimeMillis();
                    // The instance is dropped before the caches are cleared. Either value of
                    // initiateFullSync reaches the same clearCache call; only the logged message
                    // differs.
                    TypeLibrary.removeInstance();

                    String isFullSync = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.initiateFullSync}");
					if ("true".equals(isFullSync)) { 
                        CommonLoggingUtils
                        .logSevere(this.getClass(), "initialize()", "=================== User initiated full sync. Clearing all mobile db data. ======================");
                        TypeLibrary.clearCache();
					} else {
    					CommonLoggingUtils
    						.logSevere(this.getClass(), "initialize()", "=================== Initiating sync retaining deferred type data. ======================");
    					
                        TypeLibrary.clearCache();
    					
    					} 
                    		
                    // Offline writing is disabled and the isOffline preference is forced to false,
                    // then recalculated, before any of the remote calls below.
                    Constants.ENABLE_OFFLINE_WRITE = false;
                    AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.isOffline}",
                                                  false);
                    Utility.recalculateIsOffline();
                    
					endTimeintypelib = System.currentTimeMillis();
					startTimeinOPA =  System.currentTimeMillis();
                    
							// Survey caching runs on this thread. Dashboard caching only deletes
							// the cached documents here and queues its work on the shared pool, so
							// the BI timing excludes that thread.
							SurveyService.cacheOPASurveys();
                    endTimeinOPA = System.currentTimeMillis();
                     startTimeinBI =  System.currentTimeMillis();
						cacheDashboardReports(pkgCallback);
                     endTimeinBI = System.currentTimeMillis();
					 startTimeinUser = System.currentTimeMillis();
    					// The logged-in party id is exposed in page-flow scope for pages that
    					// filter by the current user.
    					UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
                        
            					Object partyId = userSettingsBean.get("PartyId");
            					AdfmfJavaUtilities.setELValue("#{pageFlowScope.LoggedInUserId}", partyId);
                        endTimeinUser = System.currentTimeMillis();
                        startTimeinOffiline = System.currentTimeMillis();
                            OfflineCache offCache = new OfflineCache();
                            // These offline-cache preferences are reset to null so that values
                            // derived from the previous download are not reused.
                            offCache.addPreference("RequiredQty", null);
                            offCache.addPreference("ROUTE_CATEGORY", null);
				
                            offCache.addPreference("SellableProducts", null);
                             endTimeinOffiline = System.currentTimeMillis();
                            startTimeinRoute = System.currentTimeMillis();
                      // Fetches the route assigned to this resource from the server; the id is
                      // stored even when it is null.
                      AppointmentDataControl apptDataControl =
                        new AppointmentDataControl("ResourceMaster", "Master");
                      String routeId = apptDataControl.getRemoteRouteId();
                      AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", routeId);
                        endTimeinRoute = System.currentTimeMillis();
            					// Clears the inventory account and every Downloaded* route
            					// preference, so nothing from a previous route survives into this
            					// automatic download.
            					AdfmfJavaUtilities.setELValue("#{applicationScope.inventoryAccountId}", null);
            					AdfmfJavaUtilities.setELValue("#{preferenceScope.application.traversalError}", "FALSE");
            					// "FALSE" marks this as an automatic download.
            					// networkCheckerOnDownload and
            					// resetInitializeAndActivateActivityFeature both read this flag,
            					// and downloadRouteAction sets it to "TRUE" for a manual route
            					// download.
            					AdfmfJavaUtilities.setELValue("#{preferenceScope.application.RouteDownload}", "FALSE");
                          AdfmfJavaUtilities.setELValue("#{preferenceScope.application.generatedRouteSettlementReport}",
                                                                "");
                            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedAlternativeRouteId}","");
                            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRouteId}","");
                            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRouteName}","");
                            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRouteStatus}","");
                            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRoutePartyName}","");
                            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRoutePartyId}","");
                             AdfmfJavaUtilities.setELValue("#{preferenceScope.application.EnableRouteSettlementForRoute}","");

                        CommonLoggingUtils
                                        .logSevere(this.getClass(), "initialize()",
                                                   "setting applicationScope.networkErrorDownload to false");
                                    // Cleared before the download starts, so only a failure in
                                    // this run sets it back to TRUE.
                                    AdfmfJavaUtilities.setELValue("#{applicationScope.networkErrorDownload}", Boolean.FALSE);
					
                        CommonLoggingUtils.logSevere(this.getClass(), "Start Downdload Package ... ", "=================== START ======================");
                                    // TRUE marks an automatic download; downloadRouteAction sets
                                    // this to FALSE.
                                    AdfmfJavaUtilities.setELValue("#{applicationScope.autoDownload}", Boolean.TRUE);
							Synchronize sync;
							
                        startTimeinPkg = System.currentTimeMillis();
		                     // The profile selects the package format: "JSON", ignoring case, uses
		                     // PackageV2Downloader; any other value, including null, uses the XML
		                     // Synchronize download.
		                     String profileName = "ORA_ACO_PACKAGE_FORMAT";
		                    String profileValue = AppUtilBean.getUserProfileValue(profileName);
		                     if ("JSON".equalsIgnoreCase(profileValue)) {
		                         CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "JSON download");
                                 //get the route data object from server and pass in to thread job
                                 PersistenceObject po = apptDataControl.getRouteObject();
                                 // The object-config object may be null; only the route object is
                                 // checked before the downloader starts.
                                 PersistenceObject objectConfigPO = apptDataControl.getObjectConfigObjectPO();
		                         
                                 // With no route object, the JSON path starts nothing at all,
                                 // including no network checker.
                                 if(null !=  po )
                                 {
                                    // The JSON downloader runs on its own plain thread, is not
                                    // registered with pkgCallback and has no network checker, so a
                                    // network failure during it is not handled here.
                                    PackageV2Downloader v2downloader = new PackageV2Downloader(po,objectConfigPO);
		                             Thread t = new Thread(v2downloader);
		                             t.start();
		                         
                                 }
                             } else {
		                         // XML path order: start the download, then replace any running
		                         // checker, hand the new executor to the callback's listener, and
		                         // finally submit the checker.
		                         CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "XML download");
		           					sync = Synchronize.getInstance();
		                                 sync.startPackageDownload(pkgCallback);
		                                 Runnable networkCheckerOnDownload = () -> networkCheckerOnDownload(pkgCallback);
		         						// shutdownNow interrupts a checker left from an earlier
		         						// download; it sleeps most of the time, so it usually
		         						// leaves through its InterruptedException branch.
		         						if(networkCheckerExecutor != null && !networkCheckerExecutor.isShutdown())
		         							networkCheckerExecutor.shutdownNow();
		         						networkCheckerExecutor = Executors.newSingleThreadExecutor();
		         						// The listener receives the checker's executor before the
		         						// checker is submitted, so it already holds it by the time
		         						// the checker starts.
		         						pkgCallback.listener.setNetworkCheckerExecutor(networkCheckerExecutor);
		         						networkCheckerExecutor.submit(networkCheckerOnDownload);
		                         
		                         }
                                    endTimeinPkg = System.currentTimeMillis();

                           endTimeinIf = System.currentTimeMillis();
                        } else {
                        // With no download needed, the user goes straight to the Activity feature.
                        AppUtilBean.resetNewFeatureAndDisableOldFeature("Activity",
                                                                                "Initialize");
                        	}
			}

			  // Both flags are written on every path that reaches this point, including demo mode.
			  // Any value other than "Y", ignoring case, and including null, stores "N".
			  String wrapProductName = AppUtilBean.getUserProfileValue("ACO_RE_MAF_WRAP_PRODUCT_NAME");
			  if ("Y".equalsIgnoreCase(wrapProductName)) {
				  AdfmfJavaUtilities.setELValue("#{applicationScope.wrapProductName}", "Y");
			  } else {
				  AdfmfJavaUtilities.setELValue("#{applicationScope.wrapProductName}", "N");
			  }

  			  String disableRemoteProductSearch = AppUtilBean.getUserProfileValue("ACO_RE_MAF_DISABLE_REMOTE_PRODUCT_SEARCH");
			  if ("Y".equalsIgnoreCase(disableRemoteProductSearch)) {
				  AdfmfJavaUtilities.setELValue("#{applicationScope.disableRemoteProductSearch}", "Y");
			  } else {
				  AdfmfJavaUtilities.setELValue("#{applicationScope.disableRemoteProductSearch}", "N");
			  }
		} catch (Exception e) {
            // Any failure in the steps above lands here. The background task started earlier is
            // ended only if its id was stored, and no download flag is reverted.
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            // End background task
            Object mTaskId =
                AdfmfJavaUtilities.getELValue("#{applicationScope.BackgroundProcessDownloadTransactionTaskId}");
            if (null != mTaskId) {
                AdfmfContainerUtilities.endBackgroundTask(mTaskId);
                }
            mTaskId = null;
            }
           
        // Taken after the try, so the total also covers time spent in the catch block.
        long endTimeaftertry = System.currentTimeMillis();
           
        // Timing output is informational only; any exception while formatting durations is
        // discarded so it cannot affect initialization.
        try {
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Time take to execute typelib clear/offline code :: "+DateTimeUtil.getDurationFromTimeInMilis(endTimeintypelib -startTimeintypelib));
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Time take to execute opahub code (thread is not included):: "+DateTimeUtil.getDurationFromTimeInMilis(endTimeinOPA -startTimeinOPA));
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Time take to execute bi code (thread is not included):: "+DateTimeUtil.getDurationFromTimeInMilis(endTimeinBI -startTimeinBI));
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Time take to execute User Setting Code to get Party Id:: "+DateTimeUtil.getDurationFromTimeInMilis(endTimeinUser -startTimeinUser));
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Time take to execute Offline Preference Code :: "+DateTimeUtil.getDurationFromTimeInMilis(endTimeinOffiline -startTimeinOffiline));
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Time take to execute fetch route id :: "+DateTimeUtil.getDurationFromTimeInMilis(endTimeinRoute -startTimeinRoute));
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Time take to execute download package code (thread is not included):: "+DateTimeUtil.getDurationFromTimeInMilis(endTimeinPkg -startTimeinPkg));
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Time take to execute if(download) block :: "+DateTimeUtil.getDurationFromTimeInMilis(endTimeinIf -startTimeinIf));
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Total Time taken to execute entire api :: "+DateTimeUtil.getDurationFromTimeInMilis(endTimeaftertry -startTimebeforetry));
            // Time spent outside the download block, found by subtracting the if-block duration
            // from the total; with no download the subtraction is 0.
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Total Time taken for remaining code other than if(download) block :: "+DateTimeUtil.getDurationFromTimeInMilis(endTimeaftertry -startTimebeforetry -( endTimeinIf -startTimeinIf)));
        } catch (Exception e) {
            
            }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Page getter with side effects. It defaults to true and parses ProfileOptions as KEY:value;
     * entries for the auto-download and incremental-sync keys. It also writes the contacts-URI
     * flags and may change the upsync sleep interval. Every call repeats all of these writes.
     */
    public Boolean getAutoDownload() {
          Boolean autoDownloadProfile = true;
          final String current_userName = (String)AdfmfJavaUtilities.getELValue("#{securityContext.userName}");
          CommonLoggingUtils.logSevere(this.getClass(), "In getAutoDownload() method: UserName: " , current_userName);
          UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
              String userProfileOptions = (String) userSettingsBean.get("ProfileOptions");
          // The check is for the key without a colon, but the parse expects "KEY:value;". For
          // example, "…__ORACO__ROUTE_AUTODOWNLOAD:false;…" yields "false", and the result becomes
          // false.
          if(null != userProfileOptions && userProfileOptions.contains("__ORACO__ROUTE_AUTODOWNLOAD")){
              int beginIndex = userProfileOptions.indexOf("__ORACO__ROUTE_AUTODOWNLOAD:") + 28; // 28 is length of __ORACO__ROUTE_AUTODOWNLOAD:
              int endIndex = userProfileOptions.indexOf(";", beginIndex);
              String defaultString = userProfileOptions.substring(beginIndex, endIndex);
              // The value is compared ignoring case. Anything other than TRUE or FALSE leaves the
              // default of true.
              if(null != defaultString && "FALSE".equals(defaultString.toUpperCase())){
                  autoDownloadProfile = false;
                }
              if(null != defaultString && "TRUE".equals(defaultString.toUpperCase())){
                  autoDownloadProfile =true;
                }
              CommonLoggingUtils.logSevere(this.getClass(), "In getAutoDownload() method: profileValue: " , defaultString);
            }
          
          CommonLoggingUtils.logSevere(this.getClass(),
                                       "In getAutoDownload() method: autoDownloadProfile: ", autoDownloadProfile);
          AdfmfJavaUtilities.setELValue("#{applicationScope.autoDownloadProfile}", autoDownloadProfile);
    			// The raw profile value is stored. The contacts app is shown only when the value
    			// is non-null, non-empty and not the literal "NULL".
    			String uriContactProfileVal = AppUtilBean.getUserProfileValue("__ORACO__URI_CONTACTS");
              CommonLoggingUtils.logSevere(AppUtilBean.class, "In getAutoDownload() method: " , "uriContactProfileVal:: " + uriContactProfileVal);
				AdfmfJavaUtilities.setELValue("#{applicationScope.uriContactProfileVal}", uriContactProfileVal);
                if (null != uriContactProfileVal && !"".equals(uriContactProfileVal) && !"NULL".equals(uriContactProfileVal)) {
                  AdfmfJavaUtilities.setELValue("#{applicationScope.showInContactsApp}", true);
                } else {
                  AdfmfJavaUtilities.setELValue("#{applicationScope.showInContactsApp}", false);
                }
                
                CommonLoggingUtils.logInfo(LOG_CLASS, "getAutoDownload method :: ", "Starting to retreive profile option vaalues for Incremental Sync Duration :: ");
                                //getting incremental sync duration -----start----
                                String mSettingIncrementalSyncSleepValue =
                                    (String)AdfmfJavaUtilities.getELValue("#{applicationScope.SettingIncrementalSyncSleepValue}");

                                // The interval is applied only when the uppercased profile value
                                // differs from the one stored in application scope. It is stored
                                // before it is parsed, so a value that fails to parse is not
                                // retried until the profile value changes.
                                if (null != userProfileOptions &&  userProfileOptions.contains("__ORACO__INCREMENTAL_SYNC_INTERVAL")) {
                                                            int beginIndex = userProfileOptions.indexOf("__ORACO__INCREMENTAL_SYNC_INTERVAL:") +
                                                                ("__ORACO__INCREMENTAL_SYNC_INTERVAL").length() + 1; // +1 for :
                                                           
                                                            int endIndex = userProfileOptions.indexOf(";", beginIndex);
                                                            String mDurtionValue = userProfileOptions.substring(beginIndex, endIndex);
                                                                mDurtionValue= mDurtionValue.toUpperCase();
                                                                CommonLoggingUtils.logInfo(LOG_CLASS, "getAutoDownload method :: ", "Existing Incremental Sync mSettingIncrementalSyncSleepValue :: " + mSettingIncrementalSyncSleepValue);
                                                                CommonLoggingUtils.logInfo(LOG_CLASS, "getAutoDownload method :: ", "New Incremental Sync mDurtionValue :: " + mDurtionValue);
                                                                if(null ==  mSettingIncrementalSyncSleepValue || !mSettingIncrementalSyncSleepValue.equals(mDurtionValue)){
                                                                    AdfmfJavaUtilities.setELValue("#{applicationScope.SettingIncrementalSyncSleepValue}", mDurtionValue);            
                                                                        try{
                                                                            if(null != mDurtionValue && !mDurtionValue.isEmpty() &&  !"NULL".equals(mDurtionValue)){
                                                                                int mDurationIntValue = Integer.valueOf(mDurtionValue);
                                                                                UpsyncScheduledExeServiceUtil mUpsyncScheduledExeServiceUtil = UpsyncScheduledExeServiceUtil.getInstance();
                                                                                    // The interval is clamped to the range 3 to 15. For
                                                                                    // example, 1 becomes 3, 20 becomes 15, and 10 is
                                                                                    // used as it is. A non-numeric value throws inside
                                                                                    // this try and is only printed.
                                                                                    if(mDurationIntValue >= 3 && mDurationIntValue <= 15){
                                                                                        mUpsyncScheduledExeServiceUtil.populateSleepDurationInterval(mDurationIntValue);
                                                                                    }else if(mDurationIntValue < 3){
                                                                                        mUpsyncScheduledExeServiceUtil.populateSleepDurationInterval(3);
                                                                                    }
                                                                                    else if(mDurationIntValue > 15){
                                                                                        mUpsyncScheduledExeServiceUtil.populateSleepDurationInterval(15);
                                                                                   
                                                                                }
                                                                            }
                                                                            }catch(Exception ex){ex.printStackTrace();}
                                                                      }
                                            }
        //incremental sync duration end -------
          return autoDownloadProfile;
      }
    
    /**
     * Returns false only for a new user whose route id stays null or empty after the retries. A
     * returning user gets true without any remote call.
     */
    public Boolean getAllocatedRoute() {
          Boolean routeAllocated = true;
          UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
          Object partyId = userSettingsBean.get("PartyId");
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.LoggedInUserId}", partyId);
          // The party id from the last route download. An empty or missing value means no route
          // was downloaded, which counts as a new user.
          String downloadedRoutePartyId =
              (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRoutePartyId}");
          // Read again as a String for the comparison; the same value was put into page-flow scope
          // as an Object above.
          String loggedInPartyId = (String)userSettingsBean.get("PartyId");
          CommonLoggingUtils.logSevere(this.getClass(),
                                       "In getAllocatedRoute() method: preferenceScope.application.DownloadedRoutePartyId: ",
                                       downloadedRoutePartyId);
          CommonLoggingUtils.logSevere(this.getClass(), "In getAllocatedRoute() method: loggedInPartyId: ", loggedInPartyId);
          Boolean newUser = false;
          if (null != downloadedRoutePartyId && !"".equals(downloadedRoutePartyId)) {
            if (!downloadedRoutePartyId.equals(loggedInPartyId)) {
              newUser = true;
            }
          } else {
            newUser = true;
          }
          CommonLoggingUtils.logSevere(this.getClass(), "In getAllocatedRoute() method: newUser: ", newUser);
          String  routeId = null;
          // For a new user, offline writing is disabled and the type library is dropped and
          // cleared before the route lookup, so the lookup goes to the server.
          if (newUser) {
            Constants.ENABLE_OFFLINE_WRITE = false;
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.isOffline}", false);
                  TypeLibrary.removeInstance();
                  TypeLibrary.clearCache();
                   AppointmentDataControl apptDataControl =
                   new AppointmentDataControl("ResourceMaster", "Master");
            routeId = apptDataControl.getRemoteRouteId();
            int tryCount = 0;
            // One initial call plus up to four retries, each after a one-second sleep (tryCount 0
            // to 3). That is at most five calls and about four seconds of waiting before giving
            // up.
            while (routeId == null && tryCount <= 3) {
              CommonLoggingUtils.logSevere(this.getClass(),
                                          "In getAllocatedRoute() method: trying to get routeId: ",
                                          " ... tryCount ... " + tryCount);
              try {
                Thread.sleep(1000);

              } catch (Exception e) {
                e.printStackTrace();
              }

              routeId = apptDataControl.getRemoteRouteId();
              tryCount += 1;
            }
            if (null != routeId && !"".equals(routeId)) {
              routeAllocated = true;
            } else {
              routeAllocated = false;
            }
          }
          CommonLoggingUtils.logSevere(this.getClass(), "In getAllocatedRoute() method: allocated routeId: ",
                                      routeId);
          CommonLoggingUtils.logSevere(this.getClass(), "In getAllocatedRoute() method: routeAllocated: ", routeAllocated);
          return routeAllocated;
    }
    /**
     * Resets the role flags, leaves demo mode, rebuilds the user settings, derives the role flags
     * from the UserRoles string, sets the offline mode, and compares the logged-in party with the
     * route owner. It always clears TypeInfoBean before returning whether the user is a super
     * user.
     */
    public Boolean getSuperUser() {
      final String LOG_METHOD = "getSuperUser()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        Boolean superUser = false;
        Boolean DCCheckerUser = false;
        // Roles are matched as case-insensitive substrings of the UserRoles string, not as exact
        // entries.
        String[] role = {"ZEM_ALLOW_PRIVILEGED_ACCESS", "ZEM_ALLOW_INVREPORT_ACCESS",
            "ORA_ZBS_SALES_REPRESENTATIVE_JOB"};
        // All three flags start as FALSE, so a flag stays set only if a matching role is found
        // below or an exception skips the checks.
        AdfmfJavaUtilities.setELValue("#{applicationScope.SuperUser}", Boolean.FALSE);
        AdfmfJavaUtilities.setELValue("#{applicationScope.DCCheckerUser}",Boolean.FALSE);
    	AdfmfJavaUtilities.setELValue("#{applicationScope.SalesRepDCCheckerUser}", Boolean.FALSE);
        /*Reset isInDemoMode Preference flag*/
        String isDemoMode = (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.isInDemoMode}");
        // When leaving demo mode, the route status saved in OrigDownloadedRouteStatus is restored,
        // or an empty string if none was saved.
        if (isDemoMode != null  && isDemoMode.equals("true")) {
          String origRouteStatus =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.OrigDownloadedRouteStatus}");
          if (null == origRouteStatus) {
            origRouteStatus = "";
          }
          AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRouteStatus}",
                                        origRouteStatus);
        }
    		// The demo flags are cleared on every call, whether or not demo mode was on, and
    		// demoModeChanged is then notified.
    		AdfmfJavaUtilities.setELValue("#{preferenceScope.application.isInDemoMode}", "false");
    		/*Make isShowDemoIntroEnabled preference to false as well*/
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.isShowDemoIntroEnabled}",
                                      "false");
    		Utility.demoModeChanged();
        try {
          AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.isOffline}",
                                        false);
          Constants.ENABLE_OFFLINE_WRITE = false;
            /* Reset the User Settings Bean */
          UserSettingsBean.reset();
            // UserSettingsBean.reset is called before getInstance, so the roles and party data
            // below come from a fresh instance.
            Utility.recalculateIsOffline();
            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
            Object partyName = userSettingsBean.get("PartyName");
            AdfmfJavaUtilities.setELValue("#{applicationScope.userPartyName}", partyName);
            if (userSettingsBean != null && userSettingsBean.get("UserRoles") != null) {
              String userRolesSet = (String)userSettingsBean.get("UserRoles");
              if (userRolesSet != null &&
                  (userRolesSet.toLowerCase().contains(role[0].toLowerCase()))) {
                superUser = true;
                AdfmfJavaUtilities.setELValue("#{applicationScope.SuperUser}", Boolean.TRUE);
              }
            // The second role makes the user a checker. When the third role is also present, only
            // SalesRepDCCheckerUser is set; otherwise only DCCheckerUser is set.
            if (userRolesSet != null && userRolesSet.toLowerCase().contains(role[1].toLowerCase())) {
            		DCCheckerUser = true;
                    if(!userRolesSet.toLowerCase().contains(role[2].toLowerCase())){   
                    	AdfmfJavaUtilities.setELValue("#{applicationScope.DCCheckerUser}",  Boolean.TRUE);
                    }
                    if(userRolesSet.toLowerCase().contains(role[2].toLowerCase())){     
                    	AdfmfJavaUtilities.setELValue("#{applicationScope.SalesRepDCCheckerUser}", Boolean.TRUE);
                    }
            } 
            }
            // A super user keeps isOffline false as set above. Other users go offline unless
            // AppUtilBean.isWriteWhenNetworkAvailable returns true.
            if (!superUser) {
            boolean mWriteWhenNetworkAvailable = !AppUtilBean.isWriteWhenNetworkAvailable();
               AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.isOffline}",
                                             mWriteWhenNetworkAvailable);
               CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Offline Flag :: " + mWriteWhenNetworkAvailable);
               Utility.recalculateIsOffline();
                AdfmfJavaUtilities.setELValue("#{applicationScope.SuperUser}", Boolean.FALSE);
              }

            // Check if logged in user and downloaded route user match
            String downloadedRoutePartyId =
              (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRoutePartyId}");
            String loggedInPartyId = (String)userSettingsBean.get("PartyId");

            // DiffUser is TRUE only when a route party id is stored and it differs from the
            // logged-in party. An empty or missing stored id gives FALSE.
            if (null != downloadedRoutePartyId && !"".equals(downloadedRoutePartyId) &&
                !downloadedRoutePartyId.equals(loggedInPartyId)) {
              AdfmfJavaUtilities.setELValue("#{pageFlowScope.DiffUser}", Boolean.TRUE);
            } else {
              AdfmfJavaUtilities.setELValue("#{pageFlowScope.DiffUser}", Boolean.FALSE);
            }
            
        } 

        catch (Exception e) {

            e.printStackTrace();
        }
        // A pending logout marker ("TRUE") is consumed and forces DiffUser to FALSE, overriding
        // the comparison above.
        String logout = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.Logout}");
    		if (null != logout && "TRUE".equals(logout)) {
              	AdfmfJavaUtilities.setELValue("#{applicationScope.Logout}", null);
    			AdfmfJavaUtilities.setELValue("#{pageFlowScope.DiffUser}", Boolean.FALSE);
        }
          clearTypeInfoBeanApplicationScopeValues();
        return superUser;
    }
    // Removes the TypeInfoBean from application scope.
  public void clearTypeInfoBeanApplicationScopeValues() { 
    try {
        // The application scope is cast to HashMap; any other type, or any other exception, is
        // caught and printed, and nothing is removed.
        Map applicationScopeData = (HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope}");
        if (applicationScopeData != null) { 
          CommonLoggingUtils.logSevere(getClass(), "clearTypeInfoBeanApplicationScopeValues", "Removing TypeInfoBean from applicationScope");
          // The scope map is locked while the entry is removed, so code that synchronizes on the
          // same map does not see the removal half-done.
          synchronized (applicationScopeData) { 
            applicationScopeData.remove("TypeInfoBean");
            }
          }
      } 
      catch (Exception e) { 
                e.printStackTrace();
      }
    }
    
    /**
     * Compares the preference lastLoggedInUser, not the lastUserLogin used by initialize, with the
     * current login.
     */
    public boolean validateUser() {
      String prevUserName = (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.lastLoggedInUser}");
      String currUserName = (String)AdfmfJavaUtilities.getELValue("#{securityContext.userName}");
      ConnectionOverrideUtils mConnectionOverrideUtils = new ConnectionOverrideUtils();
      // A user switch is refused only when both names are non-blank, differ ignoring case, and the
      // server is unreachable. In every other case the current name is recorded and the login is
      // accepted.
      if (!StringUtils.isEmptyTrim(currUserName) && !StringUtils.isEmptyTrim(prevUserName)  &&
          !prevUserName.equalsIgnoreCase(currUserName) &&
          !mConnectionOverrideUtils.isServerReachable()) {
        AdfmfJavaUtilities.setELValue("#{applicationScope.userLoginError}", CommonUtilBean.getMessageFailSafe("User switch not allowed offline."));
        return false;
      } else {
        AdfmfJavaUtilities.setELValue("#{applicationScope.userLoginError}", "");
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.lastLoggedInUser}", currUserName);
        AdfmfJavaUtilities.setELValue("#{applicationScope.isCGUserLoggedIn}", "Y");
        return true;
      }
    }

    /**
     * Runs the check on every read and keeps the result in the static validateUser field.
     */
    public boolean getValidateUser() {
      validateUser = validateUser();
      return validateUser;
    }

    public void logoutUser() {
      AdfmfJavaUtilities.logout();
    }

    /**
     * RouteQryExecuted is reset to "FALSE" before switching to the RouteDownload feature.
     */
    public void gotoDownloadRoute() {
        AdfmfJavaUtilities.setELValue("#{applicationScope.RouteQryExecuted}", "FALSE");
        AppUtilBean.resetNewFeatureAndDisableOldFeature("RouteDownload", "Initialize");
    }

    public void gotoRouteInventory() {
        AppUtilBean.resetNewFeatureAndDisableOldFeature("__ORACO__RouteInventory_c", "Initialize");
    }

  
	
	/**
	 * Deletes every cached offline document, then runs CacheDashboard on the shared pool. When a
	 * callback is given, the pool's executor is registered with it, so networkCheckerOnDownload
	 * shuts that executor down along with the download's executors on failure.
	 */
	public void cacheDashboardReports(DownloadPackageCallback pkgCallback) {
        final String LOG_METHOD = "cacheDashboardReports()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
		try {
			OfflineCache mOfflineCache = new OfflineCache();
			mOfflineCache.deleteAllDocuments();
			CacheDashboard cacheDashboard = new CacheDashboard();
			ThreadPoolExecutor threadPool = ThreadPoolExecutor.getInstance();
			// A null callback is allowed; the pool then runs the job without being tied to any
			// download.
			if(pkgCallback != null){
				pkgCallback.addExecutor(threadPool.getExecutor());
			}
			threadPool.executeThread(cacheDashboard);
		} catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
		}
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
	}
    
	/**
	 * Hides any earlier network-error message and runs initialize on the shared pool, so the
	 * caller returns before the download decision is made.
	 */
	public void initializeAsync() {
		AdfmfJavaUtilities.setELValue("#{applicationScope.showDownloadNetworkError}", Boolean.FALSE);
		Runnable initTask = () -> this.initialize();
		ThreadPoolExecutor threadPool = ThreadPoolExecutor.getInstance();
		threadPool.executeThread(initTask);
	}
    
    // Not resetting route download feature
	public void initializeAsync(ActionEvent actionEvent) {
		// Same as the no-argument form, but also turns the downloading text back on, for a retry
		// started from the page.
		AdfmfJavaUtilities.setELValue("#{applicationScope.showDownloadingText}", Boolean.TRUE);
		AdfmfJavaUtilities.setELValue("#{applicationScope.showDownloadNetworkError}", Boolean.FALSE);
		initializeAsync();
	}
	
	public void gotoActivityFeature() {
		AppUtilBean.resetNewFeatureAndDisableOldFeature("Activity", "Initialize");
	}
	
	/**
	 * Clears the type library cache; a failure is only printed.
	 */
	public void clearNonDeferredTypes(ActionEvent actionEvent) {
		try{
            TypeLibrary.clearCache();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public void resetRouteDownloadFeature(ActionEvent actionEvent) {
		AppUtilBean.resetNewFeatureAndDisableOldFeature("RouteDownload", "Initialize");
	}
	/**
	 * Manual route download, mirroring initialize's download block. It always records the current
	 * user, marks RouteDownload "TRUE" and autoDownload FALSE, and shows the progress popup once a
	 * download has started. It does not reset networkErrorDownload itself; the checker does that
	 * when it starts.
	 */
	public void downloadRouteAction(ActionEvent actionEvent) {
      final String LOG_METHOD = "downloadRouteAction()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
		try {
			// As in initialize, the task id is stored so that only the failure path below ends it.
			Object mTaskId =
				AdfmfContainerUtilities.beginBackgroundTask("Synchronizing data", new InitializeBackgroundConsumer());
			AdfmfJavaUtilities.setELValue("#{applicationScope.BackgroundProcessDownloadTransactionTaskId}", mTaskId);
			mTaskId = null;
			AppointmentsUi appointmentsUi = new AppointmentsUi();
			DownloadPackageCallback pkgCallback = new DownloadPackageCallback();
			appointmentsUi.setStartEndDates();
			// Set URL params for the lookups service
			LookupsBean.setLookupCodeParams();
            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "RouteId: " + AdfmfJavaUtilities.getELValue("#{pageFlowScope.RouteId}"));
            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "DistributionCentreId: " + AdfmfJavaUtilities.getELValue("#{pageFlowScope.DistributionCentreId}"));
			UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
			Object partyId = userSettingsBean.get("PartyId");
			AdfmfJavaUtilities.setELValue("#{pageFlowScope.LoggedInUserId}", partyId);
			// The user is recorded unconditionally here, so the user-change check in initialize
			// will not trigger again for this user.
			String current_userName = (String)AdfmfJavaUtilities.getELValue("#{securityContext.userName}");
			AdfmfJavaUtilities.setELValue("#{preferenceScope.application.lastUserLogin}",
										  current_userName);
			AdfmfJavaUtilities.setELValue("#{applicationScope.inventoryAccountId}", null);
			TypeLibrary.removeInstance();
			TypeLibrary.clearCache();

				Constants.ENABLE_OFFLINE_WRITE = false;
				AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.isOffline}",
											  false);
				Utility.recalculateIsOffline();

				SurveyService.cacheOPASurveys();
				cacheDashboardReports(pkgCallback);
				//Reset pref in offlineCache
				OfflineCache offCache = new OfflineCache();
				offCache.addPreference("RequiredQty", null);
				offCache.addPreference("SellableProducts", null);
			// "TRUE" tells networkCheckerOnDownload to close the progress popup before showing the
			// retry popup, and it stops resetInitializeAndActivateActivityFeature from switching
			// to Activity.
			AdfmfJavaUtilities.setELValue("#{preferenceScope.application.RouteDownload}", "TRUE");
			AdfmfJavaUtilities.setELValue("#{preferenceScope.application.traversalError}", "FALSE");
      AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRouteId}","");
      AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRouteName}","");
      AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRouteStatus}","");
      AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRoutePartyName}","");
      AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRoutePartyId}","");
      AdfmfJavaUtilities.setELValue("#{preferenceScope.application.generatedRouteSettlementReport}",
                                    "");
      AdfmfJavaUtilities.setELValue("#{preferenceScope.application.EnableRouteSettlementForRoute}","");
      // Unlike initialize, this path leaves DownloadedAlternativeRouteId and the ROUTE_CATEGORY
      // cache preference untouched.
      AdfmfJavaUtilities.setELValue("#{applicationScope.autoDownload}", Boolean.FALSE);
      String profileName = "ORA_ACO_PACKAGE_FORMAT";
      String profileValue = AppUtilBean.getUserProfileValue(profileName);
      Synchronize sync;
      if ("JSON".equalsIgnoreCase(profileValue)) {
          CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "JSON download");
          AppointmentDataControl apptDataControl =
            new AppointmentDataControl("ResourceMaster", "Master");

          //get the route data object from server and pass in to thread job
            PersistenceObject po = apptDataControl.getRouteObject();
            PersistenceObject objectConfigPO =
              apptDataControl.getObjectConfigObjectPO();
            // If no route object is returned, neither the downloader nor the progress popup
            // starts.
            if (null != po) {

              PackageV2Downloader v2downloader = new PackageV2Downloader(po, objectConfigPO);
              Thread t = new Thread(v2downloader);
              t.start();
              AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                        "popupUtilsShowPopup",
                                                                        new Object[] { "showPopUp" });

            }
          } else {
          CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "XML download");
          // Same order as in initialize: start the XML download, replace the static checker
          // executor, give it to the callback's listener, submit the checker, then show the popup.
          sync = Synchronize.getInstance();

          sync.startPackageDownload(pkgCallback);
          
          Runnable networkCheckerOnDownload = () -> networkCheckerOnDownload(pkgCallback);
          if(networkCheckerExecutor != null && !networkCheckerExecutor.isShutdown())
              networkCheckerExecutor.shutdownNow();
          networkCheckerExecutor = Executors.newSingleThreadExecutor();
          pkgCallback.listener.setNetworkCheckerExecutor(networkCheckerExecutor);
          networkCheckerExecutor.submit(networkCheckerOnDownload);
                
          AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                    "popupUtilsShowPopup",
                                                                    new Object[] { "showPopUp" });
          
          
            }
		} catch (Exception e) {
            // Any failure ends the background task if its id was stored; preferences already
            // changed above stay changed.
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            // End background task
            Object mTaskId =
                AdfmfJavaUtilities.getELValue("#{applicationScope.BackgroundProcessDownloadTransactionTaskId}");
            if (null != mTaskId) {
                AdfmfContainerUtilities.endBackgroundTask(mTaskId);
            }
            mTaskId = null;
		}
		CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
	}
	/**
	 * Fills "{ROUTE_NUM}" with the downloaded route name. The preference must be non-null, because
	 * String.replace throws NullPointerException for a null replacement.
	 */
	public String getRouteDownloadMsg() {
		String routeDownloadMsg = resourceBundle.getString("ACO_ROUTE_NUMBER_AVAILABLE");
		routeDownloadMsg =
				routeDownloadMsg.replace("{ROUTE_NUM}", (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteName}"));
		return routeDownloadMsg;
	}
	public String getRouteDownloadFailedMsg() {
		String routeDownloadFailedMsg = resourceBundle.getString("ACO_ROUTE_DOWNLOAD_FAILED");
		routeDownloadFailedMsg =
				routeDownloadFailedMsg.replace("{ROUTE_NUM}", (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteName}"));
        try {
   			// A missing flag fails when the Boolean is unboxed; the catch logs it and keeps the
   			// route-failed text. A TRUE flag replaces the text with the offline sync message.
   			boolean networkErrorDownload =
   				(Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.networkErrorDownload}");
            if(networkErrorDownload)
   				routeDownloadFailedMsg = CommonUtilBean.getMessageFailSafe("ACO_SYNC_OFFLINE");
        } catch (Exception e) {
          CommonLoggingUtils.logException(LOG_CLASS, "getRouteDownloadFailedMsg()", e);
            }
			return routeDownloadFailedMsg;
	}
    
	// Checks for network failure during download and notifies the user to retry
    public void networkCheckerOnDownload(DownloadPackageCallback pkgCallback) {
      // Watcher run on networkCheckerExecutor. It probes the login host every ten seconds until it
      // is interrupted or a probe fails; a failure stops the download, resets the sync state and
      // shows a retry popup.
      String LOG_METHOD = "networkCheckerOnDownload()";
      String host =
        (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.loginsetting.host}");
      String port =
        (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.loginsetting.port}");
      CommonLoggingUtils.logSevere(this.getClass(), LOG_METHOD,
                                   "setting applicationScope.networkErrorDownload to false");
      AdfmfJavaUtilities.setELValue("#{applicationScope.networkErrorDownload}", Boolean.FALSE);

      // A new provider instance is added on each call; Security.addProvider ignores it when a
      // provider with the same name is already installed.
      Security.addProvider(new Provider());
      SSLSocketFactory factory = (SSLSocketFactory)SSLSocketFactory.getDefault();
      try {
        // The loop has no normal exit; it ends only by an exception, either an interrupt from
        // shutdownNow or any probe failure.
        while (true) {
          CommonLoggingUtils.logInfo(this.getClass(), LOG_METHOD, "networkCheckerOnDownload: " + Thread.currentThread().getId() + ": " +
                                      new Date());
          // Opens and immediately closes a socket to the login host and port through the default
          // SSL socket factory. A null or non-numeric port throws NumberFormatException here,
          // which is handled like a network failure.
          factory.createSocket(host, Integer.parseInt(port)).close();
          Thread.sleep(10 * 1000);
        }
      } catch (InterruptedException ie) {
        // Interruption comes from shutdownNow on this executor, either from the next download
        // replacing it or from whatever the listener does with it; no error state is set.
        CommonLoggingUtils.logSevere(this.getClass(), LOG_METHOD, "Interrupted possibly due to successful download.");
      } catch (Exception e) {
        e.printStackTrace();
        // Invoke the network error popup javascript
        CommonLoggingUtils.logSevere(this.getClass(), LOG_METHOD,
                                     "setting applicationScope.networkErrorDownload to true");
        // Set first, so that gotoPreviousPage and getRouteDownloadFailedMsg see the failure.
        AdfmfJavaUtilities.setELValue("#{applicationScope.networkErrorDownload}", Boolean.TRUE);
        // Joins the listener's executors with those registered on the callback, including the
        // dashboard pool when it was registered, and interrupts every one of them.
        List<ExecutorService> executorsList = pkgCallback.listener.getAllExecutors();
        executorsList.addAll(pkgCallback.getAllExecutors());
        for(ExecutorService execService : executorsList) {
              CommonLoggingUtils.logSevere(this.getClass(), LOG_METHOD,
                                           execService.hashCode() + "--shutting down");
            execService.shutdownNow();
        }
        // Termination is only logged; shutdownNow does not wait, so an executor may still report
        // false here.
        boolean isShutdown = true;
        for(ExecutorService execService : executorsList) {
              CommonLoggingUtils.logSevere(this.getClass(), LOG_METHOD,
                                           execService.hashCode() + "--" + execService.isTerminated());
              isShutdown = isShutdown && execService.isTerminated();
        } 

        // Sync-in-progress and pending-transaction flags are cleared, so a later retry is not
        // blocked by this aborted download.
        Synchronize.setSyncInProgress(false);
        TypeLibrary.getInstance().set_isPendingTxnProcessInProgress(false);
        String routeDownload =
          (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.RouteDownload}");
        if (null == routeDownload) {
          routeDownload = "FALSE";
        }
        // Only a manual route download (RouteDownload "TRUE") has the progress popup open, so only
        // then is it closed before the retry popup appears.
        if ("TRUE".equals(routeDownload)) {
          AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                    "popupUtilsShowPopup",
                                                                    new Object[] { "closePopUp" });
        }
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "popupUtilsShowPopup",
                                                                  new Object[] { "retryPopUp" });

        CommonLoggingUtils.logSevere(this.getClass(), LOG_METHOD, "Done invoking network error js");

        CommonLoggingUtils.logInfo(this.getClass(), LOG_METHOD, "setting scope vars");
        // The downloading text is hidden and the network-error message shown; initializeAsync sets
        // these back when the user retries.
        AdfmfJavaUtilities.setELValue("#{applicationScope.showDownloadingText}", Boolean.FALSE);
        AdfmfJavaUtilities.setELValue("#{applicationScope.showDownloadNetworkError}",
                                      Boolean.TRUE);
        CommonLoggingUtils.logInfo(this.getClass(), LOG_METHOD, "Done setting scope vars");
      }
    }
	/**
	 * No-event form for callers without an ActionEvent; it logs the time and delegates.
	 */
	public void gotoPreviousPage() {
          CommonLoggingUtils.logSevere(this.getClass(), "gotoPreviousPage(): ", new Date());
		gotoPreviousPage(null);
	}

	/**
	 * Acts only after a network failure during download. It clears the failure flag, then goes to
	 * Settings for a full sync, to PendingSync when syncDownloadAction is TRUE, or otherwise logs
	 * the user out.
	 */
	public void gotoPreviousPage(ActionEvent actionEvent) {
		final String LOG_METHOD = "gotoPreviousPage()";
		CommonLoggingUtils.logMethodEntry(this.getClass(), LOG_METHOD);
		try {
			Boolean networkErrorDownload =
				(Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.networkErrorDownload}");
			// A missing or FALSE flag means there was no download failure, so nothing is
			// navigated.
			if (null == networkErrorDownload || !networkErrorDownload) {
				CommonLoggingUtils.logSevere(this.getClass(), LOG_METHOD, "networkErrorDownload is null or false: " +
										  networkErrorDownload);
				return;
			}
			CommonLoggingUtils.logSevere(this.getClass(), LOG_METHOD,
				"setting applicationScope.networkErrorDownload to false");
			AdfmfJavaUtilities.setELValue("#{applicationScope.networkErrorDownload}", Boolean.FALSE);
			String isFullSync = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.initiateFullSync}");
			if ("true".equals(isFullSync)) {
				CommonLoggingUtils.logSevere(this.getClass(), LOG_METHOD, "Go to setting feature");
				AppUtilBean.resetNewFeatureAndDisableOldFeature("Setting", "Initialize");
			} else {
				// A non-Boolean value causes a ClassCastException, which is printed. The default
				// of false stays, which leads to logout.
				Boolean syncDownloadAction = false;
				try {
					syncDownloadAction =
							(Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.syncDownloadAction}");
				} catch(Exception e) {
					e.printStackTrace();
				}
				if (null != syncDownloadAction && syncDownloadAction == true) {
				CommonLoggingUtils.logSevere(this.getClass(), LOG_METHOD, "Go to pending sync feature");
				AppUtilBean.resetNewFeatureAndDisableOldFeature("PendingSync", "Initialize");
				} else {
					CommonLoggingUtils.logSevere(this.getClass(), LOG_METHOD, "Logging out user");
					logoutUser();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			CommonLoggingUtils.logException(this.getClass(), LOG_METHOD, e);
		}
	}
	/**
	 * After a manual route download (RouteDownload "TRUE") the user stays on the current feature;
	 * otherwise, including when the preference is missing, the Activity feature is activated.
	 */
	public void resetInitializeAndActivateActivityFeature(ActionEvent actionEvent) {
    String routeDownload =(String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.RouteDownload}");
        if (null == routeDownload) {
            routeDownload = "FALSE";
        }
        if ("FALSE".equals(routeDownload)) {
				AppUtilBean.resetNewFeatureAndDisableOldFeature("Activity", "Initialize");
        }
	 }
      
}
