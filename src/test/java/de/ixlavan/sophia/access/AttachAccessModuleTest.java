/*
 * Checks that seven plugin actions are found from their exact command texts, and that a text with
 * different case, or null, gives null instead of an action or an exception.
 */
package de.ixlavan.sophia.access;

import org.junit.Test;

import de.ixlavan.sophia.access.AttachAccessModule.PluginAction;

import static org.junit.Assert.*;

public class AttachAccessModuleTest {

    @Test
    public void pluginActionsParseFromTheirCommandTexts() {
        assertSame(PluginAction.LOG, PluginAction.fromCommandText("log"));
        assertSame(PluginAction.NAV_BACK, PluginAction.fromCommandText("navBack"));
        assertSame(PluginAction.NAV_KEYPAD, PluginAction.fromCommandText("navKeypad"));
        assertSame(PluginAction.NAV_SETTINGS, PluginAction.fromCommandText("navSettings"));
        assertSame(PluginAction.SELECT_CONTAINER, PluginAction.fromCommandText("selectContainer"));
        assertSame(PluginAction.SELECT_EXHIBIT, PluginAction.fromCommandText("selectExhibit"));
        assertSame(PluginAction.SELECT_ENTITY, PluginAction.fromCommandText("selectEntity"));
        // The lookup is case-sensitive: "navback" differs from "navBack" only in case and still
        // finds nothing.
        assertNull(PluginAction.fromCommandText("navback"));
        assertNull(PluginAction.fromCommandText(null));
    }
}
