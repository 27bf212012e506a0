/*
 * Answers one server query chosen by the integer code given to the constructor. evalOnServer sends
 * each code to a private helper, and the helper packs process, platform, host, JVM, path,
 * skip-list, MATLAB version or coverage data into a CommandOutput. Code 8 reads the test name from
 * setFileTest and code 10 reads the variation from setVariation, so those setters must run before
 * evaluation. onClient changes only how hostInfo finds the host name.
 */
package com.mivalio.commands;

import com.mivalio.jni.FlNativeUtil;
import com.mivalio.server.ClientProxy;
import com.mivalio.server.MatlabEvaluator;
import com.mivalio.server.StartMivalio;
import com.mivalio.test.lib.LibFilter;
import com.mivalio.test.tools.FlTestUtil;
import com.mivalio.test.tools.SkippedTestInfo;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlWin32Util;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

public class ServerInfoCmd extends FlCommand {
    /**
     * Selects the query evalOnServer runs; meaningful codes are 1 to 12.
     */
    private int type;
    /**
     * When true, hostInfo uses the local host.name property even in MATLAB mode instead of asking
     * MATLAB's shell.
     */
    private boolean onClient;
    /**
     * Test name looked up by skipInfo; left null, code 8 throws.
     */
    private String mFileTest;
    /**
     * Passed as is to FlTestUtil.setServerVariation for code 10, so it is null if setVariation was
     * never called.
     */
    private String variation;
    
    public ServerInfoCmd(int type) {
        this.type = type;
    }
    
    public ServerInfoCmd(int type, boolean inClient) {
        this.type = type;
        onClient = inClient;
    }

    public void setVariation(String variation) {
        this.variation = variation;
    }
    
    public void setFileTest(String test) {
        mFileTest = test;
    }
    
    public CommandOutput evalOnServer() throws FlException {
        // Code 10 is the one case that acts without producing output; like any code outside 1 to
        // 12, it reaches the final return null.
        switch (type) {
        case 1:
            return windowsProcessInfo();
        case 2:
            return serverDescription();
        case 3:
            return platformInfo();
        case 4:
            return hostInfo();
        case 5:
            return jvmInfo();
        case 6:
            return classPathRoot();
        case 7:
            return libraryPath();
        case 8:
            return skipInfo();
        case 9:
            return skipList(true);
        case 10:
            FlTestUtil.setServerVariation(variation);
            break;
        case 11:
            return matlabVersion();
        case 12:
            return dumpCoverage();
        }
        return null;
    }
    
    private CommandOutput windowsProcessInfo() throws FlException {
        // On non-Windows hosts this returns null rather than an empty output. Any Throwable from
        // the native call, errors included, is wrapped in FlException.
        if (FlNativeUtil.isWindows()) {
            try {
                long[] info = FlWin32Util.getProcessInfo();
                return new CommandOutput(info);
            } catch (Throwable e) {
                throw new FlException( e);
            }
        }
        return null;
    }
    
    private CommandOutput serverDescription() {
        CommandOutput out = new CommandOutput( 1);
        try {
            // Concatenating a missing property yields the text "null-bit", since Java turns a null
            // String into "null".
            String nJavaBits = System.getProperty("sun.arch.data.model");
            String server; 
            if( ClientProxy.getMatlab()) {
                String matlabVerStr = ((String) MatlabEvaluator.eval(
                    "version", new Object[0], 1 )).trim();
                server = "MATLAB " + matlabVerStr.substring(0, 5) + " server";
            } else {
                server = nJavaBits + "-bit standalone server";
            }
            
            out.set(0, server);
        } catch( Throwable e ) {
            out.set( 0, "unknown" );
        }
        return out;
    }
    
    private CommandOutput platformInfo() {
        // Four slots in fixed order: architecture, compiler, OS name, OS version.
        CommandOutput out = new CommandOutput( 4 );
        out.set(0, FlNativeUtil.getArch() );
        out.set(1, FlNativeUtil.getCompiler() );
        out.set(2, FlNativeUtil.getOSName() );
        out.set(3, FlNativeUtil.getOSVersion() );
        
        return out;
    }
    
    private CommandOutput hostInfo() throws FlException {
        CommandOutput out = new CommandOutput( 1 );

        String host = null;
        if( ClientProxy.getMatlab() && !onClient ) {
            // Calls MATLAB's system function with two outputs; element 1 is the command's text
            // output, trimmed of its trailing newline.
            Object[] result = (Object[]) MatlabEvaluator.eval("system", 
                new Object[]{ "echo $HOST" }, 2 );
            host = ((String) result[1]).trim();
        } else {
            host = System.getProperty("host.name");
        }

        // A null host from either branch is reported as "unknown".
        if (host == null) host = "unknown";

        // Keeps the part before the first dot, e.g. "node1.lab" becomes "node1"; a name starting
        // with a dot is kept whole because the test is > 0.
        if (host.indexOf('.') > 0)
            host = host.substring(0, host.indexOf('.'));

        String cHost = FlStringUtil.firstLetterToUpper(host);
        // Final form is e.g. "Node1 (os.name, os.version)" with both values taken from this JVM.
        cHost += " (" + System.getProperty("os.name") + ", " +
            System.getProperty("os.version") + ")";

        out.set(0, cHost);
        return out;
    }

    private CommandOutput jvmInfo() {
        CommandOutput out = new CommandOutput( 1 );
        out.set(0, System.getProperty("java.vm.version") +
                   " (" + System.getProperty("java.vendor") + ")");
        return out;
    }

