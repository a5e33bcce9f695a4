/*
 * The same five path fields as InGamePaths, in the ReportMaster package.
 */
package com.elvator.ingame.ReportMaster;

public class AndroidPaths
{
    public String DataPath;
    public String CachePath;
    public String AppPath;
    public String InnerFilePath;
    public String InnerCachePath;
}
