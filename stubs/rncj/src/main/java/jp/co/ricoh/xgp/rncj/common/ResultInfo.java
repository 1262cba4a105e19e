/*
 * Stand-in for the maker's device library (jp.co.ricoh.xgp.rncj), written from 018's calls only:
 * the result of one request, one managed object per value asked for.
 */
package jp.co.ricoh.xgp.rncj.common;

import java.util.ArrayList;
import java.util.List;

/**
 * 要求の結果
 */
public class ResultInfo {

	private final List<ManagedObject> objects = new ArrayList<ManagedObject>();

	public void addManagedObject(ManagedObject object) {
		objects.add(object);
	}

	public int getManagedObjectSize() {
		return objects.size();
	}

	public ManagedObject getManagedObject(int index) {
		return objects.get(index);
	}
}
