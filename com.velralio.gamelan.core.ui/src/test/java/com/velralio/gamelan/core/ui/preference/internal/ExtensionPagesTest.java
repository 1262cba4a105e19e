/*
 * Checks how the preference dialog builds its page tree from registry contributions: the core
 * bundle's own plugin.xml is added, then a second contributor adds a parent page, three child
 * pages and a page with no parent, and the dialog's PreferenceManager is then checked for child
 * order and root order.
 */
package com.velralio.gamelan.core.ui.preference.internal;

import static com.velralio.gamelan.core.ui.preference.internal.Dialogs.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;


import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceManager;
import org.junit.jupiter.api.Test;

/**
 * 他のバンドルが core.ui の plugin.xml の拡張ポイント com.velralio.gamelan.core.ui.extension.PreferencePages に出す
 * ページ: 親 (category) の下に priority の順で並び、親のないものはルートに出る。
 */
class ExtensionPagesTest {

	@Test
	void contributedPagesAppearUnderTheirCategoryByPriority() throws Exception {
		start();
		String page = AdminPreferencePage.class.getName();
		// The path is relative, so the test must run with the bundle directory as its working
		// directory; the six core pages expected at the root come from this file.
		try (FileInputStream in = new FileInputStream("src/main/resources/plugin.xml")) {
			registry.addContribution(in, ContributorFactorySimple.createContributor("com.velralio.gamelan.core.ui"), false,
					"plugin.xml", null, REGISTRY_TOKEN);
		}
		// The children are declared in the order c, a, b with priorities 3, 1, 2, so the expected
		// order can only come from priority and not from declaration order; lonely names a
		// category that no page has.
		String xml = "<plugin><extension point=\"com.velralio.gamelan.core.ui.extension.PreferencePages\">"
				+ "<page id=\"print\" name=\"Print\" class=\"" + page + "\"/>"
				+ "<page id=\"print.c\" category=\"print\" priority=\"3\" class=\"" + page + "\"/>"
				+ "<page id=\"print.a\" category=\"print\" priority=\"1\" class=\"" + page + "\"/>"
				+ "<page id=\"print.b\" category=\"print\" priority=\"2\" class=\"" + page + "\"/>"
				+ "<page id=\"lonely\" category=\"nowhere\" class=\"" + page + "\"/>"
				+ "</extension></plugin>";
		registry.addContribution(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
				ContributorFactorySimple.createContributor("com.velralio.gamelan.plugin.print"), false, "test", null,
				REGISTRY_TOKEN);
		CorePreferenceDialog dialog = launch(null);
		PreferenceManager manager = dialog.getPreferenceManager();
		IPreferenceNode[] children = ui(() -> manager.find("print").getSubNodes());
		// Sorted by priority 1, 2, 3, the children read print.a, print.b, print.c.
		assertArrayEquals(new String[] { "print.a", "print.b", "print.c" },
				Arrays.stream(children).map(IPreferenceNode::getId).toArray());
		IPreferenceNode[] roots = ui(() -> manager.getRootSubNodes());
		// The page with no existing parent, lonely, is expected at the root after print, behind
		// the six core pages.
		assertArrayEquals(new String[] { AdminPreferencePage.class.getName(), InstallPreferencePage.class.getName(),
				RemoteConfigPreferencePage.class.getName(), MessagePreferencePage.class.getName(),
				UsageReportPreferencePage.class.getName(), NetworkPreferencePage.class.getName(), "print", "lonely" },
				Arrays.stream(roots).map(IPreferenceNode::getId).toArray());
		close(dialog);
	}
}