    private CommandOutput classPathRoot() {
        CommandOutput out = new CommandOutput( 1 );

        String sep = System.getProperty("path.separator");
        String dirSep = System.getProperty("file.separator");
        String cp = System.getProperty("java.class.path");

        // The path is reduced only if ".jar" occurs after the first character; otherwise the whole
        // class path string is returned unchanged.
        if (cp.indexOf(".jar") > 0) {
            StringTokenizer st = new StringTokenizer(cp, sep);

            while (st.hasMoreTokens()) {
                cp = st.nextToken();
                // The first entry holding ".jar" wins: it is cut at ".jar" and then at its last
                // directory separator, e.g. "/opt/app/lib/core.jar" gives "/opt/app/lib", while a
                // bare "core.jar" gives ".".
                if (cp.indexOf(".jar") > 0) {
                    cp = cp.substring(0, cp.indexOf(".jar"));
                    int dirEnd = cp.lastIndexOf(dirSep);
                    cp = (dirEnd >= 0) ? cp.substring(0, dirEnd) : ".";
                    break;
                }
            }
        }

        out.set(0, cp);
        return out;
    }

    private CommandOutput libraryPath() {
        CommandOutput out = new CommandOutput( 1 );

        String sep = System.getProperty("path.separator");
        String dirSep = System.getProperty("file.separator");
        String libp = System.getProperty("java.library.path");

        // Kept entries are joined with the path separator; the result stays empty if the property
        // is null or every entry is dropped.
        String clibp = "";

        if (libp != null) {
            StringTokenizer st = new StringTokenizer(libp, sep);
            while (st.hasMoreTokens()) {
                String lib = st.nextToken();
                // Drops entries inside a JRE lib or bin directory and any containing "winnt" in
                // any case, e.g. "/usr/jre/lib/amd64:/opt/native" becomes "/opt/native".
                if (lib.indexOf("jre" + dirSep + "lib") >= 0 ||
                    lib.indexOf("jre" + dirSep + "bin") >= 0 ||
                    lib.toLowerCase().indexOf("winnt") >= 0)
                    continue;
                // The separator goes only between kept entries, so the result never starts with
                // one.
                if (clibp.length() > 0)
                    clibp += (sep + lib);
                else
                    clibp = lib;
            }
        }

        out.set(0, clibp);
        return out;
    }

    private CommandOutput skipInfo() throws FlException {
        if( mFileTest==null ) throw new FlException( "No test name given." );
        
        CommandOutput out = new CommandOutput( 1 );
        SkippedTestInfo info =  LibFilter.getSkipInfo( mFileTest );
        // A null info is still sent as an explicit null in slot 0; the (Object) cast picks the set
        // overload that takes an Object.
        if( info!=null )
            out.set( 0, info );
        else
            out.set( 0,  (Object)null );
        return out;
    }
    
    private CommandOutput skipList( boolean warnIfNoList ) throws FlException {
        CommandOutput out = new CommandOutput( 1 );
        // evalOnServer always passes true here.
        out.set( 0, LibFilter.getSkipList( warnIfNoList ) );
        return out;
    }
    
    private CommandOutput matlabVersion() throws FlException {
        // Unlike serverDescription, nothing is caught, so evaluation errors and a non-String
        // result reach the caller, and the full trimmed version is returned.
        Object obj = MatlabEvaluator.eval( "version", new Object[]{}, 1 );
        String version = (String)obj;
        version = version.trim();
        
        CommandOutput out = new CommandOutput( 1 );
        out.set( 0, version );
        return out;
    }
    
    /**
     * Cache for the Class of java.io.File, filled on the first dumpCoverage call.
     */
    static Class fileClass;
    private CommandOutput dumpCoverage() throws FlException {
        String platformfilesep = System.getProperty("file.separator");
        String dirName = StartMivalio.getCurrDir();
        // Data is written to servercoverage.ec in the server's current directory.
        File f = new File( dirName + platformfilesep + "servercoverage.ec" );
        try {
            // The coverage runtime is found by name at run time, so this class loads without it;
            // when it is absent, the ClassNotFoundException becomes an FlException.
            Class coverageRunTime = Class.forName("com.vladium.emma.rt.RT");
            // Looks up the static method taking (File, boolean, boolean); Boolean.TYPE is the
            // class of primitive boolean.
            Method dump = coverageRunTime.getMethod(
                               "dumpCoverageData", 
                               new Class[]{
                                       (fileClass == null) ? ( fileClass = classForName("java.io.File")) : fileClass, 
                                       Boolean.TYPE, 
                                       Boolean.TYPE});
            // The receiver is null because the method is static; the two booleans are passed as
            // true then false.
            dump.invoke( 
                    null, 
                    new Object[]{ f, new Boolean( true ), new Boolean( false )});
        } catch( ClassNotFoundException cnfe ) {
            throw new FlException(cnfe);
        } catch( NoSuchMethodException nsme ) {
            throw new FlException(nsme);
        } catch( IllegalAccessException iae ) {
            throw new FlException(iae);
        } catch( InvocationTargetException ite ) {
            throw new FlException(ite);
        }
        // An empty one-slot output signals that the dump finished.
        return new CommandOutput( 1 );
    }
    
    /**
     * Turns the checked ClassNotFoundException into the unchecked NoClassDefFoundError, so the
     * call can sit inside an expression with no try block.
     */
    static Class classForName( String name ) {
        try {
            return Class.forName( name );
        } catch( ClassNotFoundException cnfe ) {
            throw new NoClassDefFoundError( cnfe.getMessage() );
        }
    }
}
