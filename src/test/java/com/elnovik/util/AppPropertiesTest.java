package com.elnovik.util;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

public class AppPropertiesTest {

	@Test
	public void systemPropertyOverridesTheFile() {
		Properties p = AppProperties.getProperties();
		// Set by -D in the pom's surefire configuration; app.properties has another name.
		assertEquals("Set by -D", p.getProperty("elnovik.appname"));
		assertEquals("19200", p.getProperty("elnovik.ft9xx.serial.baud"));
	}
}
