/*
 * Forwards each call unchanged to the internal EntityWriter, which does the actual writing. The
 * class has no state and cannot be instantiated. Both variation entry points share one internal
 * method and differ only in the boolean flag they pass.
 */
package com.torrazo.hdlwriter;

import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IGenerateCallbacks;
import com.torrazo.entityinterfaces.moduleext.IModuleSystem2;
import com.torrazo.hdlwriter.internal.EntityWriter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Static entry points for writing the HDL of systems and modules
 */
public final class EntityHDLWriter {

    /**
     * Private so that only the static entry points are used.
     */
    private EntityHDLWriter() {
    }

    /**
     * Writes HDL for a system, passing both the device-under-test module and the system module
     * through to EntityWriter.writeHDL.
     */
    public static void writeHDL(String libName,
    	IModule dutModule,
    	IModuleSystem2 systemModule,
    	EntityHdlOptions hdlOptions,
    	IGenerateCallbacks link,
	IMessageLogger logger,
    	OutputStream out)
    	throws EntityWritingException, IOException {
        EntityWriter.writeHDL(libName, dutModule, systemModule, hdlOptions, link, logger, out);
    }

    /**
     * Writes a standalone variation by calling EntityWriter.writeVariation with its final flag set
     * to true.
     */
    public static void writeVariation(String libName,
            IModule dutModule,
            EntityHdlOptions hdlOptions,
            IGenerateCallbacks link,
	    IMessageLogger logger,
            OutputStream out)
            throws EntityWritingException, IOException {
        EntityWriter.writeVariation(libName, dutModule, hdlOptions, link, logger, out, true);
    }
    
    /**
     * Entity Writer entry point, the same as writeVariation except that the
     * entity writer is called with its final flag set to false.
     */
    public static void writeInlinedModule(String libName,
            IModule dutModule,
            EntityHdlOptions hdlOptions,
            IGenerateCallbacks link,
	    IMessageLogger logger,
            OutputStream out)
            throws EntityWritingException, IOException {
        EntityWriter.writeVariation(libName, dutModule, hdlOptions, link, logger, out, false);
    }
}
