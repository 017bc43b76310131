/*
 * Holds the determinations-server settings read from the hub runtime monitor and keeps them up to
 * date while the server runs. getInstance builds a fresh provider, registers a change listener
 * with the monitor and fills the fields from the initial property map. The listener then writes
 * each changed property into the provider it owns and sends an old/new change event through the
 * dispatcher set by setEventDispatcher. destroy detaches the dispatcher and unregisters the
 * listener.
 */
package com.oracle.determinations.server.plugins;

import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.runtime.monitor.HubRuntimeMonitor;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertiesChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertiesChangeListener;
import com.oracle.determinations.server.plugins.events.DSConfigChangeEvent;
import com.oracle.determinations.util.plugins.DestroyablePlugin;
import com.oracle.determinations.util.plugins.events.EventDispatcher;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Getters return whatever was last loaded or notified; a property the hub never supplied keeps the
 * Java default of false, 0 or null.
 */
public class HubDSConfigProvider implements DSConfigProvider, DestroyablePlugin {
	
	private static final Logger log=Logger.getLogger(HubDSConfigProvider.class);
		
	/**
	 * Set only by getInstance on the instance it returns, so setEventDispatcher needs an instance
	 * that getInstance produced, or it dereferences null.
	 */
	private HubDSConfigProvider.ConfigChangeListener propChangeListener;

	/**
	 * Each object takes the monitor singleton at construction; getInstance registers the listener
	 * through the calling object's monitor, and the new instance later unregisters through its
	 * own.
	 */
	private HubRuntimeMonitor monitor = HubRuntimeMonitor.getInstance();
	
	private boolean requestValidating;
	private boolean responseValidating;
    private int batchRequestMaxMb;
    private int fileAttachMaxMbSingle;
    private int fileAttachMaxMbTotal;
    private int fileAttachNameMaxChars;
    private String corsWhitelist;
	
	@Override
	public boolean isRequestValidating() {
		return requestValidating;
	}

	@Override
	public boolean isResponseValidating() {
		return responseValidating;
	}

	@Override
	public int getBatchRequestMaxMb() {
		return batchRequestMaxMb;
	}
	
    @Override
    public int getFileAttachMaxMbSingle() {
        return fileAttachMaxMbSingle;
    }
    
    @Override
    public int getFileAttachMaxMbTotal() {
        return fileAttachMaxMbTotal;
    }
    @Override
    public int getFileAttachNameMaxChars() {
        return fileAttachNameMaxChars;
    }

    @Override
    public String getCORSWhitelist() {
        return corsWhitelist;
    }
	
    /**
     * Works as a factory: the object it is called on only supplies the monitor, and all state goes
     * into the new instance it returns.
     */
    @Override
	public DSConfigProvider getInstance(){
		log.warn("Creating DSConfigProvider instance");
		HubDSConfigProvider instance=new HubDSConfigProvider();
		HubDSConfigProvider.ConfigChangeListener listener=
		    new HubDSConfigProvider.ConfigChangeListener(instance);
        
        // The listener is linked before registration, so a notification that arrives during
        // loading already has a provider to write into.
        instance.propChangeListener = listener;
		
		// addODSConfigPropsListener both registers the listener and returns the current
		// properties. Each key is copied only if present, so a missing key leaves that field at
		// its default.
		try {
			// Load initial values
			Map<String, Property> props = monitor.addODSConfigPropsListener(listener);
			
			// A null map means no initial values, and the instance keeps its defaults until the
			// listener is notified.
			if(props != null){
                if (props.containsKey("det_server_request_validation")) {                
                    instance.requestValidating = 
                        props.get("det_server_request_validation").getBooleanValue();
                } 
    			if (props.containsKey("det_server_response_validation")) {
    				instance.responseValidating = 
    				    props.get("det_server_response_validation").getBooleanValue();
    			}
                if (props.containsKey("det_server_batch_request_max_mb")) {
                    instance.batchRequestMaxMb = 
                        props.get("det_server_batch_request_max_mb").getIntegerValue();
                }    			
                if (props.containsKey("file_attach_max_mb_single")) {                
                    instance.fileAttachMaxMbSingle = 
                        props.get("file_attach_max_mb_single").getIntegerValue();
                }    
                if (props.containsKey("file_attach_max_mb_total")) {                
                    instance.fileAttachMaxMbTotal = 
                        props.get("file_attach_max_mb_total").getIntegerValue();
                }
                if (props.containsKey("file_attach_name_max_chars")) {
                    instance.fileAttachNameMaxChars = 
                        props.get("file_attach_name_max_chars").getIntegerValue();
                }
                if (props.containsKey("det_server_cors_whitelist")) {
                    instance.corsWhitelist = 
                        props.get("det_server_cors_whitelist").getStringValue();
                }
            }
		
		}catch(Exception e) {
			// Unregister the listener added above
			monitor.removeODSConfigPropsListener(listener);
						
			// After a failure the listener is unregistered, but the instance is still returned
			// with the fields loaded so far and defaults for the rest.
			log.error("Error creating HubDSConfigProvider instance, returning null", e);
		}
		
		return instance;
	}

	@Override
	public void setEventDispatcher(EventDispatcher dispatcher) {
        // The dispatcher is stored on the listener, not the provider, because only the listener
        // sends change events.
        this.propChangeListener.setDispatcher(dispatcher);
	}
	
