/* Stand-in for the calling tool's model API: only the members this library calls. */
package com.torrazo.sopcmodel.util;

import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.portext.IPortFragmentList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A port's fragments, most significant first. Two lists are equal when their fragments have the
 * same names, widths and lsbs; VHDL types are not compared.
 */
public class PortFragmentList implements IPortFragmentList {
	private final List<IFragment> fragments = new ArrayList<IFragment>();

	/** The one fragment that covers the whole port. */
	public static PortFragmentList create(String name, int width) {
		return create(name, width, width == 1 ? IPort.VhdlType.STD_LOGIC : IPort.VhdlType.STD_LOGIC_VECTOR);
	}

	public static PortFragmentList create(String name, int width, IPort.VhdlType type) {
		return new PortFragmentList().add(name, width, 0, type);
	}

	/** Appends a fragment below those already added. */
	public PortFragmentList add(String name, int width, int lsb, IPort.VhdlType type) {
		fragments.add(new Fragment(name, width, lsb, type));
		return this;
	}

	@Override
	public List<IFragment> getFragmentList() {
		return Collections.unmodifiableList(fragments);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IPortFragmentList))
			return false;
		List<IFragment> other = ((IPortFragmentList) obj).getFragmentList();
		if (other.size() != fragments.size())
			return false;
		for (int i = 0; i < other.size(); i++) {
			IFragment a = fragments.get(i);
			IFragment b = other.get(i);
			if (!a.getName().equals(b.getName()) || a.getWidth() != b.getWidth() || a.getLsb() != b.getLsb())
				return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int result = 1;
		for (IFragment f : fragments)
			result = 31 * (31 * (31 * result + f.getName().hashCode()) + f.getWidth()) + f.getLsb();
		return result;
	}

	private static class Fragment implements IFragment {
		private final String name;
		private final int width;
		private final int lsb;
		private final IPort.VhdlType type;

		Fragment(String name, int width, int lsb, IPort.VhdlType type) {
			this.name = name;
			this.width = width;
			this.lsb = lsb;
			this.type = type;
		}

		public String getName() {
			return name;
		}

		public int getWidth() {
			return width;
		}

		public int getLsb() {
			return lsb;
		}

		public IPort.VhdlType getVhdlType() {
			return type;
		}
	}
}
