/*
 * One feed of a module, tied to it by ModuleId, with its address in Link.
 */
package com.appyet.metadata;

public class MetadataModuleFeed {
    public String Guid;
    public long ModuleId;
    public String Link;
    public String Title;
    public boolean IsAllowDelete;
}
