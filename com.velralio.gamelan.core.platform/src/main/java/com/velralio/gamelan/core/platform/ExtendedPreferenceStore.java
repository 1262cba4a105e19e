package com.velralio.gamelan.core.platform;

import org.eclipse.jface.preference.PreferenceStore;

/**
 * 保存要否を外部から設定できる設定ストア
 * 
 * PreferenceStore の変更フラグは外部から戻せないため、独自のフラグで管理する。
 * setValue、setToDefault による変更で保存要とし、putValue（暗号化・復号化用）では変更しない。
 * 
 */
public class ExtendedPreferenceStore extends PreferenceStore {
	/** 保存要否 */
	private boolean needsSaving = false;

	/**
	 * コンストラクタ
	 * 
	 * @param fileName
	 *            ファイル名
	 */
	public ExtendedPreferenceStore(String fileName) {
		super(fileName);
	}

	/**
	 * 保存要否を設定
	 * 
	 * @param needsSaving
	 *            true：保存要
	 */
	public void setNeedsSaving(boolean needsSaving) {
		// PreferenceServiceImpl clears this only after a successful save; the superclass's own
		// dirty flag is never consulted.
		this.needsSaving = needsSaving;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferenceStore#needsSaving()
	 */
	@Override
	public boolean needsSaving() {
		return needsSaving;
	}

	/*
	 * (non-Javadoc)
	 * setValue、setToDefault は値を変更したときにこのメソッドを呼ぶ
	 * 
	 * @see org.eclipse.jface.preference.PreferenceStore#firePropertyChangeEvent(
	 * java.lang.String, java.lang.Object, java.lang.Object)
	 */
	@Override
	public void firePropertyChangeEvent(String name, Object oldValue,
			Object newValue) {
		// putValue does not come through here, so the encryption and decryption rewrites in the
		// preference service leave this flag alone.
		needsSaving = true;
		super.firePropertyChangeEvent(name, oldValue, newValue);
	}
}
