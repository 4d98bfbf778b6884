/*
 * Builds a wrapper entity by writing a variation of the module under a new name. Callbacks given
 * to the writer report every child instantiation with a single wrappee name. One overload looks up
 * the wrappee name from the module's fixed-HDL-name extension. The other takes the name directly.
 * Both paths end in inner, which catches any exception from the writer, logs it as a generation
 * error and returns false, so callers see success or failure only through the boolean.
 */
package com.torrazo.hdlwriter;

import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IGenerateCallbacks;
import com.torrazo.entityinterfaces.moduleext.IGetFixedHdlName;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets;
import com.torrazo.sopcmodel.util.MessageUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

/**
 * Code to generate a wrapper entity that instantiates a module
 * under a given name.
 */
public class WrapperGenerator {

	public static boolean generateWrapper(OutputStream out, IModule module, String outputName, final IModuleGenerateFileSets.EFilesetPurpose hdlLanguage, String headerComment, final IMessageLogger logger) {
        // The extension may be absent. Either an absent extension or a null name from it leads to
        // the error below.
        final IGetFixedHdlName getFixedHdlName = module.getExtension(IGetFixedHdlName.class);
        final String fixedHdlName = getFixedHdlName != null ? getFixedHdlName.getFixedHdlName() : null;
        if (fixedHdlName == null)
        {
	        final String msg = "Wrapper generation only supported around modules with fixed HDL names";
	        MessageUtils.errorF(logger, module, EMessageID.GenerationRelated, "%s", new Object[] {msg});
	        return false;
        }
	
		// The fixed HDL name becomes the name reported for the wrapped child.
		return inner(out,module,outputName,fixedHdlName,hdlLanguage,headerComment,logger);
	}
	
	/**
	 * Skips the fixed-name lookup and uses the caller's wrappee name, so it never fails before
	 * writing starts.
	 */
	public static boolean generateWrapper(OutputStream out, IModule module, String wrapperOutputName, String wrappeeName, IModuleGenerateFileSets.EFilesetPurpose hdlLanguage, String headerComment, IMessageLogger logger) {
		return inner(out,module,wrapperOutputName,wrappeeName,hdlLanguage,headerComment,logger);
	}
	
    private static boolean inner(OutputStream out, IModule module, final String wrapperOutputName,
    		final String wrappeeName, final IModuleGenerateFileSets.EFilesetPurpose hdlLanguage, String headerComment, IMessageLogger logger) {

        // Every child the writer instantiates will be given wrappeeName as its module name.
        GenerateCallbacks link = new GenerateCallbacks(wrappeeName);
        
        try {               
        	final EntityHdlOptions options = new EntityHdlOptions(hdlLanguage);
        	
            // When null, the options keep their default of no header comment.
            if (headerComment != null) {
                options.setHeaderComment(headerComment);
            }

			// Calls writeVariation, which passes true as the writer's final flag.
			EntityHDLWriter.writeVariation(wrapperOutputName, module, options, link, logger, out);
        } catch (Exception e) {
        	e.printStackTrace();
        	String message = e.getMessage();
        	// Some exceptions carry no message. For example, a NullPointerException without one is
        	// logged as "Threw NullPointerException".
        	if (message == null) {
        		message = "Threw "+e.getClass().getSimpleName();
        	}
	        MessageUtils.errorF(logger, module, EMessageID.GenerationRelated, "%s", new Object[] {message});
            return false;
        }
        return true;
    }

    /**
     * Ignores the submodule and language it is given. Registration calls are no-ops, and output
     * streams cannot be requested from it.
     */
    private static class GenerateCallbacks implements IGenerateCallbacks {
		
		protected String wrappeeName;
		
		public GenerateCallbacks(String wrappeeName) {
			this.wrappeeName = wrappeeName;
		}
        
        /**
         * Every child instantiation is reported with the wrappee's name
         */
        @Override
        public IInstantiationInfo triggerChildInstantiation(IModule submodule, FileType language) {
        	
            return new IInstantiationInfo(){

                @Override
                public String getChildModuleName() {
                    return wrappeeName;
                }
            };
        }

        /**
         * Not supported; always throws UnsupportedOperationException
         */
        @Override
        public OutputStream getOutputStream(String leafName, FileType type, FileCategory category) throws IOException
        {
        	// Any write path that asks the callbacks for an extra output file fails here, and
        	// inner then reports that failure as false.
        	throw new UnsupportedOperationException();
        }


		/**
		 * Does nothing, so any files the writer registers are discarded.
		 */
		public void registerFiles(Collection<File> name) {
		}

		/**
		 * Does nothing, so name-to-source mappings are not recorded.
		 */
		public void registerName(String hdlName, String name, File sourceFile, int startLine) {
		}

	}
}
