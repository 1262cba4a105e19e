/*
 * Stand-in for the maker's device library (jp.co.ricoh.xgp.rncj), written from 018's calls only:
 * one named value of the device, with one element per row (a single element for a scalar).
 */
package jp.co.ricoh.xgp.rncj.common;

import java.util.ArrayList;
import java.util.List;

/**
 * 機器の 1 つの値 (表なら行ごとの要素)
 */
public class ManagedObject {

	private final String name;
	private final RNCCommonErrorCode error;
	private final List<Element> elements = new ArrayList<Element>();

	public ManagedObject(String name, int errorCode) {
		this.name = name;
		this.error = new RNCCommonErrorCode(errorCode);
	}

	/** 要素を 1 つ加える (value が null ならその値はない) */
	public void addElement(Object value) {
		elements.add(new Element(value));
	}

	public RNCCommonErrorCode getError() {
		return error;
	}

	public int getElementSize() {
		return elements.size();
	}

	public Element getElement(int index) {
		return elements.get(index);
	}

	/**
	 * 1 行の要素: この値の名前のプロパティを持つ
	 */
	public class Element {

		private final ManagedProperty property;

		Element(Object value) {
			property = new ManagedProperty(value == null ? RNCCommonErrorCode.NO_SUITABLE_RESULT
					: RNCCommonErrorCode.SUCCESS, value);
		}

		public ManagedProperty getProperty(String propertyName) {
			return name.equals(propertyName) ? property
					: new ManagedProperty(RNCCommonErrorCode.NO_SUITABLE_RESULT, null);
		}
	}
}
