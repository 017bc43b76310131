/*
 * Holds a machine, work folder and user as an immutable value. It writes them as the attributes of
 * one XML element and reads them back from one. The attribute names "machine", "folder" and "user"
 * must stay the same in writeXml and readXml for a written site to read back. isSameWorkSite
 * identifies a site by machine and folder alone.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWriter;

import java.io.IOException;

public class WorkSite {

  private String machine;
  private String workFolder;
  private String user;

  public WorkSite(String machine, String workFolder, String user)
  {
    this.machine = machine;
    this.workFolder = workFolder;
    this.user = user;
  }

  public String getMachine()
  {
    return machine;
  }

  public String getWorkFolder()
  {
    return workFolder;
  }

  public String getUser()
  {
    return user;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("WorkSite { machine = '").append(machine).append("',");
    sb.append(" workFolder='").append(workFolder) .append("',");
    sb.append(" user='").append(user).append("' }");
    return sb.toString();
  }

  /**
   * Compares case-insensitively and ignores the user, so the same machine and folder under
   * different users count as one site. A null machine or folder on this object throws
   * NullPointerException.
   */
  public boolean isSameWorkSite(WorkSite other)
  {
    return machine.equalsIgnoreCase(other.machine) &&
           workFolder.equalsIgnoreCase(other.workFolder);
  }
  
  public void writeXml(XMLWriter xw, String elementName) throws IOException
  {
    xw.writeElement(
        elementName,
        new String[] { "machine", "folder", "user" },
        new String[] { machine, workFolder, user },
        null
    );
  }

  public static WorkSite readXml(XMLWalker xml)
  {
    String machine = xml.getAttribute("machine");
    String workFolder = xml.getAttribute("folder");
    // The user is read with an explicit null default, so an element written without a user still
    // yields a WorkSite whose user is null.
    String user = xml.getAttribute("user", null);
    return new WorkSite(machine, workFolder, user);
  }
  
}
