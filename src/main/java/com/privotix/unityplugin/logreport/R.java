package com.privotix.unityplugin.logreport;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int mlsdk_logreport_Key_Switch = 0x7f10011d;
        public static int mlsdk_logreport_env1_appid = 0x7f10011e;
        public static int mlsdk_logreport_env1_domainportpairs = 0x7f10011f;
        public static int mlsdk_logreport_env1_ipportpairs = 0x7f100120;
        public static int mlsdk_logreport_env1_serverfallbackdomainportpairs = 0x7f100121;
        public static int mlsdk_logreport_env1_serverfallbackipportpairs = 0x7f100122;
        public static int mlsdk_logreport_env1_token = 0x7f100123;
        public static int mlsdk_logreport_env2_appid = 0x7f100124;
        public static int mlsdk_logreport_env2_domainportpairs = 0x7f100125;
        public static int mlsdk_logreport_env2_ipportpairs = 0x7f100126;
        public static int mlsdk_logreport_env2_serverfallbackdomainportpairs = 0x7f100127;
        public static int mlsdk_logreport_env2_serverfallbackipportpairs = 0x7f100128;
        public static int mlsdk_logreport_env2_token = 0x7f100129;
        public static int mlsdk_logreport_env3_appid = 0x7f10012a;
        public static int mlsdk_logreport_env3_domainportpairs = 0x7f10012b;
        public static int mlsdk_logreport_env3_ipportpairs = 0x7f10012c;
        public static int mlsdk_logreport_env3_serverfallbackdomainportpairs = 0x7f10012d;
        public static int mlsdk_logreport_env3_serverfallbackipportpairs = 0x7f10012e;
        public static int mlsdk_logreport_env3_token = 0x7f10012f;
    }
}