	@Override
	public void destroy() {
		log.warn("destroy received. Removing runtime monitor listener");
		
		// Clearing the dispatcher first means a notification that is still running stops sending
		// events before the listener is removed.
		if(propChangeListener != null) {
            propChangeListener.setDispatcher(null);
            // Stop receiving property changes from the monitor
			monitor.removeODSConfigPropsListener(propChangeListener);			
		}
		
	}
		
	/**
	 * Static nested class, so it reaches the provider only through the reference given at
	 * construction; it writes the provider's private fields directly.
	 */
	private static class ConfigChangeListener implements HubRuntimePropertiesChangeListener {
		private final HubDSConfigProvider provider;
		/**
		 * Volatile, so a dispatcher set or cleared on one thread is seen by a notification running
		 * on another.
		 */
		private volatile EventDispatcher dispatcher;
		
		private ConfigChangeListener(HubDSConfigProvider provider) {
			this.provider = provider;
		}
		
		public void setDispatcher(EventDispatcher dispatcher) {
			this.dispatcher = dispatcher;
		}
		
		@Override
		public void notify(HubRuntimePropertiesChangeEvent event) {
			// Read once into a local so every property in this event goes to the same dispatcher,
			// even if setDispatcher runs in the middle.
			EventDispatcher dispatcher = this.dispatcher;

			// A single event can carry several properties; each one whose name matches a case
			// updates its field and sends its own change event.
			for(Property p: event.getProperties()) {
				switch(p.getName()) {
					case "det_server_request_validation": {
						Boolean newRequestValidating = p.getBooleanValue();
						Boolean oldRequestValidating = provider.requestValidating;
						
						provider.requestValidating = newRequestValidating;
						
						sendChangeEvent(dispatcher, provider, "RequestValidating", 
								oldRequestValidating, newRequestValidating);
   
					} break;
					case "det_server_response_validation": {
						Boolean newResponseValidating = p.getBooleanValue();
						Boolean oldResponseValidating = provider.responseValidating;
						
						provider.responseValidating = newResponseValidating;
						
						sendChangeEvent(dispatcher, provider, "ResponseValidating", 
								oldResponseValidating, newResponseValidating);
   
					} break;
			        case "det_server_batch_request_max_mb": {
	                    Integer newRestMaxMb = p.getIntegerValue();
	                    Integer oldRestMaxMb = provider.batchRequestMaxMb;
	                    
	                    provider.batchRequestMaxMb = newRestMaxMb;
	                    
	                    sendChangeEvent(dispatcher, provider, "BatchRequestMaxMb", 
	                            oldRestMaxMb, newRestMaxMb);
	
	                } break;
			        case "file_attach_max_mb_single": {
	                    Integer newMaxMbSingle = p.getIntegerValue();
	                    Integer oldMaxMbSingle = provider.fileAttachMaxMbSingle;
	                    
	                    provider.fileAttachMaxMbSingle = newMaxMbSingle;
	                    
	                    sendChangeEvent(dispatcher, provider, "FileAttachmentMaxMbSingle", 
	                            oldMaxMbSingle, newMaxMbSingle);
	
	                } break;
			        case "file_attach_max_mb_total": {
	                    Integer newMaxMbTotal = p.getIntegerValue();
	                    Integer oldMaxMbTotal = provider.fileAttachMaxMbTotal;
	                    
                        provider.fileAttachMaxMbTotal = newMaxMbTotal;
	                    
	                    sendChangeEvent(dispatcher, provider, "FileAttachmentsMaxMbTotal", 
	                            oldMaxMbTotal, newMaxMbTotal);
	
	                } break;
			        case "file_attach_name_max_chars": {
			            Integer newChars = p.getIntegerValue();
			            Integer oldChars = provider.fileAttachNameMaxChars;
			            
	                    // Unlike the cases above, this case and the CORS whitelist case send the
	                    // event before storing the new value, so a handler reading the getter
	                    // during dispatch still gets the old value.
	                    sendChangeEvent(dispatcher, provider, "file_attach_name_max_chars", 
	                            oldChars, newChars);
	                    
	                    provider.fileAttachNameMaxChars = newChars;
                    } break;
                    
			        case "det_server_cors_whitelist": {
	                    String newWhitelist = p.getStringValue();
	                    String oldWhitelist = provider.corsWhitelist;
	                    
	                    sendChangeEvent(dispatcher, provider, "CORSWhitelist", 
	                            oldWhitelist, newWhitelist);
	                    
	                    provider.corsWhitelist = newWhitelist;
                    } break;
                    // Names with no matching case are ignored, so unrelated hub properties do not
                    // change this provider.
                    default:
				    /* ignore all other properties */
				}
			}
		}

		/**
		 * The origin passed is the provider, so handlers can tell which configuration source fired
		 * the event.
		 */
		private static void sendChangeEvent(EventDispatcher dispatcher, Object origin, String name,
		        Object oldValue, Object newValue) {
			
		    // No event is sent while no dispatcher is set, for example before setEventDispatcher
		    // or after destroy; the field update still happens.
		    if (dispatcher != null) {
		        DSConfigChangeEvent event = new DSConfigChangeEvent(name, oldValue, newValue);
		        
		        // Any Throwable from a handler is logged and swallowed, so one failing handler
		        // does not stop the loop from processing the rest of the properties.
		        try {
		            dispatcher.fireEvent(origin, event);
		        } catch(Throwable t) {
		            log.error("Unable to fire change event", t);
		        }
			}
		}
		
	}
}
