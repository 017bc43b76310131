/*
 * A plain holder for the mode, location, project name, SYN file name and JS file name used when
 * creating, opening or displaying a SYN file. It has no logic beyond its getters and setters.
 */
package oracle.apps.crm.vertical.cg.ui.synopsis;

/**
 * Class used to hold the attributes associated with creating, opening and displaying a SYN file.
 */
public class SynopsisDisplayEvent {
    /**
     * Each field stays null until its setter is called, and no setter checks its value.
     */
    private String mode;
    private String location;
    private String projectName;
    private String synFileName;
    private String jsFileName;
    
    public void setMode(String mode)
    {
      this.mode = mode;
    }
  
    public String getMode()
    {
      return mode;
    }
    
    public void setLocation(String location)
    {
        this.location = location;
    }
    
    public String getLocation()
    {
        return location;
    }
    
    public void setProjectName(String projectName)
    {
      this.projectName = projectName;
    }
  
    public String getProjectName()
    {
      return projectName;
    }
  
    public void setSynFileName(String synFileName)
    {
      this.synFileName = synFileName;
    }
  
    public String getSynFileName()
    {
      return synFileName;
    }
  
    public void setJsFileName(String jsFileName)
    {
      this.jsFileName = jsFileName;
    }
  
    public String getJsFileName()
    {
      return jsFileName;
    }
}
