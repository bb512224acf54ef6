package com.aldetec.safeFS;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SafeSerializerTest {

	// The module's tests run under windows-1252 (see pom.xml), as on Windows.
	@Test
	public void textIsStoredAsUtf8AndReadBack() {
		// Mixes characters that windows-1252 can encode with characters it cannot, so a
		// default-charset round trip would corrupt them.
		String text = "\u00c1rbol \u00dd \u014d \u4e2d";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		SafeSerializer.saveObject(text, bytes, false);

		// The raw bytes are decoded as UTF-8 here, so the check holds whatever the default charset
		// is.
		assertTrue(new String(bytes.toByteArray(), StandardCharsets.UTF_8).contains(text));
		assertEquals(text, SafeSerializer.loadObject(new ByteArrayInputStream(bytes.toByteArray()), false));
	}

	@Test(expected = SafeException.class)
	public void failingCloseIsReported() {
		// The failure comes only from close, so this test passes only if a failing close is
		// reported as a SafeException and not ignored.
		SafeSerializer.saveObject("text", new FilterOutputStream(new ByteArrayOutputStream()) {
			@Override
			public void close() throws IOException {
				throw new IOException("disk full");
			}
		}, true);
	}
}
