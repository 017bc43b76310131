/*
 * Loads a standard Java properties resource through this class's resource lookup and answers
 * lookups from it. setPropertiesFile must run before getProperty, because the Properties object
 * exists only after loading.
 */
package com.oracle.determinations.util;

import java.io.IOException;
import java.util.Properties;

public class PropertiesFileProperties implements PropertiesFacade
{
    private String propertiesFile;
    private Properties properties;

    public void setPropertiesFile(String propertiesFile) throws IOException
    {
        this.propertiesFile = propertiesFile;
        load();
    }
    
    private void load() throws IOException
    {
        this.properties = new Properties();
        this.properties.load(this.getClass().getResourceAsStream(this.propertiesFile));
    }

    @Override
    public String getProperty(String key)
    {
        return properties.getProperty(key);
    }    
}
