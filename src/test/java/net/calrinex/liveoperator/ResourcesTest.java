/*
 * Checks that hard-coded resource ids equal the build's generated R constants and point at usable
 * resources. Each pinned literal must match its constant and report the expected type, and each
 * string must be non-empty. A few ids are then probed by entry name, array length, inflated view
 * class and menu contents.
 */
package net.calrinex.liveoperator;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Robolectric loads the app's merged resources, so the literals resolve against the same table the
 * app reads.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** Every id pinned in res/values/public.xml is the resource of the kind and meaning the code needs. */
    @Test
    public void pinnedIdsKeepTheirValues() {
        // Each row holds the literal id, the generated constant it must equal, and the type name
        // Resources must report for it.
        Object[][] pinned = {
            {2130903040, R.array.agents_filters, "array"}, {2130903042, R.array.contacts_pages, "array"},
            {2131361937, R.id.fragment_container, "id"}, {2131361994, R.id.search_agents, "id"},
            {2131361995, R.id.search_assistances, "id"}, {2131361996, R.id.search_contacts, "id"},
            {2131558428, R.layout.activity_agents_list, "layout"}, {2131558429, R.layout.activity_assistances_list, "layout"},
            {2131558430, R.layout.activity_contacts_list, "layout"}, {2131558431, R.layout.activity_info, "layout"},
            {2131558478, R.layout.nav_spinner_item, "layout"}, {2131623936, R.menu.menu_agents, "menu"},
            {2131623937, R.menu.menu_assistances, "menu"}, {2131623938, R.menu.menu_contacts, "menu"},
            {2131820619, R.string.contact_phone_label, "string"}, {2131820620, R.string.contact_detail_title, "string"},
            {2131820624, R.string.contact_email_label, "string"}, {2131820656, R.string.err_change_photo, "string"},
            {2131820657, R.string.err_agents, "string"}, {2131820659, R.string.err_assistance_detail, "string"},
            {2131820660, R.string.err_info, "string"}, {2131820661, R.string.err_assistances, "string"},
            {2131820662, R.string.err_contacts, "string"}, {2131820745, R.string.title_assistances, "string"},
            {2131820748, R.string.title_info, "string"},
        };
        Context ctx = RuntimeEnvironment.getApplication();
        Resources res = ctx.getResources();
        for (Object[] p : pinned) {
            int id = (Integer) p[0];
            // The message joins type and literal so a failing row can be found; the int is
            // autoboxed and compared with the boxed constant.
            assertEquals(p[2] + " " + id, p[1], id);
            assertEquals(p[2], res.getResourceTypeName(id));
            if (p[2].equals("string")) assertTrue(res.getString(id).length() > 0);
        }
        assertEquals("activity_agents_list", res.getResourceEntryName(2131558428));
        assertEquals("activity_info", res.getResourceEntryName(2131558431));
        // agents_filters must have exactly four entries and contacts_pages two.
        assertEquals(4, res.getStringArray(2130903040).length);
        assertEquals(2, res.getStringArray(2130903042).length);
        // Inflating with a null parent checks only that the root of nav_spinner_item is a
        // TextView.
        assertTrue(LayoutInflater.from(ctx).inflate(2131558478, null) instanceof TextView);
        // Relies on consecutive pinned ids: menu 2131623936 + i must hold item 2131361994 + i, so
        // i = 0 pairs menu_agents with search_agents, 1 the assistances pair, 2 the contacts pair.
        for (int i = 0; i < 3; i++) {
            // The bare View is just the anchor PopupMenu requires; the menu is inflated but never
            // shown.
            PopupMenu popup = new PopupMenu(ctx, new View(ctx));
            popup.inflate(2131623936 + i);
            assertNotNull("search item of menu " + i, popup.getMenu().findItem(2131361994 + i));
        }
    }
}
