/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.sopcmodel.util;

import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.IMessageLogger;

import java.util.ArrayList;
import java.util.List;

/** Keeps every message so that the caller can read them back. */
public class MessageLogger implements IMessageLogger {
	private final List<Level> levels = new ArrayList<Level>();
	private final List<String> texts = new ArrayList<String>();

	@Override
	public void log(Level level, IModule module, EMessageID id, String text) {
		levels.add(level);
		texts.add(module != null ? module.getName() + ": " + text : text);
	}

	/** The texts of the messages of one level, in the order they came, each after its module's name. */
	public List<String> getMessages(Level level) {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < texts.size(); i++)
			if (levels.get(i) == level)
				result.add(texts.get(i));
		return result;
	}
}
