/*
 * Builds a list editor on a throwaway shell with the value A,B,C. It moves entries by clicking the
 * buttons whose labels match the up and down messages, and collects each new value the editor
 * reports.
 */
package com.velralio.gamelan.core.ui.preference.internal;

import static com.velralio.gamelan.core.ui.preference.internal.Dialogs.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velralio.gamelan.core.ui.Messages;
import com.velralio.gamelan.core.ui.preference.CommonListEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * 一覧エディタ (plugin.print.bindprint のプリンタ一覧): 上へ・下へで並べ替えた順が、追加・削除と同じく値の変更として通知される。
 */
class ListEditorTest {

	@Test
	void reorderingWithUpAndDownNotifiesTheNewOrder() throws Exception {
		start();
		List<Object> changes = new ArrayList<>();
		ui(() -> {
			Shell shell = new Shell(display);
			CommonListEditor editor = new CommonListEditor("printers", "printers", shell);
			PreferenceStore store = new PreferenceStore();
			store.setValue("printers", "A,B,C");
			editor.setPreferenceStore(store);
			editor.load();
			// The listener is registered after load(), and the expected list holds only the values
			// from the two moves.
			editor.setPropertyChangeListener(event -> changes.add(event.getNewValue()));
			// Selecting index 2 (C) and moving it up gives A,C,B; then selecting index 0 (A) and
			// moving it down gives C,A,B.
			for (String[] move : new String[][] { { "2", "up" }, { "0", "down" } }) {
				editor.getList().select(Integer.parseInt(move[0]));
				for (Button button : find(shell, Button.class)) {
					if (button.getText().equals(Messages.getString(move[1]))) {
						button.notifyListeners(SWT.Selection, new Event());
					}
				}
			}
			shell.dispose();
		});
		assertEquals(List.of("A,C,B", "C,A,B"), changes);
	}
}
