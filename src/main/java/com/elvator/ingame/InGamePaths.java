/*
 * Directory paths ending in '/', filled by InGame.getPaths for native setPaths.
 */
package com.elvator.ingame;

public class InGamePaths {
    public String DataPath;
    public String CachePath;
    public String AppPath;
    public String InnerFilePath;
    public String InnerCachePath;
}
