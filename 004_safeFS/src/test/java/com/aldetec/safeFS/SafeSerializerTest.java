package com.aldetec.safeFS;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;

import org.junit.Test;

public class SafeSerializerTest {

	@Test(expected = SafeException.class)
	public void failingCloseIsReported() {
		SafeSerializer.saveObject("text", new FilterOutputStream(new ByteArrayOutputStream()) {
			@Override
			public void close() throws IOException {
				throw new IOException("disk full");
			}
		}, true);
	}
}
