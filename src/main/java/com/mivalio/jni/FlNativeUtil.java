package com.mivalio.jni;

import com.mivalio.server.ClusterData;
import com.mivalio.util.FlException;
import com.mivalio.util.FlLicense;
import com.mivalio.util.FlUtil;

/**
 * Facts about the platform that the native library is built for, and the loading of its CAD
 * kernel.
 */
public class FlNativeUtil {
    /** Platform codes of {@link #getArch()}; 0 is a platform the library isn't built for. */
    public static final int GLNX86 = 1, GLNXA64 = 2, SOL2 = 5, SOL64 = 6, MAC = 7, WIN32 = 8,
            WIN64 = 10, MACI = 11, MACI64 = 12;

    private static String osName() {
        return System.getProperty("os.name", "");
    }

    public static boolean isWindows() {
        return osName().startsWith("Windows");
    }

    public static boolean isMacOSX() {
        return osName().startsWith("Mac OS X");
    }

    public static String getOSName() {
        return osName();
    }

    public static String getOSVersion() {
        return System.getProperty("os.version", "");
    }

    /** The platform code, from the operating system and the processor. */
    public static int getArch() {
        String arch = System.getProperty("os.arch", "");
        boolean is64 = arch.contains("64") || arch.equals("sparcv9");
        if (isWindows())
            return is64 ? WIN64 : WIN32;
        if (isMacOSX())
            return arch.startsWith("ppc") ? MAC : is64 ? MACI64 : MACI;
        if (osName().equals("Linux"))
            return is64 ? GLNXA64 : GLNX86;
        if (osName().equals("SunOS"))
            return is64 ? SOL64 : SOL2;
        return 0;
    }

    /** The compiler that built the native library: here the Java stand-in's runtime. */
    public static String getCompiler() {
        return System.getProperty("java.vm.name", "") + " " + System.getProperty("java.version", "");
    }

    public static String getEnv(String name) {
        return System.getenv(name);
    }

    /** The installation root. */
    public static String getFLRoot() {
        return FlUtil.getFLRoot();
    }

    /** True when the server runs on more than one cluster node. */
    public static boolean isCluster() {
        return ClusterData.getNrNodes() > 1;
    }

    /**
     * Whether CAD import works on this platform: the CAD kernel on every platform the library is
     * built for; with <code>translators</code>, also the external file translators, which exist
     * for the 32-bit Linux, Solaris, Windows and Intel Mac platforms.
     */
    public static boolean isCadSupported(boolean translators) {
        int arch = getArch();
        if (arch == 0)
            return false;
        if (!translators)
            return true;
        return arch == GLNX86 || arch == SOL2 || arch == SOL64 || arch == WIN32 || arch == WIN64
                || arch == MACI || arch == MACI64;
    }

    /** Makes the CAD kernel usable, for a job of the CAD Import Module: needs its licence. */
    public static void ensureCadLibIsLoaded() throws FlException {
        ensureCadLibIsLoadedNoCheck();
        if (!FlLicense.hasLicenseFor("CADIMPORT"))
            throw new FlException("This_file_requires_license_for_the_CAD_Import_Module");
    }

    /** Makes the CAD kernel usable without the licence check (to hold CAD objects of a model). */
    public static void ensureCadLibIsLoadedNoCheck() throws FlException {
        if (!isCadSupported(false))
            throw new FlException("CAD_Import_Module_is_not_supported_on_this_platform");
    }
}
