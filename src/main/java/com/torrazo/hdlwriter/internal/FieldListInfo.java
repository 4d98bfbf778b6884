/*
 * The field structure of a port, read from its IPortFieldList extension. Two infos are equal when
 * their fields have the same names and widths in the same order, so nets whose ports share one
 * structure can share one record or struct type.
 */
package com.torrazo.hdlwriter.internal;

import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.portext.IPortFieldList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class FieldListInfo {
	private final List<IPortFieldList.Field> fieldsMsbFirst;

	/**
	 * Null for a port without a field list.
	 */
	static FieldListInfo create(IPort port)
	{
		IPortFieldList ext = port.getExtension(IPortFieldList.class);
		if (ext == null || ext.getFieldList() == null)
			return null;
		return new FieldListInfo(ext.getFieldList());
	}

	/**
	 * The extension lists its fields least significant first.
	 */
	private FieldListInfo(List<IPortFieldList.Field> fieldsLsbFirst) {
		List<IPortFieldList.Field> fields = new ArrayList<IPortFieldList.Field>(fieldsLsbFirst);
		Collections.reverse(fields);
		fieldsMsbFirst = fields;
	}

	public List<IPortFieldList.Field> getFieldsMsbFirst() {
		return fieldsMsbFirst;
	}

	@Override
	public int hashCode() {
		int result = 1;
		for (IPortFieldList.Field field : fieldsMsbFirst)
			result = 31 * (31 * result + field.getName().hashCode()) + field.getWidth();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		List<IPortFieldList.Field> other = ((FieldListInfo) obj).fieldsMsbFirst;
		if (other.size() != fieldsMsbFirst.size())
			return false;
		for (int i = 0; i < other.size(); i++) {
			IPortFieldList.Field a = fieldsMsbFirst.get(i);
			IPortFieldList.Field b = other.get(i);
			if (!a.getName().equals(b.getName()) || a.getWidth() != b.getWidth())
				return false;
		}
		return true;
	}
}
