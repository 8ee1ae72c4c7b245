/*
 * Holds a resource file name, a resource id, a default value and a flag for using that default,
 * all starting as empty or false. The constructor is package-private, so only code in this package
 * can create entries, which are then filled through the setters.
 */
package com.sollevel.config;

public class ResourceEntry
{
    private String resourceFileName = "";
    private String resourceId = "";
    private String defaultValue = "";
    private boolean useDefault = false;
    
    /**
     * The explicit resets match the field initializers, so a new entry never holds null strings.
     */
    ResourceEntry()
    {
        this.resourceFileName = "";
        this.resourceId = "";
        this.defaultValue = "";
        this.useDefault = false;
    }
    
    public String getResourceFileName()
    {
        return resourceFileName;
    }

    public String getResourceId()
    {
        return resourceId;
    }

    public void setDefaultValue(String defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    public void setResourceFileName(String resourceFileName)
    {
        this.resourceFileName = resourceFileName;
    }

    public void setResourceId(String resourceId)
    {
        this.resourceId = resourceId;
    }

    public void setUseDefault(boolean useDefault)
    {
        this.useDefault = useDefault;
    }
    
}
