package com.velralio.gamelan.core.network.file;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * NetworkFile が組み立てる SMB の URL (接続はしない): 大文字を含むサーバー名と、末尾に / のない親から作る子。
 */
class NetworkFileTest {

	@Test
	void serverNameWithUpperCaseIsAccepted() throws Exception {
		// The Java literal doubles each backslash, so the path passed is \\FileServer\share, and
		// the expected URL keeps the upper-case server name.
		assertEquals("smb://FileServer/share", new NetworkFile("\\\\FileServer\\share").getUrl());
	}

	@Test
	void childOfAParentWithoutTrailingSlashIsInsideTheParent() throws Exception {
		NetworkFile child = new NetworkFile(new NetworkFile("\\\\server\\share\\dir"), "data");

		assertEquals("smb://server/share/dir/data", child.getUrl());
		// The URL of the underlying SMB file object must equal getUrl, so both agree on the slash
		// inserted between dir and data.
		assertEquals(child.getUrl(), child.getSmbFile().getURL().toString());
	}
}
