// Stand-in for the mobile container's REST adapter factory.
package oracle.maf.api.dc.ws.rest;

public class RestServiceAdapterFactory {
  public static RestServiceAdapterFactory newFactory() {
    return new RestServiceAdapterFactory();
  }

  public RestServiceAdapter createRestServiceAdapter() {
    return new RestServiceAdapter();
  }
}
