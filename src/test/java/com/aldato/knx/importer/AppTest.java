package com.aldato.knx.importer;

import static org.junit.Assert.assertFalse;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class AppTest {
    @Test
    public void aboutTextIsThere() throws IOException {
        String text = IOUtils.toString(App.class.getClassLoader().getResourceAsStream("about.txt"), "UTF8");
        assertFalse(text.trim().isEmpty());
    }
}
