/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.entityinterfaces.message;

import com.torrazo.entityinterfaces.IModule;

public interface IMessageLogger {
	enum Level { ERROR, WARNING }

	void log(Level level, IModule module, EMessageID id, String text);
}
