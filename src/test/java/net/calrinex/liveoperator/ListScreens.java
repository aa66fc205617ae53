package net.calrinex.liveoperator;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: a list screen opened as the app opens it, and the texts its rows show. */
final class ListScreens {

    private ListScreens() {}

    /** Signs in as marco, presses the dashboard button and starts the screen it asks for. */
    static <T extends Activity> T open(int button, Class<T> screen) throws IOException {
        // Every call signs in afresh, so each screen starts from a new dashboard.
        MainActivity main = StubServerSession.signIn("marco", "marco2024");
        main.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Checks that the button started the expected screen before building it from that same
        // intent.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The text of view id in every row the list's adapter makes. */
    static List<String> rows(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        // A list with no adapter gives an empty list. Each row is built anew, with no view to
        // reuse.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }
}
