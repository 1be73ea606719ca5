/*
 * Defines integer ids for cold-start stages, grouped by prefix into Unity player steps, native
 * engine IL2CPP steps and C# script steps.
 */
package com.privotix.unityplugin;

public class ColdStartUtile {

    /**
     * The ids run from 1 to 25 with no gaps or repeats, but the prefix groups do not follow
     * numeric order: ENGINE_IL2CPP_SET_DATA_DIR_V2 is 8 while ENGINE_IL2CPP_SET_DATA_DIR is 11.
     */
    public final static int UNITY_SHOWSPLASHLOGO = 1;
    public final static int UNITY_DOPRESTEUP = 2;
    public final static int UNITY_COPYLOGIC = 3;
    public final static int UNITY_COPYSOTOAPPLIBIMPLSTART = 4;
    public final static int UNITY_COPTORMOVE = 5;
    public final static int UNITY_COPYSOTOAPPLIBIMPLDONE = 6;
    public final static int UNITY_STARTGAME = 7;
    public final static int ENGINE_IL2CPP_SET_DATA_DIR_V2 = 8;
    public final static int UNITY_STARTGAMEDONE = 9;

    public final static int UNITYPLAYER_NATIVERENDERFIRSTFRAMESTART = 10;
    public final static int ENGINE_IL2CPP_SET_DATA_DIR = 11;
    public final static int ENGINE_IL2CPP_INIT = 12;
    public final static int ENGINE_IL2CPP_SET_CONFIG = 13;
    public final static int UNITYPLAYER_NATIVERENDERFIRSTFRAMEEND = 14;

    public final static int CSHARP_SPLASHSCREENSTART = 15;
    public final static int CSHARP_GAMEENTRYSTART = 16;
    public final static int CSHARP_GAMESTARTSTARTUP = 17;

    public final static int CSHARP_GAMEMAINSTART = 18;
    public final static int CSHARP_GAMEINITINIT = 19;

    public final static int CSHARP_LSTEP_GAMEINITSTART = 20;

    /**
     * Giving a new id a value above 25 leaves every existing value unchanged.
     */
    public final static int Engine_1ST_SCENE_LOADED = 21;

    public final static int ENGINE_IL2CPP_SET_CONFIG_DIR = 22;

    public final static int UNITYPLAYER_SURFACECREATED = 23;
    public final static int UNITYPLAYER_SURFACEACQUIRED = 24;
    public final static int UNITYPLAYER_SURFACECHANGED = 25;

}
