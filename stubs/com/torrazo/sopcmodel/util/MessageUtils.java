/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.sopcmodel.util;

import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.IMessageLogger;

public final class MessageUtils {
	private MessageUtils() {
	}

	/** format is a String or a message whose toString is the format for args. */
	public static void errorF(IMessageLogger logger, IModule module, EMessageID id, Object format, Object... args) {
		logger.log(IMessageLogger.Level.ERROR, module, id, String.format(format.toString(), args));
	}

	public static void warningF(IMessageLogger logger, IModule module, EMessageID id, Object format, Object... args) {
		logger.log(IMessageLogger.Level.WARNING, module, id, String.format(format.toString(), args));
	}
}
